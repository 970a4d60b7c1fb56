package com.valdario.nextlimit;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099656;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230726;

    public static int ic_launcher_monochrome = 2131230727;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int android_auto_action_start = 2131558405;

    public static int android_auto_action_stop = 2131558406;

    public static int android_auto_description = 2131558407;

    public static int android_auto_status_active = 2131558408;

    public static int android_auto_status_degraded = 2131558409;

    public static int android_auto_status_error = 2131558410;

    public static int android_auto_status_location_permission = 2131558411;

    public static int android_auto_status_ready = 2131558412;

    public static int android_auto_status_start_not_allowed = 2131558413;

    public static int android_auto_status_starting = 2131558414;

    public static int android_auto_status_stopping = 2131558415;

    public static int android_auto_title = 2131558416;

    public static int app_name = 2131558420;

    public static int product_tagline = 2131558764;

    private string() {}
  }

  public static final class style {
    public static int Theme_NextLimit = 2131623950;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 2131755008;

    public static int data_extraction_rules = 2131755009;

    public static int network_security_config = 2131755010;

    private xml() {}
  }
}
