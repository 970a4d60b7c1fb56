package com.valdario.nextlimit.core.data;

public final class R {
  private R() {
  }

  public static final class string {
    public static int offline_download_channel_name = 2131558679;

    public static int offline_download_notification_text = 2131558680;

    public static int offline_download_notification_title = 2131558681;

    private string() {
    }
  }
}
