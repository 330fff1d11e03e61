package com.tordadex.app;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int camera_cow = 0x7f020000;
        public static final int cow_glyph = 0x7f020001;
        public static final int cow_head = 0x7f020002;
        public static final int home_hero = 0x7f020003;
        public static final int ic_add = 0x7f020004;
        public static final int ic_archive = 0x7f020005;
        public static final int ic_arrow_up = 0x7f020006;
        public static final int ic_back = 0x7f020007;
        public static final int ic_bell = 0x7f020008;
        public static final int ic_camera = 0x7f020009;
        public static final int ic_check = 0x7f02000a;
        public static final int ic_check_circle = 0x7f02000b;
        public static final int ic_chevron = 0x7f02000c;
        public static final int ic_circle_yuan = 0x7f02000d;
        public static final int ic_close = 0x7f02000e;
        public static final int ic_coins_growth = 0x7f02000f;
        public static final int ic_cow_tab = 0x7f020010;
        public static final int ic_cow_tab_on = 0x7f020011;
        public static final int ic_database = 0x7f020012;
        public static final int ic_edit = 0x7f020013;
        public static final int ic_farm = 0x7f020014;
        public static final int ic_feedback = 0x7f020015;
        public static final int ic_filter = 0x7f020016;
        public static final int ic_flip = 0x7f020017;
        public static final int ic_gallery = 0x7f020018;
        public static final int ic_gear = 0x7f020019;
        public static final int ic_grid = 0x7f02001a;
        public static final int ic_headset = 0x7f02001b;
        public static final int ic_help = 0x7f02001c;
        public static final int ic_history = 0x7f02001d;
        public static final int ic_home = 0x7f02001e;
        public static final int ic_home_fill = 0x7f02001f;
        public static final int ic_info = 0x7f020020;
        public static final int ic_link = 0x7f020021;
        public static final int ic_lock = 0x7f020022;
        public static final int ic_logo_cow = 0x7f020023;
        public static final int ic_logout = 0x7f020024;
        public static final int ic_member = 0x7f020025;
        public static final int ic_message = 0x7f020026;
        public static final int ic_mine = 0x7f020027;
        public static final int ic_mine_fill = 0x7f020028;
        public static final int ic_more = 0x7f020029;
        public static final int ic_person_plus = 0x7f02002a;
        public static final int ic_phone = 0x7f02002b;
        public static final int ic_privacy = 0x7f02002c;
        public static final int ic_receipt = 0x7f02002d;
        public static final int ic_recognize = 0x7f02002e;
        public static final int ic_records = 0x7f02002f;
        public static final int ic_refresh = 0x7f020030;
        public static final int ic_scale = 0x7f020031;
        public static final int ic_scan = 0x7f020032;
        public static final int ic_search = 0x7f020033;
        public static final int ic_settings = 0x7f020034;
        public static final int ic_shield = 0x7f020035;
        public static final int ic_shield_check = 0x7f020036;
        public static final int ic_trend = 0x7f020037;
        public static final int ic_warning = 0x7f020038;
        public static final int onboarding_1 = 0x7f020039;
        public static final int onboarding_2 = 0x7f02003a;
        public static final int onboarding_3 = 0x7f02003b;
    }

    public static final class bool {
        public static final int store_channel = 0x7f010000;
    }
}
