package com.veltevia.console;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165328;
        public static int ic_launcher_round = 2131165329;
        public static int ic_status_notification = 2131165338;
        public static int splash_background = 2131165412;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int copied_secure_apk_link = 2131623983;
        public static int fetching_secure_apk_link = 2131623989;
        public static int no_apk_download_source = 2131624093;
        public static int no_download_source = 2131624094;
        public static int opened_secure_apk_link = 2131624095;
        public static int recognized_e2ee_link = 2131624101;
        public static int testing_server = 2131624109;
        public static int waiting_for_desktop_approval = 2131624110;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689483;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;

        private xml() {}
    }
}
