/*
 * Checks a remote JSON version manifest against the installed build and, when it is newer,
 * downloads the package and hands it to the system installer. fetch reads the manifest over HTTP,
 * and parse turns it into an Info, which isNewer and isForced compare with currentCode. autoCheck
 * and checkManually run fetch through Tasks and route the result to a prompt or a dialog. download
 * streams the package into a .part file beside targetFile, then checks its length, SHA-256 and
 * embedded versionCode before renaming it, so readyFile can later reuse a file that passed.
 * canInstall and openInstallPermission deal with the per-app install permission on API 26 and
 * later.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取版本清单，比对版本，并后台下载安装包完成应用内更新。
 *
 * 版本清单
 * --------
 *   JSON 内容形如：
 *   {"versionCode":5,"versionName":"6.1","minVersionCode":1,
 *    "apkUrl":"/downloads/android/….apk",
 *    "sha256":"…小写十六进制…","sizeBytes":66206367,
 *    "force":false,"publishedAt":"…","notes":["…","…"]}
 *   apkUrl 以 "/" 开头时拼上 HOST，否则按绝对地址使用。  字段约定：versionCode 为整型，
 *   比当前安装包大即视为有新版；低于 minVersionCode 或 force 为真时强制更新；
 *   sizeBytes、sha256 用于校验安装包完整性。
 *
 * 下载写入 .part 临时文件，校验通过后改名为正式文件；安装时用 ApkProvider 给出的 URI
 * 交给系统安装器。
 */
public final class UpdateChecker {

    /** 版本清单地址：后端地址设置（Api.base）下的 /downloads/android/latest.json */
    public static final String MANIFEST_URL = Api.base() + "/downloads/android/latest.json"; //更新检测路径

    /**
     * These are milliseconds for HttpURLConnection. The manifest request uses both values, while
     * download keeps the connect timeout but widens its read timeout to 60 s.
     */
    private static final int CONNECT_TIMEOUT = 12000;
    private static final int READ_TIMEOUT = 20000;
    /**
     * parse puts this prefix before any apkUrl that starts with a slash, so a path such as
     * "/downloads/a.apk" gains this origin; other values are used as they are.
     */
    private static final String HOST = Api.base();

    private UpdateChecker() {}

