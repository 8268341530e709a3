package com.brarorex.embedded.mf.ricoh;

public final class R {
    private R() {}


    public static final class attr {
        public static final int fullscreenBackgroundColor = 0x7f020069;
        public static final int fullscreenTextColor = 0x7f02006a;
        private attr() {}
    }
    public static final class drawable {
        public static final int ic_chevron_fallback = 0x7f06004b;
        public static final int ic_custom_chevron = 0x7f06004c;
        public static final int ic_launcher = 0x7f06004d;
        public static final int popup_background = 0x7f06004f;
        public static final int square_button_background = 0x7f060050;
        private drawable() {}
    }

    public static final class id {
        public static final int alert_webview = 0x7f070011;
        public static final int btnAction = 0x7f070016;
        public static final int container = 0x7f07001d;
        public static final int popupTitle = 0x7f070043;
        public static final int row_label = 0x7f070048;
        public static final int row_value = 0x7f070049;
        public static final int tableLayout = 0x7f070069;

        private id() {}
    }
    public static final class layout {
        public static final int activity_alert = 0x7f090019;
        public static final int activity_home = 0x7f09001a;
        public static final int activity_main = 0x7f09001b;
        public static final int popup = 0x7f090024;
        public static final int table_row = 0x7f090029;
        private layout() {}
    }
    public static final class raw {
        public static final int ricohremoteconfig = 0x7f0a0000;
        private raw() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0b0013;
        private string() {}
    }

    public static final class styleable {
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static final int FullscreenAttrs_fullscreenTextColor = 1;
        public static final int[] FullscreenAttrs = { 0x7f020069, 0x7f02006a };
        private styleable() {}
    }

}
