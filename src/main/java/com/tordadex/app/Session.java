/*
 * Persists login state in a private SharedPreferences file: the token, refresh token, user JSON,
 * display name, last phone number and an ignored version code. A static generation counter guarded
 * by TOKEN_LOCK acts as an optimistic lock. saveLogin and clear bump the counter, and saveToken
 * writes only if the generation the caller captured earlier through tokenGeneration() still
 * matches. Stored empty strings read back as null.
 */
package com.tordadex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 登录态（token/refreshToken/userInfo）的持久化。
 */
public final class Session {
    private static final String PREF = "tordadex_session";
    private static final Object TOKEN_LOCK = new Object();
    private static final String K_TOKEN = "token";
    private static final String K_REFRESH = "refreshToken";
    private static final String K_USER = "userInfo";
    private static final String K_USERNAME = "username";
    private static final String K_LAST_PHONE = "lastPhone";
    private static final String K_IGNORED_VERSION = "ignoredVersionCode";

    /**
     * Lives only in memory, so it starts at 0 in each process and is never persisted.
     */
    private static int tokenGeneration;

    private Session() {
    }

    private static SharedPreferences prefs(Context c) {
        // Going through the application context means any Context reaches the same file.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String token(Context c) {
        String t = prefs(c).getString(K_TOKEN, null);
        // Empty counts as absent because saveLogin stores "" for a null token.
        return t == null || t.isEmpty() ? null : t;
    }

    public static String refreshToken(Context c) {
        String t = prefs(c).getString(K_REFRESH, null);
        return t == null || t.isEmpty() ? null : t;
    }

    public static boolean isLoggedIn(Context c) {
        return token(c) != null;
    }

    public static String lastPhone(Context c) {
        String v = prefs(c).getString(K_LAST_PHONE, null);
        return v == null || v.isEmpty() ? null : v;
    }

    public static void saveLastPhone(Context c, String phone) {
        if (phone == null) return;
        String p = phone.trim();
        if (p.isEmpty()) return;
        prefs(c).edit().putString(K_LAST_PHONE, p).apply();
    }

    public static void forgetLastPhone(Context c) {
        prefs(c).edit().remove(K_LAST_PHONE).apply();
    }

    /** 当前凭证代数，供 saveToken 做乐观锁比对。 */
    public static int tokenGeneration() {
        synchronized (TOKEN_LOCK) {
            return tokenGeneration;
        }
    }

    /** 会话昵称：优先已保存的 username，其次回退 userInfo 推导。 */
    public static String username(Context c) {
        String stored = prefs(c).getString(K_USERNAME, null);
        if (stored != null && !stored.isEmpty()) return stored;
        return displayName(user(c));
    }

    private static String displayName(JSONObject u) {
        if (u == null) return null;
        // Fallback order is wxNickname, then nickname, then username; whitespace-only values count
        // as missing.
        String n = Ui.optStr(u, "wxNickname").trim();
        if (n.isEmpty()) n = Ui.optStr(u, "nickname").trim();
        if (n.isEmpty()) n = Ui.optStr(u, "username").trim();
        return n.isEmpty() ? null : n;
    }

    public static JSONObject user(Context c) {
        String s = prefs(c).getString(K_USER, null);
        if (s == null || s.isEmpty()) return null;
        // Corrupt stored JSON yields null instead of an exception.
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveLogin(Context c, String token, String refreshToken, JSONObject user) {
        synchronized (TOKEN_LOCK) {
            // Any credential replacement invalidates token renews already in flight.
            tokenGeneration++;
            SharedPreferences.Editor ed = prefs(c).edit()
                    .putString(K_TOKEN, token == null ? "" : token)
                    .putString(K_REFRESH, refreshToken == null ? "" : refreshToken)
                    .putString(K_USER, user == null ? "" : user.toString());
            // With a null user the previous username entry stays, so username() can still return
            // the old name.
            if (user != null) {
                String name = displayName(user);
                ed.putString(K_USERNAME, name == null ? "" : name);
            }
            ed.apply();
        }
    }

    /** 刷新 userInfo（不动 token）。 */
    public static void saveUser(Context c, JSONObject user) {
        if (user == null) return;
        SharedPreferences.Editor ed = prefs(c).edit().putString(K_USER, user.toString());
        String name = displayName(user);
        // Unlike saveLogin, a user without any name keeps the previously stored username.
        if (name != null) ed.putString(K_USERNAME, name);
        ed.apply();
    }

    /** @return false 表示凭证已在此期间被替换。 */
    public static boolean saveToken(Context c, int expectedGeneration, String token, String refreshToken) {
        synchronized (TOKEN_LOCK) {
            // A saveLogin or clear since the caller read the generation makes this a no-op.
            if (tokenGeneration != expectedGeneration) return false;
            SharedPreferences.Editor ed = prefs(c).edit();
            // Null arguments leave the stored value unchanged instead of blanking it.
            if (token != null) ed.putString(K_TOKEN, token);
            if (refreshToken != null) ed.putString(K_REFRESH, refreshToken);
            ed.apply();
            return true;
        }
    }

    /** 已忽略的版本号。 */
    public static int ignoredVersion(Context c) {
        return prefs(c).getInt(K_IGNORED_VERSION, 0);
    }

    public static void setIgnoredVersion(Context c, int vc) {
        prefs(c).edit().putInt(K_IGNORED_VERSION, vc).apply();
    }

    /** 退出时清空会话，保留上次手机号以便复登。 */
    public static void clear(Context c) {
        synchronized (TOKEN_LOCK) {
            // Invalidate an in-flight renewal even if its network reply races logout.
            tokenGeneration++;
            SharedPreferences p = prefs(c);
            // Read before clearing, because clear() also wipes the last phone and the ignored
            // version code.
            String lastPhone = p.getString(K_LAST_PHONE, "");
            p.edit().clear().apply();
            if (lastPhone != null && !lastPhone.isEmpty()) {
                p.edit().putString(K_LAST_PHONE, lastPhone).apply();
            }
        }
    }
}
