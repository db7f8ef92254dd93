package com.rc15.mutilate.ragdoll.sandbox.playground;

public final class R {

    private R() {
    }

    public static final class string {

        public static int app_name = 0x7f110024;

        private string() {
        }
    }

    public static final class mipmap {

        public static int app_icon = 0x7f0e0000;

        public static int app_icon_round = 0x7f0e0001;

        public static int ic_launcher_background = 0x7f0e0003;

        public static int ic_launcher_foreground = 0x7f0e0004;

        private mipmap() {
        }
    }
}
