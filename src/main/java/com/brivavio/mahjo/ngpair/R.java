package com.brivavio.mahjo.ngpair;

public final class R {
    public static final class drawable {
        public static int bac=0x7f010000;
        public static int icon=0x7f010001;
        public static int icon_back=0x7f010002;
    }
}
