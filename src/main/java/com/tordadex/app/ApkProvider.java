/*
 * Serves a downloaded update package from the updates folder (UpdateChecker.targetFile) through
 * content URIs, so the system installer can read it. Only plain *.apk names are accepted, files
 * open read-only, and the table operations do nothing.
 */
package com.tordadex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 安装包 URI 提供者：把 updates 目录下的 APK 交给系统安装器。 */
public final class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.tordadex.app.apk";

    /** 文件对应的 content:// URI。 */
    public static Uri uriFor(File apk) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apk.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..") || !name.endsWith(".apk")) {
            throw new FileNotFoundException("\u975e\u6cd5\u6587\u4ef6\u540d");
        }
        // Same folders as UpdateChecker.targetFile: external updates/, else internal updates/.
        File f = new File(new File(getContext().getExternalFilesDir(null), "updates"), name);
        if (!f.exists()) f = new File(new File(getContext().getFilesDir(), "updates"), name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
