package com.torvira.android;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f040034;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_fg = 0x7f0b0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
        public static int camera_usage = 0x7f0c0024;
    }
    public static final class style {
        private style() {}
        public static int Theme_TorviRa = 0x7f0d010e;
    }
}
