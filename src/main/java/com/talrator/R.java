package com.talrator;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int ic_launcher_background = 0x7f05006f;

    public static final int purple_200 = 0x7f050308;

    public static final int purple_500 = 0x7f050309;

    public static final int purple_700 = 0x7f05030a;

    public static final int splash_background = 0x7f050311;

    public static final int teal_200 = 0x7f050318;

    public static final int teal_700 = 0x7f050319;

    public static final int white = 0x7f05031c;
  }

  public static final class drawable {
    private drawable() {}

    public static final int blank_profile = 0x7f07007a;

    public static final int ic_launcher_background = 0x7f0700a9;

    public static final int ic_launcher_foreground = 0x7f0700aa;

    public static final int ic_notification_action_profile = 0x7f0700b2;

    public static final int ic_notification_action_reply = 0x7f0700b3;

    public static final int ic_notification_calculator = 0x7f0700b4;

    public static final int ic_notification_notes = 0x7f0700b5;

    public static final int ic_notification_silhouette = 0x7f0700b6;

    public static final int ic_notification_small = 0x7f0700b7;

    public static final int ic_notification_stencil = 0x7f0700b8;

    public static final int ic_notification_weather = 0x7f0700b9;

    public static final int splash_icon = 0x7f070106;

    public static final int splash_logo = 0x7f070107;
  }

  public static final class id {
    private id() {}

    public static final int notification_avatar = 0x7f080125;

    public static final int notification_body = 0x7f080127;

    public static final int notification_title = 0x7f08012a;

    public static final int splash_icon = 0x7f08017d;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;

    public static final int notification_compact = 0x7f0b0066;

    public static final int splash_overlay = 0x7f0b006e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_adaptive = 0x7f0d0001;

    public static final int ic_launcher_adaptive_fg = 0x7f0d0002;

    public static final int ic_launcher_adaptive_round = 0x7f0d0003;

    public static final int ic_launcher_calculator = 0x7f0d0004;

    public static final int ic_launcher_calculator_round = 0x7f0d0005;

    public static final int ic_launcher_foreground = 0x7f0d0006;

    public static final int ic_launcher_notes = 0x7f0d0007;

    public static final int ic_launcher_notes_round = 0x7f0d0008;

    public static final int ic_launcher_round = 0x7f0d0009;

    public static final int ic_launcher_weather = 0x7f0d000a;

    public static final int ic_launcher_weather_round = 0x7f0d000b;
  }

  public static final class raw {
    private raw() {}

    public static final int hookr_message = 0x7f0f0003;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001c;

    /**
     * Display names for activity-alias launchers (disguised icon mode).
     */
    public static final int disguise_name_calculator = 0x7f100042;

    public static final int disguise_name_notes = 0x7f100043;

    public static final int disguise_name_weather = 0x7f100044;

    public static final int main_activity_title = 0x7f100061;
  }

  public static final class style {
    private style() {}

    public static final int SplashDialogTheme = 0x7f11019a;

    public static final int Theme_hookr = 0x7f11027f;

    public static final int Theme_hookr_GoogleOAuth = 0x7f110280;

    public static final int Theme_hookr_Starting = 0x7f110281;
  }

  public static final class xml {
    private xml() {}

    public static final int file_paths = 0x7f130001;

    public static final int locales_config = 0x7f130003;

    public static final int network_security_config = 0x7f130004;

    public static final int share_targets = 0x7f130005;
  }
}
