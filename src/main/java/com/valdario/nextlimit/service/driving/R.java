package com.valdario.nextlimit.service.driving;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int driving_notification_channel_name = 2131558573;
        public static int driving_notification_channel_description = 2131558572;
        public static int driving_notification_title = 2131558578;
        public static int driving_notification_unavailable = 2131558579;
        public static int driving_notification_searching = 2131558577;
        public static int driving_notification_current_only_pattern = 2131558576;
        public static int driving_notification_current_and_upcoming_pattern = 2131558575;
        public static int driving_notification_unknown_current_and_upcoming_pattern = 2131558580;
        public static int driving_notification_current_and_unknown_upcoming_pattern = 2131558574;
        public static int driving_notification_action_stop = 2131558571;
        public static int driving_notification_action_mute = 2131558570;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_nextlimit_notification = 2131230728;
    }
}
