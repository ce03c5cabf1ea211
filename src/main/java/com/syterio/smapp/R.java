package com.syterio.smapp;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int screen = 0x7f020001;
    }

    public static final class id {
        public static final int action_settings = 0x7f080003;
        public static final int button1 = 0x7f080001;
        public static final int progres = 0x7f080002;
        public static final int textView1 = 0x7f080000;
    }

    public static final class layout {
        public static final int activity_second = 0x7f030000;
        public static final int cstomprogress = 0x7f030001;
    }

    public static final class menu {
        public static final int second = 0x7f070000;
    }

    public static final class string {
        public static final int action_settings = 0x7f060005;
        public static final int activity_name = 0x7f060002;
        public static final int app_name = 0x7f060000;
        public static final int hello_world = 0x7f060004;
        public static final int launcher_name = 0x7f060001;
        public static final int title_activity_second = 0x7f060003;
    }

    public static final class xml {
        public static final int config = 0x7f040000;
    }
}
