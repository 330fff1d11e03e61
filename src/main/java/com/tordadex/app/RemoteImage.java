/*
 * Loads http or https images into an ImageView on a two-thread pool and keeps the decoded bitmaps
 * in a memory-bounded LRU, keyed by URL and target size. load serves a cache hit at once;
 * otherwise fetch downloads with timeouts and a size cap, and decodes with a power-of-two sample
 * size. Results are posted to the main thread and applied only if the view's tag still equals the
 * URL, so a recycled view never shows an older image.
 */
package com.tordadex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量远程图片加载（LruCache + 小线程池 + 防乱序）。
 * 无 Glide 等第三方库；仅加载 http(s) 图片 URL。
 */
public final class RemoteImage {

    public interface Callback {
        /** 主线程回调；bitmap 已赋给 ImageView。 */
        void onLoaded(Bitmap bitmap);

        /** 主线程回调；调用方保留占位图即可。 */
        void onFailed();
    }

    private static final int TIMEOUT_MS = 8000;
    private static final int MAX_BYTES = 12 * 1024 * 1024;

    /**
     * Two worker threads at most: any further loads wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 以最大内存 1/8（至少 4MB）为上限的 Bitmap LRU（按 KB 估算）。 */
    private static final LruCache<String, Bitmap> CACHE;

    static {
        // Example: with a 256 MB heap, maxKb is 262144, so the cache holds 32768 KB; any heap
        // below 32 MB still gets the 4096 KB floor.
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        final int cacheKb = Math.max(4096, maxKb / 8);
        CACHE = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match the capacity unit; the minimum of 1 means even
                // tiny bitmaps count toward eviction.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    private RemoteImage() {
    }

    /**
     * The target size is part of the key, because the same URL decoded for different sizes gives
     * bitmaps with different sample sizes.
     */
    private static String cacheKey(String url, int targetW, int targetH) {
        return url + "#" + targetW + "x" + targetH;
    }

    /**
     * 异步加载并填到 {@code target}，加载前写入 tag=url 防行复用乱序。
     * targetW / targetH 为期望显示尺寸（px），用于采样降内存。
     */
    public static void load(final String url, final ImageView target,
                            final int targetW, final int targetH, final Callback cb) {
        // The tag is set before the URL check, the cache check and any async work, so the
        // main-thread post can tell whether this view has moved on to another URL or to none.
        target.setTag(url);
        // A rejected URL reports failure at once, on the caller's thread.
        if (url == null || url.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            if (cb != null) cb.onFailed();
            return;
        }
        final String key = cacheKey(url, targetW, targetH);
        Bitmap cached = CACHE.get(key);
        // A recycled bitmap can't be drawn, so it is treated like a cache miss and loaded again.
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            if (cb != null) cb.onLoaded(cached);
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    bmp = fetch(url, targetW, targetH);
                } catch (Throwable ignore) {
                    bmp = null;
                }
                // Only successful decodes are cached; a failure is tried again on the next load
                // call.
                if (bmp != null) {
                    CACHE.put(key, bmp);
                }
                final Bitmap result = bmp;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reused for another URL in the meantime drops this result and gets
                        // no callback at all.
                        if (!url.equals(target.getTag())) return;
                        if (result != null) {
                            target.setImageBitmap(result);
                            if (cb != null) cb.onLoaded(result);
                        } else if (cb != null) {
                            cb.onFailed();
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, int targetW, int targetH) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");
            int code = conn.getResponseCode();
            // Any non-2xx status, including a redirect that was not followed, returns null rather
            // than throwing.
            if (code < 200 || code >= 300) return null;

            in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64 * 1024);
            byte[] tmp = new byte[16 * 1024];
            int total = 0;
            int n;
            while ((n = in.read(tmp)) > 0) {
                total += n;
                // Stops reading once more than 12 MB has arrived, so the whole buffer for an
                // oversized image is never held.
                if (total > MAX_BYTES) return null;
                buf.write(tmp, 0, n);
            }
            if (total == 0) return null;

            byte[] data = buf.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass decodes only the width and height, to choose the sample size; bytes
            // that are not an image report no size and return null.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetW, targetH);
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) { }
            if (conn != null) conn.disconnect();
        }
    }

    private static int sampleSize(int srcW, int srcH, int targetW, int targetH) {
        // Doubles the sample while both halved sides stay at least the target. Source 4000x3000
        // with target 500x500: 2 gives 2000x1500, 4 gives 1000x750, and 8 would give 375 high, so
        // 4 is returned. A target of 0 or less returns 2.
        if (targetW <= 0 || targetH <= 0) return 2;
        int sample = 1;
        while (srcW / (sample * 2) >= targetW && srcH / (sample * 2) >= targetH) {
            sample *= 2;
        }
        return sample;
    }
}
