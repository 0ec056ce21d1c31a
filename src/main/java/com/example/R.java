package com.example;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int img_etfast_app_icon = 0x7f040008;
        public static int img_etfast_splash = 0x7f040009;
        public static int img_launcher_icon_1794043506846 = 0x7f04000a;
        public static int img_offline_illustration_1794043507845 = 0x7f04000b;
        private drawable() {}
    }

    public static final class font {
        public static int inter = 0x7f050000;
        public static int plus_jakarta_sans = 0x7f050001;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_go_home = 0x7f0a0000;
        public static int action_load_cached = 0x7f0a0001;
        public static int action_open_system_downloads = 0x7f0a0002;
        public static int action_retry = 0x7f0a0003;
        public static int app_name = 0x7f0a0005;
        public static int app_tagline = 0x7f0a0006;
        public static int download_completed_message = 0x7f0a0012;
        public static int download_failed_message = 0x7f0a0013;
        public static int download_started_message = 0x7f0a0014;
        public static int error_page_message = 0x7f0a0016;
        public static int error_page_title = 0x7f0a0017;
        public static int find_close = 0x7f0a0018;
        public static int find_in_page_hint = 0x7f0a0019;
        public static int find_next = 0x7f0a001a;
        public static int find_previous = 0x7f0a001b;
        public static int nav_back = 0x7f0a0057;
        public static int nav_bookmark_add = 0x7f0a0058;
        public static int nav_bookmark_remove = 0x7f0a0059;
        public static int nav_bookmarks = 0x7f0a005a;
        public static int nav_clear_session = 0x7f0a005b;
        public static int nav_desktop_mode = 0x7f0a005c;
        public static int nav_downloads = 0x7f0a005d;
        public static int nav_exit_immersive = 0x7f0a005e;
        public static int nav_find_in_page = 0x7f0a005f;
        public static int nav_forward = 0x7f0a0060;
        public static int nav_home = 0x7f0a0061;
        public static int nav_immersive_mode = 0x7f0a0062;
        public static int nav_more_options = 0x7f0a0063;
        public static int nav_open_browser = 0x7f0a0064;
        public static int nav_reload = 0x7f0a0065;
        public static int nav_share = 0x7f0a0066;
        public static int nav_stop = 0x7f0a0067;
        public static int network_restored_banner = 0x7f0a0069;
        public static int offline_message = 0x7f0a006b;
        public static int offline_title = 0x7f0a006c;
        public static int quick_jump_label = 0x7f0a006d;
        public static int sheet_bookmarks_empty = 0x7f0a0071;
        public static int sheet_bookmarks_save_current = 0x7f0a0072;
        public static int sheet_bookmarks_title = 0x7f0a0073;
        public static int sheet_clear_history = 0x7f0a0074;
        public static int sheet_downloads_empty = 0x7f0a0075;
        public static int sheet_downloads_title = 0x7f0a0076;
        public static int sheet_history_title = 0x7f0a0077;
        public static int shortcut_home = 0x7f0a0078;
        public static int shortcut_reload = 0x7f0a0079;
        public static int shortcut_scroll_top = 0x7f0a007a;
        public static int splash_secure_badge = 0x7f0a007b;
        public static int splash_subtitle = 0x7f0a007c;
        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        private xml() {}
    }

}
