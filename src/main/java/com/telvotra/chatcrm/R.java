package com.telvotra.chatcrm;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int channel_leads_desc = 2131755045;
        public static int channel_leads_name = 2131755046;
        public static int notification_permission_message = 2131755183;
        public static int notification_permission_title = 2131755184;
        public static int call_lead = 2131755044;
        public static int whatsapp_lead = 2131755199;
        public static int open_chat = 2131755185;
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755075;
        public static int google_api_key = 2131755076;
        public static int google_app_id = 2131755077;
        public static int google_crash_reporting_api_key = 2131755078;
        public static int google_storage_bucket = 2131755079;
        public static int project_id = 2131755191;
    }

    public static final class id {
        private id() {}
        public static int webView = 2131231215;
        public static int swipeRefreshLayout = 2131231154;
        public static int progressBar = 2131231078;
        public static int errorLayout = 2131230902;
        public static int btnRetry = 2131230820;
        public static int rootLayout = 2131231090;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165345;
        public static int ic_brandfly_logo = 2131165340;
        public static int ic_notification_large = 2131165353;
        public static int ic_stat_brandfly = 2131165356;
        public static int ic_notification_lead = 2131165354;
        public static int progress_gradient = 2131165428;
        public static int ic_launcher_background = 2131165344;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558404;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int badge_new = 2131034147;
        public static int brand_navy = 2131034148;
        public static int card_bg = 2131034157;
        public static int primary = 2131034874;
        public static int primary_dark = 2131034875;
        public static int success = 2131034890;
        public static int text_primary = 2131034897;
        public static int text_secondary = 2131034898;
        public static int white = 2131034901;
    }

    public static final class style {
        private style() {}
        public static int Theme_TelvoTraCRM = 2131821169;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
