package com.valdario.nextlimit.feature.driving;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int driving_active = 2131558553;

    public static int driving_announcement_completed = 2131558554;

    public static int driving_current_limit = 2131558555;

    public static int driving_dashboard = 2131558556;

    public static int driving_degraded = 2131558557;

    public static int driving_distance_kilometers = 2131558558;

    public static int driving_distance_meters = 2131558559;

    public static int driving_error = 2131558560;

    public static int driving_estimated = 2131558561;

    public static int driving_estimated_seconds = 2131558562;

    public static int driving_following_limit = 2131558563;

    public static int driving_gps_weak = 2131558564;

    public static int driving_inactive = 2131558565;

    public static int driving_last_known_limit = 2131558566;

    public static int driving_limit_unavailable = 2131558567;

    public static int driving_map_unavailable = 2131558568;

    public static int driving_next = 2131558569;

    public static int driving_reduction_close = 2131558581;

    public static int driving_release_in = 2131558582;

    public static int driving_release_now = 2131558583;

    public static int driving_report = 2131558584;

    public static int driving_report_cancel = 2131558585;

    public static int driving_report_error = 2131558586;

    public static int driving_report_incorrect_limit = 2131558587;

    public static int driving_report_other = 2131558588;

    public static int driving_report_road_works = 2131558589;

    public static int driving_report_saved = 2131558590;

    public static int driving_road_work = 2131558591;

    public static int driving_road_work_with_limit = 2131558592;

    public static int driving_safety_zone = 2131558593;

    public static int driving_searching_route = 2131558594;

    public static int driving_starting = 2131558595;

    public static int driving_stop = 2131558596;

    public static int driving_stopping = 2131558597;

    public static int driving_then = 2131558598;

    public static int driving_unknown_road = 2131558599;

    public static int driving_upcoming_accessibility = 2131558600;

    public static int driving_upcoming_limit_accessibility = 2131558601;

    public static int driving_upcoming_limit_only = 2131558602;

    public static int driving_upcoming_summary_kilometers = 2131558603;

    public static int driving_upcoming_summary_meters = 2131558604;

    public static int driving_upcoming_unavailable_accessibility = 2131558605;

    public static int driving_upcoming_with_road_accessibility = 2131558606;
  }
}
