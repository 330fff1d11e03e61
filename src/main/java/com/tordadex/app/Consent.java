/*
 * Keeps a single privacy-consent flag in a private SharedPreferences file. hasConsented reads the
 * flag and defaults to false, and mark sets it to true. No method here ever clears it, and the two
 * link constants are not used by this class.
 */
package com.tordadex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores whether the user has accepted the privacy policy, and the policy/terms links.
 */
public final class Consent {

    /** Preference key for the accepted privacy policy version. */
    private static final String K_PRIVACY_V1 = "privacy_v1";
    /** Links to the privacy policy and terms. */
    public static final String PRIVACY_URL = "https://www.app.example/privacy/";
    public static final String TERMS_URL = "https://www.app.example/terms/";

    /** SharedPreferences file name. */
    private static final String PREF = "tordadex_privacy";

    private Consent() {}

    /** Preferences from the application context. */
    private static SharedPreferences prefs(Context c) {
        // Using the application context means every caller shares the same preferences file,
        // whatever Context it passes in.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Whether consent has been recorded; false for a null context. */
    public static boolean hasConsented(Context c) {
        if (c == null) return false;
        return prefs(c).getBoolean(K_PRIVACY_V1, false);
    }

    /** Records consent asynchronously. */
    public static void mark(Context c) {
        if (c == null) return;
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // following hasConsented call in the same process already sees true.
        prefs(c).edit().putBoolean(K_PRIVACY_V1, true).apply();
    }
}