    /** 本机当前 versionCode（用于比对） */
    public static int currentCode(Context context) {
        // Any lookup failure yields 0. That makes isNewer true for every manifest with a positive
        // versionCode, and isForced true whenever minVersionCode is positive.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the version name for display, falling back to the placeholder text when the package
     * has none or the lookup fails.
     */
    public static String currentName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "未知";
        } catch (Exception e) {
            return "未知";
        }
    }

    /** 拉取并解析版本清单。失败（网络/格式）抛可展示信息 */
    public static Info fetch() throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "SampleAndroid/update-check");
            conn.setRequestProperty("Cache-Control", "no-cache");
            // getResponseCode performs the request. Any status other than 200 is thrown with the
            // status in the message, which checkManually shows to the user.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("版本清单不可用（HTTP " + code + "）");
            }
            InputStream in = conn.getInputStream();
            // The whole body is read into memory and decoded as UTF-8, whatever charset the
            // response headers name.
            String body = readAll(in);
            try {
                return parse(new JSONObject(body));
            } catch (Exception e) {
                throw new Exception("版本清单格式无法解析");
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Every field is read with an opt default, so a missing key yields 0, false or an empty string
     * rather than an exception. Only a body that is not a JSON object fails, and that happens
     * earlier, in fetch or fromJson.
     */
    private static Info parse(JSONObject root) {
        Info info = new Info();
        info.versionCode = root.optInt("versionCode", 0);
        info.versionName = root.optString("versionName", "");
        info.minVersionCode = root.optInt("minVersionCode", 0);
        info.publishedAt = root.optString("publishedAt", "");
        info.sizeBytes = root.optLong("sizeBytes", 0);
        String sha = root.optString("sha256", "");
        // optString returns the text "null" for a JSON null, so that text is mapped to empty.
        // readyFile and download treat an empty digest as no digest given.
        info.sha256 = "null".equals(sha) ? "" : sha;
        String url = root.optString("apkUrl", "");
        info.apkUrl = url.startsWith("/") ? HOST + url : url;
        info.force = root.optBoolean("force", false);
        // An array is copied using each element's string form. If there is neither an array nor a
        // non-empty string, the empty array from Info's initializer remains.
        JSONArray notes = root.optJSONArray("notes");
        if (notes != null) {
            info.notes = new String[notes.length()];
            for (int i = 0; i < notes.length(); i++) info.notes[i] = notes.optString(i, "");
        } else {
            // notes 也可以是单个字符串（换行分段）
            String one = root.optString("notes", "");
            if (!one.isEmpty()) info.notes = one.split("\n");
        }
        return info;
    }

    /** 清单里的版本是否比当前安装包新 */
    public static boolean isNewer(Info info, Context context) {
        // The comparison is strictly greater, so a manifest with the same versionCode as the
        // installed build is not offered. A null info counts as not newer.
        return info != null && info.versionCode > currentCode(context);
    }

    /** 清单要求强制更新，或本机已低于 minVersionCode（必须升级，不可跳过） */
    public static boolean isForced(Info info, Context context) {
        if (info == null) return false;
        int current = currentCode(context);
        // Example: minVersionCode 3 with installed code 2 is forced. A minVersionCode of 0
        // disables the floor, so only the force flag counts.
        return info.force || (info.minVersionCode > 0 && current < info.minVersionCode);
    }

    /** 把某版本记为“稍后/忽略”，自动检查不再为它弹（手动检查仍会弹） */
    public static void ignoreVersion(Activity activity, int versionCode) {
        Session.setIgnoredVersion(activity, versionCode);
    }

    // ==== 自动检查（安静，不打扰）====

    public static void autoCheck(final Activity activity) {
        // fetch runs as the Tasks job, and its Info or exception reaches the matching callback
        // below.
        Tasks.go(activity, new Tasks.Job<Info>() {
            public Info run() throws Exception {
                return fetch();
            }
        }, new Tasks.Done<Info>() {
            public void on(Info info) {
                if (!isNewer(info, activity)) return;                 // 已是最新，静默
                // Forced updates bypass the ignore mark, so skipping a version never hides one
                // that must be installed.
                if (Session.ignoredVersion(activity) == info.versionCode && !isForced(info, activity)) {
                    return;                                          // 用户已忽略这版
                }
                prompt(activity, info);
            }
        }, new Tasks.Fail() {
            public void on(Exception e) {}                           // 自动检查失败静默，不打扰
        });
    }

    // ==== 手动检查（明确反馈）====

    public static void checkManually(final Activity host) {
        Tasks.go(host, new Tasks.Job<Info>() {
            public Info run() throws Exception {
                return fetch();
            }
        }, new Tasks.Done<Info>() {
            public void on(Info info) {
                // The check can finish after the Activity has begun closing; in that case no
                // dialog is built on it.
                if (host.isFinishing()) return;
                // Unlike autoCheck, this path does not consult the ignored version.
                if (!isNewer(info, host)) {
                    new AlertDialog.Builder(host)
                            .setTitle("检查更新")
                            .setMessage("当前已是最新版本 v" + currentName(host) + "（" + currentCode(host) + "）。")
                            .setPositiveButton("知道了", null)
                            .show();
                    return;
                }
                prompt(host, info);
            }
        }, new Tasks.Fail() {
            public void on(Exception e) {
                if (host.isFinishing()) return;
                new AlertDialog.Builder(host)
                        .setTitle("检查更新失败")
                        .setMessage("没有拿到版本清单，请检查网络后重试。\n\n" + (e.getMessage() == null ? "" : e.getMessage()))
                        .setPositiveButton("知道了", null)
                        .show();
            }
        });
    }

    private static void prompt(Activity activity, Info info) {
        // Info is passed as a JSON string, and fromJson rebuilds it through parse. An apkUrl that
        // began with a slash already carries HOST by then, so the prefix is not added twice.
        UpdateDialog.show(activity, info.toJson(), false);
    }

    // ==== apk 下载 / 安装 ====

    /** 下载进度回调：在下载所在线程调用。
     *  totalBytes 为 -1 表示服务器没给大小（清单 sizeBytes 也没填） */
    public interface Progress {
        void on(long doneBytes, long totalBytes);
    }

    /** 安装包落地文件：放在应用专属外部目录的 updates 子目录。
     *  文件名带 versionCode，新旧版本 .part 之间不串 */
    public static File targetFile(Context context, Info info) {
        // getExternalFilesDir gives app-specific storage. If the updates folder there cannot be
        // created, the internal files directory is used instead, and its mkdirs result is not
        // checked.
        File dir = new File(context.getExternalFilesDir(null), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            // 外部目录不可用时退到内部 files
            dir = new File(context.getFilesDir(), "updates");
            if (!dir.exists()) dir.mkdirs();
        }
        // Example: versionCode 5 gives sample-android-5.apk, and download writes
        // sample-android-5.apk.part next to it.
        return new File(dir, "sample-android-" + info.versionCode + ".apk");
    }

    /** 已下载且自检通过（大小对得上、sha256 一致）的安装包，没有则返回 null。
     *  任一不符都当作没下好，不复用 */
    public static File readyFile(Context context, Info info) {
        File file = targetFile(context, info);
        // The cheap checks run before hashing. A missing or empty file, or a length that differs
        // from a positive sizeBytes, returns null without reading the file.
        if (!file.isFile() || file.length() == 0) return null;
        if (info.sizeBytes > 0 && file.length() != info.sizeBytes) return null;
        // sha256 returns an empty string for an unreadable file, which never equals a non-empty
        // digest, so such a file also yields null.
        if (!info.sha256.isEmpty() && !info.sha256.equalsIgnoreCase(sha256(file))) return null;
        return file;
    }

    /**
     * 下载安装包到 targetFile，带进度回调；先写 .part 临时文件，每次整体重下。
     * 下完做大小、sha256、包内版本号校验。
     * 成功返回安装包文件；任何失败抛带人话的 Exception。
     */
    public static File download(Context context, Info info, Progress progress) throws Exception {
        if (info.apkUrl == null || info.apkUrl.isEmpty()) {
            throw new Exception("版本清单没有给出安装包地址");
        }
        File target = targetFile(context, info);
        File part = new File(target.getAbsolutePath() + ".part");
        // Each call starts from zero bytes. A leftover .part that cannot be deleted stops the
        // download before any network request is made.
        if (part.exists() && !part.delete()) {
            throw new Exception("无法清理上次残留的下载文件");
        }
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(info.apkUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(60000); // 大包下载读超时放宽
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "SampleAndroid/update");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("安装包下载失败（HTTP " + code + "）");
            }
            // Without a digest, the package is accepted only when the connection's URL, read after
            // the response code, uses HTTPS. With a digest, any protocol passes here because the
            // hash is checked after the download.
            if (info.sha256.isEmpty() && !"https".equalsIgnoreCase(conn.getURL().getProtocol())) {
                throw new Exception("版本清单没有给出 sha256，无法校验非 HTTPS 地址下载的安装包");
            }
            // The manifest size takes priority. Otherwise getContentLength is used, which is -1
            // when the server sends no length, and that -1 goes to the progress callback as is.
            long total = info.sizeBytes > 0 ? info.sizeBytes : conn.getContentLength();
            InputStream in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[16384];
            long done = 0;
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                done += read;
                // This is called once per buffer read of up to 16 KB, on the thread running
                // download. For example, a 66206367-byte package produces at least 4041 calls.
                if (progress != null) progress.on(done, total);
            }
            out.flush();
            // The stream is closed and set to null before verification. That way the hash reads
            // the complete file, and the catch block does not close it a second time.
            out.close();
            out = null;
            in.close();

            // This is skipped when total is not positive, so an unknown length is never treated as
            // a truncated download.
            if (total > 0 && done != total) {
                throw new Exception("安装包不完整：应下载 " + total + " 字节，实际 " + done + " 字节");
            }
            if (!info.sha256.isEmpty()) {
                if (!info.sha256.equalsIgnoreCase(sha256(part))) {
                    throw new Exception("安装包校验失败（SHA-256 不匹配），已丢弃，请重试");
                }
            }
            // A package whose versionCode cannot be read returns 0 and passes. Only a positive
            // code that differs from a positive manifest code is rejected.
            int downloadedCode = apkVersionCode(context, part);
            if (downloadedCode > 0 && info.versionCode > 0 && downloadedCode != info.versionCode) {
                throw new Exception("版本清单与实际安装包不一致（清单 v" + info.versionCode
                        + "，包内 v" + downloadedCode + "），已丢弃以免装上后版本号不对，请稍后重试");
            }
            // The rename happens only after every check, so targetFile never holds a download that
            // failed them. readyFile still re-verifies the file later.
            if (!part.renameTo(target)) {
                throw new Exception("无法保存安装包，请检查存储空间");
            }
            return target;
        } catch (Exception e) {
            if (out != null) {
                try { out.close(); } catch (Exception ignored) {}
            }
            if (part.exists()) {
                part.delete(); // 下不完就别留半截文件
            }
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 安装包自报版本号（包内 manifest 的 versionCode）；任何原因读不到返回 0，不当失败处理 */
    public static int apkVersionCode(Context context, File apk) {
        try {
            // getPackageArchiveInfo parses the package file without installing it. Throwable is
            // caught, so any parsing error also becomes 0.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return info != null ? info.versionCode : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** 安装包自报版本名；读不到返回空串 */
    public static String apkVersionName(Context context, File apk) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return info != null && info.versionName != null ? info.versionName : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 调起系统安装 */
    public static void install(Activity activity, File apk) {
        try {
            // ApkProvider turns the file into a URI for the installer. The read grant lets the
            // installer open that URI, and NEW_TASK starts the installer in its own task.
            Uri uri = ApkProvider.uriFor(apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ui.toast(activity, "系统没有可用的安装程序，请用文件管理器手动安装");
        } catch (Exception e) {
            Ui.toast(activity, "无法调起安装：" + (e.getMessage() == null ? "未知原因" : e.getMessage()));
        }
    }

    /** 本机是否已允许安装未知应用（Android 8+ 逐应用授权） */
    public static boolean canInstall(Activity activity) {
        // Below API 26 this method simply returns true. A failing query on newer versions also
        // returns true.
        if (android.os.Build.VERSION.SDK_INT < 26) return true;
        try {
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return true;
        }
    }

    /** 跳到「允许安装未知应用」授权页。
     *  优先带包名直达；打不开则回退到不带包名的页面，再不行给人话提示 */
    public static void openInstallPermission(Activity activity) {
        try {
            // The package: URI opens this app's own toggle. The bare action is the fallback, and
            // the toast is the last resort.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
            } catch (Exception e2) {
                Ui.toast(activity, "请到「设置 → 应用 → 特殊权限 → 安装未知应用」中授权");
            }
        }
    }

    /** 安装前准备：原样返回安装包文件。 */
    public static File prepareInstall(File apk) {
        return apk;
    }

    /**
     * Examples: 0 or a negative value gives the unknown-size text, 800 gives "800 B", 1500 gives
     * "1 KB" (rounded from 1.46), and 66206367 gives "63.1 MB". Locale.CHINA fixes the decimal
     * point.
     */
    public static String humanSize(long bytes) {
        if (bytes <= 0) return "大小未知";
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.CHINA, "%.0f KB", kb);
        return String.format(Locale.CHINA, "%.1f MB", kb / 1024.0);
    }

    /** 文件 sha256（小写十六进制），供下载完整性校验；读不到返回空串 */
    public static String sha256(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
            byte[] sum = digest.digest();
            StringBuilder sb = new StringBuilder(sum.length * 2);
            // %02x on a Byte formats negative values in unsigned form, so -1 becomes "ff". Every
            // byte gives exactly two lowercase digits, 64 characters in all.
            for (byte b : sum) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any error, including a missing file or an unavailable algorithm, gives an empty
            // string. Callers treat that as a mismatch against any non-empty expected digest.
            return "";
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
        }
    }

    // ==== 数据模型 ====

    public static final class Info {
        /**
         * This is a plain mutable holder filled by parse. Its string fields start empty and notes
         * starts as a zero-length array, so a fresh instance can be checked with isEmpty or
         * iterated without null checks.
         */
        public int versionCode;
        public String versionName = "";
        public int minVersionCode;
        public String publishedAt = "";
        public long sizeBytes;
        public String sha256 = "";
        public String apkUrl = "";
        public boolean force;
        public String[] notes = new String[0];

        /**
         * Writes every field back under the manifest's keys so fromJson can rebuild an equivalent
         * Info. notes is always written as an array, and a put failure gives "{}".
         */
        public String toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("versionCode", versionCode);
                o.put("versionName", versionName);
                o.put("minVersionCode", minVersionCode);
                o.put("publishedAt", publishedAt);
                o.put("sizeBytes", sizeBytes);
                o.put("sha256", sha256);
                o.put("apkUrl", apkUrl);
                o.put("force", force);
                JSONArray arr = new JSONArray();
                for (String n : notes) arr.put(n);
                o.put("notes", arr);
                return o.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Returns null on malformed input rather than throwing. isNewer and isForced accept that
         * null and answer false.
         */
        public static Info fromJson(String json) {
            try {
                return parse(new JSONObject(json));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Reads until the end of the stream. The caller keeps ownership of the stream, and fetch
     * disconnects the connection afterwards.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
        return new String(out.toByteArray(), "UTF-8");
    }
}
