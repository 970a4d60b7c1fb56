package com.valdario.nextlimit.feature.onboarding;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int onboarding_anticipation_body = 2131558715;

    public static int onboarding_anticipation_title = 2131558716;

    public static int onboarding_audio_behavior_title = 2131558717;

    public static int onboarding_audio_duck = 2131558718;

    public static int onboarding_audio_pause = 2131558719;

    public static int onboarding_continue = 2131558720;

    public static int onboarding_continue_without_location = 2131558721;

    public static int onboarding_location_approximate = 2131558722;

    public static int onboarding_location_approximate_detail = 2131558723;

    public static int onboarding_location_authorize = 2131558724;

    public static int onboarding_location_body = 2131558725;

    public static int onboarding_location_denied = 2131558726;

    public static int onboarding_location_denied_detail = 2131558727;

    public static int onboarding_location_no_background = 2131558728;

    public static int onboarding_location_not_requested = 2131558729;

    public static int onboarding_location_not_requested_detail = 2131558730;

    public static int onboarding_location_permanently_denied = 2131558731;

    public static int onboarding_location_permanently_denied_detail = 2131558732;

    public static int onboarding_location_precise = 2131558733;

    public static int onboarding_location_precise_detail = 2131558734;

    public static int onboarding_location_retry = 2131558735;

    public static int onboarding_location_session_only = 2131558736;

    public static int onboarding_location_settings = 2131558737;

    public static int onboarding_location_title = 2131558738;

    public static int onboarding_map_data_action = 2131558739;

    public static int onboarding_map_data_body = 2131558740;

    public static int onboarding_map_data_hint = 2131558741;

    public static int onboarding_map_data_source = 2131558742;

    public static int onboarding_map_data_title = 2131558743;

    public static int onboarding_parallel_body = 2131558744;

    public static int onboarding_parallel_maps = 2131558745;

    public static int onboarding_parallel_music = 2131558746;

    public static int onboarding_parallel_navigation = 2131558747;

    public static int onboarding_parallel_title = 2131558748;

    public static int onboarding_product_name = 2131558749;

    public static int onboarding_progress = 2131558750;

    public static int onboarding_ready_body = 2131558751;

    public static int onboarding_ready_title = 2131558752;

    public static int onboarding_ready_without_location = 2131558753;

    public static int onboarding_start = 2131558754;

    public static int onboarding_tagline = 2131558755;

    public static int onboarding_voice_body = 2131558756;

    public static int onboarding_voice_error = 2131558757;

    public static int onboarding_voice_idle = 2131558758;

    public static int onboarding_voice_initializing = 2131558759;

    public static int onboarding_voice_speaking = 2131558760;

    public static int onboarding_voice_success = 2131558761;

    public static int onboarding_voice_test = 2131558762;

    public static int onboarding_voice_title = 2131558763;
  }
}
