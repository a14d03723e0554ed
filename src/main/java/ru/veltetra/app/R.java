package ru.veltetra.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat = 0x7f040016;
        public static int camera_flip = 0x7f040000;
        public static int launcher_bg = 0x7f040017;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
    }

    public static final class color {
        private color() {
        }

        public static int launcher_bg = 0x7f02000c;
        public static int bg = 0x7f020000;
    }

    public static final class string {
        private string() {
        }

        public static int project_id = 0x7f0a0017;
        public static int gcm_defaultSenderId = 0x7f0a0013;
        public static int google_api_key = 0x7f0a0014;
        public static int google_app_id = 0x7f0a0015;
        public static int google_crash_reporting_api_key = 0x7f0a0016;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int photo_paths = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0000;
    }
}
