package com.galvafen.galvafen;

public final class R {

    public static final class drawable {
        public static int android12splash = 2131165270;
        public static int background = 2131165271;
        public static int ic_vpn = 2131165308;
        public static int launch_background = 2131165309;
        public static int splash = 2131165328;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    private R() {
    }
}
