/*
 * Stores whether the first-launch tour has been seen, as one boolean in a private
 * SharedPreferences file reached through the application context. seen reads it with a default of
 * false, and mark sets it to true with an asynchronous apply. A null context reads as seen and
 * marks nothing.
 */
package com.tordadex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首启引导 seen 状态。
 *
 * 存于独立 SharedPreferences（"tordadex_onboarding"）。
 *
 * 版本化：KEY 带版本号（onboarding_v1）。改版本号即可让已 seen 的用户再看一次，无需迁移旧值。
 */
public final class Onboarding {
    private static final String PREF = "tordadex_onboarding";
    private static final String K_SEEN_V1 = "onboarding_v1";

    private Onboarding() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 引导是否已看过。传入 null 返回 true。 */
    public static boolean seen(Context c) {
        if (c == null) return true;
        return prefs(c).getBoolean(K_SEEN_V1, false);
    }

    /** 标记引导已看完/跳过。 */
    public static void mark(Context c) {
        if (c == null) return;
        prefs(c).edit().putBoolean(K_SEEN_V1, true).apply();
    }
}
