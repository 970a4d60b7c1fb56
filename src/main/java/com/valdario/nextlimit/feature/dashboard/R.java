package com.valdario.nextlimit.feature.dashboard;

public final class R {
    private R() {}

    public static final class string {
        public static int dashboard_active = 2131558431;

        public static int dashboard_android_auto_connected = 2131558432;

        public static int dashboard_current_limit = 2131558433;

        public static int dashboard_distance = 2131558434;

        public static int dashboard_distance_unknown = 2131558435;

        public static int dashboard_driving_mode = 2131558436;

        public static int dashboard_error = 2131558437;

        public static int dashboard_error_audio = 2131558438;

        public static int dashboard_error_location = 2131558439;

        public static int dashboard_error_map = 2131558440;

        public static int dashboard_error_network = 2131558441;

        public static int dashboard_error_permission = 2131558442;

        public static int dashboard_error_speech = 2131558443;

        public static int dashboard_error_unexpected = 2131558444;

        public static int dashboard_last_session_error = 2131558445;

        public static int dashboard_limit_unavailable = 2131558446;

        public static int dashboard_next_limit = 2131558447;

        public static int dashboard_notification_permission_required = 2131558448;

        public static int dashboard_open_notification_settings = 2131558449;

        public static int dashboard_precise_location_required = 2131558450;

        public static int dashboard_product_name = 2131558451;

        public static int dashboard_ready_to_drive = 2131558452;

        public static int dashboard_road_unknown = 2131558453;

        public static int dashboard_screen_off = 2131558454;

        public static int dashboard_session_active = 2131558455;

        public static int dashboard_session_degraded = 2131558456;

        public static int dashboard_settings = 2131558457;

        public static int dashboard_start = 2131558458;

        public static int dashboard_starting = 2131558459;

        public static int dashboard_state_error = 2131558460;

        public static int dashboard_state_initializing = 2131558461;

        public static int dashboard_state_ready = 2131558462;

        public static int dashboard_state_warning = 2131558463;

        public static int dashboard_status_audio = 2131558464;

        public static int dashboard_status_map = 2131558465;

        public static int dashboard_status_position = 2131558466;

        public static int dashboard_stop = 2131558467;

        public static int dashboard_stopping = 2131558468;

        private string() {}
    }
}
