package androidx.core;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int accessibility_custom_action_0 = 0x7f080010;

        public static int accessibility_custom_action_1 = 0x7f080011;

        public static int accessibility_custom_action_2 = 0x7f080012;

        public static int accessibility_custom_action_3 = 0x7f080013;

        public static int accessibility_custom_action_4 = 0x7f080014;

        public static int accessibility_custom_action_5 = 0x7f080015;

        public static int accessibility_custom_action_6 = 0x7f080016;

        public static int accessibility_custom_action_7 = 0x7f080017;

        public static int accessibility_custom_action_8 = 0x7f080018;

        public static int accessibility_custom_action_9 = 0x7f080019;

        public static int accessibility_custom_action_10 = 0x7f08001a;

        public static int accessibility_custom_action_11 = 0x7f08001b;

        public static int accessibility_custom_action_12 = 0x7f08001c;

        public static int accessibility_custom_action_13 = 0x7f08001d;

        public static int accessibility_custom_action_14 = 0x7f08001e;

        public static int accessibility_custom_action_15 = 0x7f08001f;

        public static int accessibility_custom_action_16 = 0x7f080020;

        public static int accessibility_custom_action_17 = 0x7f080021;

        public static int accessibility_custom_action_18 = 0x7f080022;

        public static int accessibility_custom_action_19 = 0x7f080023;

        public static int accessibility_custom_action_20 = 0x7f080024;

        public static int accessibility_custom_action_21 = 0x7f080025;

        public static int accessibility_custom_action_22 = 0x7f080026;

        public static int accessibility_custom_action_23 = 0x7f080027;

        public static int accessibility_custom_action_24 = 0x7f080028;

        public static int accessibility_custom_action_25 = 0x7f080029;

        public static int accessibility_custom_action_26 = 0x7f08002a;

        public static int accessibility_custom_action_27 = 0x7f08002b;

        public static int accessibility_custom_action_28 = 0x7f08002c;

        public static int accessibility_custom_action_29 = 0x7f08002d;

        public static int accessibility_custom_action_30 = 0x7f08002e;

        public static int accessibility_custom_action_31 = 0x7f08002f;
    }
}
