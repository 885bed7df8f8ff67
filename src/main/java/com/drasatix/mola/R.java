package com.drasatix.mola;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7F040000;
        public static final int ic_launcher_on = 0x7F040001;
    }

    public static final class drawable {
        public static final int merkut_studios = 0x7F030000;
    }

    public static final class style {
        public static final int MolaTema = 0x7F060000;
    }

    public static final class string {
        public static final int app_name = 0x7F050000;
    }

    public static final class color {
        public static final int mola_yesil = 0x7F020000;
        public static final int mola_zemin = 0x7F020001;
    }

    public static final class bool {
        public static final int merkut_acilis = 0x7F010000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7F070000;
    }
}
