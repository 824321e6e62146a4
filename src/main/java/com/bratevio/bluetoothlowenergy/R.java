package com.bratevio.bluetoothlowenergy;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int scanned_device_row = 2131165192;
        public static final int device_connection = 2131165185;

        private layout() {
        }
    }

    public static final class string {
        public static final int request_location_content;
        public static final int request_location_title;

        static {
            request_location_content = 2131296282;
            request_location_title = 2131296283;
        }

        private string() {
        }
    }

    public static final class id {
        public static final int textView2 = 2131034201;
        public static final int toggleButton = 2131034204;
        public static final int progressBar = 2131034177;
        public static final int textView = 2131034200;
        public static final int rssiText = 2131034180;
        public static final int macText = 2131034171;

        private id() {
        }
    }
}
