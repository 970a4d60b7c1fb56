package com.valdario.nextlimit.core.designsystem;

public final class R {
    private R() {
    }

    public static final class string {
        public static int speed_limit_current = 2131558870;

        public static int speed_limit_upcoming = 2131558872;

        public static int speed_limit_unknown = 2131558871;

        private string() {
        }
    }
}
