package com.amazon.awvflingreceiver;

public final class R {
    public static final class xml {
        public static final int whisperplay=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cant_connect_server=0x7f060001;
        public static final int no_internet=0x7f060002;
        public static final int content_not_supported=0x7f060003;
        public static final int unknown_error=0x7f060004;
        public static final int cant_load_image=0x7f060005;
        public static final int title_connection=0x7f060006;
        public static final int title_content=0x7f060007;
        public static final int title_unknown_error=0x7f060008;
        public static final int title_no_internet=0x7f060009;
        public static final int title_default_dialog=0x7f06000a;
        public static final int retry=0x7f06000b;
        public static final int settings=0x7f06000c;
        public static final int cc_language_selection=0x7f06000d;
        public static final int cc_off=0x7f06000e;
        public static final int exit_confirmation=0x7f06000f;
        public static final int end_playing=0x7f060010;
        public static final int replay=0x7f060011;
        public static final int exit=0x7f060012;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int cc_dialog_title=0x7f030001;
        public static final int row_layout=0x7f030002;
    }
    public static final class id {
        public static final int root=0x7f080000;
        public static final int webView=0x7f080001;
        public static final int label=0x7f080002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int list_selector_background_focus=0x7f020001;
        public static final int list_selector_background_focus_checked=0x7f020002;
        public static final int list_selector_background_pressed=0x7f020003;
        public static final int listitem_background=0x7f020004;
        public static final int text_selector=0x7f020005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class attr {
    }
}
