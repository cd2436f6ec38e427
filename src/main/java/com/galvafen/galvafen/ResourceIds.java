/*
 * Groups Android resource identifiers by resource type into nested holder classes, whose private
 * constructors stop them being instantiated.
 */
package com.galvafen.galvafen;

public final class ResourceIds {

    public static final class drawable {

        /**
         * These fields are static but not final, so any code with access can reassign them.
         */
        public static int launch_background = 0x7f07007b;

        public static int ic_vpn = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 0x7f0e00a2;

        public static int NormalTheme = 0x7f0e00a3;

        private style() {
        }
    }

    private ResourceIds() {
    }
}
