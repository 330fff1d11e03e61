package com.tordadex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 拍照 / 相册取图。
 *
 * 拍照输出到 content://（captures/cap-*.jpg）；相册走 SAF OPEN_DOCUMENT。
 *
 * readForUpload：content://→decode→EXIF 纠向→长边<=1600 缩放→JPEG q85→字节，拍照 / 相册共用。
 */
public final class Photo {
    /**
     * Upper limit, in pixels, on the longer side of the image readForUpload returns.
     */
    public static final int MAX_EDGE = 1600;
    /**
     * The caller matches these request codes in onActivityResult to tell a camera result from a
     * picker result.
     */
    public static final int REQ_CAMERA = 7101;
    public static final int REQ_GALLERY = 7102;

    /** 本次相机输出的文件名（onActivityResult 时据此拼出 content:// uri 读取字节）。 */
    private static String pendingName;

    private Photo() {}

    /**
     * 拉起系统相机，输出到 content://。同时挂 setClipData（ClipData.newUri）与
     * FLAG_GRANT_READ|WRITE_URI_PERMISSION，把此 uri 的读写授权交给相机。
     * 无法拉起时返回 null。
     */
    public static Uri takePicture(Activity a) {
        File dir = new File(a.getExternalFilesDir(null), "captures");
        if (!dir.exists()) {
            // If the directory cannot be created, this returns null before pendingName is touched.
            if (!dir.mkdirs()) return null;
        }
        // pendingName is static, so it is shared across activities, and each call replaces the
        // name from the previous one.
        pendingName = "cap-" + System.currentTimeMillis() + ".jpg";
        // lastCaptureUri builds the same authority and path string, so the two have to change
        // together.
        Uri uri = Uri.parse("content://com.tordadex.app.capture/capture/" + pendingName);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Putting the uri in ClipData lets the read and write grant flags apply to it for the
        // receiving camera app.
        i.setClipData(ClipData.newUri(a.getContentResolver(), "拍摄照片", uri));
        try { a.startActivityForResult(i, REQ_CAMERA); return uri; }
        catch (Exception e) { pendingName = null; return null; }
    }

    public static Uri lastCaptureUri() {
        // Null before any capture, and after a launch that failed.
        if (pendingName == null) return null;
        return Uri.parse("content://com.tordadex.app.capture/capture/" + pendingName);
    }

    /**
     * 拉起系统相册 / 文件选择器（SAF）。无可用选择器时提示。调用方收 REQ_GALLERY。
     */
    public static void pickFromGallery(Activity a) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { a.startActivityForResult(i, REQ_GALLERY); }
        catch (Exception e) { Ui.toast(a, "当前设备没有可用的图片选择器"); }
    }

    /** 将 content:// 图片读成归一化字节（EXIF 纠向 + 长边<=MAX_EDGE + JPEG q85）。异常上抛由调用方提示重选。 */
    public static byte[] readForUpload(Context ctx, Uri uri) throws Exception {
        // 1) 先只读尺寸，算 inSampleSize 省内存
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("无法读取所选图片");
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the stream
        // is used up, so it is opened again for the real decode.
        try { BitmapFactory.decodeStream(in, null, bounds); } finally { in.close(); }
        int sample = 1;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        while (longEdge / sample > MAX_EDGE * 2) sample *= 2; // decode 时先降到约 2*MAX_EDGE，再精确缩

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("无法读取所选图片");
        Bitmap bm;
        try { bm = BitmapFactory.decodeStream(in, null, opts); } finally { in.close(); }
        // decodeStream returns null when the data is not a decodable image.
        if (bm == null) throw new Exception("图片解码失败，请换一张");

        // 2) EXIF 纠向
        int deg = exifRotation(ctx, uri);
        if (deg != 0) {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap rot = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            // createBitmap may return the same object, so the source is recycled only when a new
            // bitmap came back.
            if (rot != bm) bm.recycle();
            bm = rot;
        }

        // 3) 长边 <= MAX_EDGE 精确缩放
        int w = bm.getWidth(), h = bm.getHeight();
        // Example: 3000×2250 gives s = 1600 / 3000 ≈ 0.533, and the output is 1600×1200; images
        // already within 1600 keep s = 1 and are not scaled.
        float s = Math.min(1f, MAX_EDGE / (float) Math.max(w, h));
        if (s < 1f) {
            Bitmap out = Bitmap.createScaledBitmap(bm, Math.round(w * s), Math.round(h * s), true);
            if (out != bm) bm.recycle();
            bm = out;
        }

        // 4) JPEG q85 出字节
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        // The bitmap is freed once compressed; the byte array is the only result.
        bm.recycle();
        return bos.toByteArray();
    }

    /** 读 EXIF 的 Orientation，返回需顺时针旋转的角度（0/90/180/270）。读不到返回 0。 */
    private static int exifRotation(Context ctx, Uri uri) {
        InputStream in = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return 0;
            ExifInterface ex = new ExifInterface(in);
            // A missing tag reads as normal, which maps to 0.
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to an angle; every other value, mirrored ones
            // included, gives 0.
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            // Any read or parse failure gives 0, so the image is used without rotation.
            return 0;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
        }
    }
}
