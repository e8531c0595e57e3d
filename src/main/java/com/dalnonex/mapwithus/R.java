package com.dalnonex.mapwithus;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int launch_icon=0x7f020001;
        public static final int notification_icon=0x7f020002;
    }
    public static final class id {
        public static final int cache=0x7f050001;
        public static final int exit=0x7f050003;
        public static final int image=0x7f050005;
        public static final int layout=0x7f050004;
        public static final int logout=0x7f050002;
        public static final int relativeLayout1=0x7f050008;
        public static final int reload_page=0x7f050000;
        public static final int text=0x7f050007;
        public static final int title=0x7f050006;
        public static final int webViewPlaceholder=0x7f050009;
    }
    public static final class layout {
        public static final int menu=0x7f030000;
        public static final int upload_notification=0x7f030001;
        public static final int web_view_layout=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int dev_mode=0x7f040001;
        public static final int base_address=0x7f040002;
        public static final int home_url=0x7f040003;
        public static final int upload_url=0x7f040004;
        public static final int check_url=0x7f040005;
        public static final int reload_page=0x7f040006;
        public static final int logout=0x7f040007;
        public static final int exit=0x7f040008;
        public static final int sdcard_offline_map_folder=0x7f040009;
    }
}
