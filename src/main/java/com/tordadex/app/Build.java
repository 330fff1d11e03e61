/*
 * Build-channel switches read by the screens. isStore reads the store_channel resource, which is
 * false in this (non-store) build; showCount turns on the video head-count entry.
 */
package com.tordadex.app;

import android.app.Activity;

/** 渠道开关：应用商店版与否、是否展示视频点数入口。 */
public final class Build {
    private Build() {}

    /** 是否应用商店分发版（商店版不展示自更新）。 */
    public static boolean isStore(Activity a) {
        return a.getResources().getBoolean(R.bool.store_channel);
    }

    /** 是否展示视频点数入口；本版本开启。 */
    public static boolean showCount(Activity a) {
        return true;
    }
}
