/*
 * Exposes files in the captures folder of the app's external files directory through content URIs.
 * openFile passes the URI to resolve, which turns the last path segment into a file in that
 * folder. The file is then opened for writing, with the folder created first if needed, or else
 * for reading. getType reports image/jpeg for every URI, and the table operations return null or
 * zero without touching any data.
 */
package com.tordadex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves JPEG files from the app's external files directory under captures/,
 * e.g. as the output target of a camera capture.
 * Only plain *.jpg names are accepted so callers cannot leave that directory;
 * query/insert/delete/update do nothing.
 */
public final class CaptureProvider extends ContentProvider {

    /**
     * Authority that callers put in the content URIs they build for this provider.
     */
    public static final String AUTHORITY = "com.tordadex.app.capture";

    /**
     * Nothing needs setting up here, because resolve looks up the context and folder again on each
     * call.
     */
    @Override public boolean onCreate() { return true; }

    // Write modes create the captures directory if needed; every other mode opens read-only.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        int m;
        // Only the exact strings w, wt and rw count as write modes, so a mode such as rwt or wa
        // falls into the read-only branch.
        if ("w".equals(mode) || "wt".equals(mode) || "rw".equals(mode)) {
            File dir = f.getParentFile();
            // A failed mkdirs is reported as FileNotFoundException, the only checked exception
            // openFile declares.
            if (dir != null && !dir.exists() && !dir.mkdirs())
                throw new FileNotFoundException("\u65e0\u6cd5\u521b\u5efa\u62cd\u6444\u76ee\u5f55");
            // The flags create a missing file and truncate an existing one, so writing again under
            // the same name replaces the earlier image.
            m = ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_READ_WRITE;
        } else {
            m = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        return ParcelFileDescriptor.open(f, m);
    }

    // Maps the URI's last path segment to a file in captures/.
    private File resolve(Uri uri) throws FileNotFoundException {
        // For a URI ending in captures/a.jpg this gives a.jpg, and a URI with no path gives null.
        String name = uri.getLastPathSegment();
        // Reject anything that is not a plain *.jpg name or could walk out of the directory.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")
                || !name.endsWith(".jpg")) {
            throw new FileNotFoundException("\u975e\u6cd5\u6587\u4ef6\u540d");
        }
        Context ctx = getContext();
        // Because names containing a slash were rejected above, every file lands directly inside
        // captures/.
        File dir = new File(ctx.getExternalFilesDir(null), "captures");
        return new File(dir, name);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
