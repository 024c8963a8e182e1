package com.dalvavio.mnj_topik_lab_android_app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_amber = 2131034137;

    public static int accent_blue = 2131034138;

    public static int accent_green = 2131034139;

    public static int bg_gray = 2131034148;

    public static int bg_page = 2131034149;

    public static int black = 2131034150;

    public static int card_bg = 2131034161;

    public static int card_stroke = 2131034162;

    public static int danger_red = 2131034167;

    public static int header_dark = 2131034214;

    public static int header_mid = 2131034215;

    public static int header_status_bg = 2131034216;

    public static int info_blue = 2131034219;

    public static int primary = 2131035047;

    public static int primary_dark = 2131035048;

    public static int primary_light = 2131035051;

    public static int shutdown_overlay = 2131035064;

    public static int success_green = 2131035065;

    public static int text_dark = 2131035072;

    public static int text_light = 2131035073;

    public static int text_medium = 2131035074;

    public static int text_on_dark = 2131035075;

    public static int warning_amber = 2131035078;

    public static int white = 2131035079;
  }

  public static final class dimen {
    private dimen() {}

    public static int fab_margin = 2131099794;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_pill = 2131165306;

    public static int bg_rounded_white = 2131165307;

    public static int header_gradient = 2131165323;

    public static int ic_bg_amber = 2131165325;

    public static int ic_bg_blue = 2131165326;

    public static int ic_bg_green = 2131165327;

    public static int ic_launcher_background = 2131165339;

    public static int ic_launcher_foreground = 2131165340;

    public static int ic_lock = 2131165341;

    public static int ic_log = 2131165342;

    public static int ic_server = 2131165352;

    public static int ic_timer = 2131165353;

    public static int logo = 2131165355;

    public static int logo_scaled = 2131165356;

    public static int progress_primary = 2131165430;
  }

  public static final class id {
    private id() {}

    public static int FirstFragment = 2131230725;

    public static int SecondFragment = 2131230733;

    public static int action_FirstFragment_to_SecondFragment = 2131230774;

    public static int action_SecondFragment_to_FirstFragment = 2131230775;

    public static int action_settings = 2131230792;

    public static int btnCancelCountdown = 2131230831;

    public static int btnClearLog = 2131230832;

    public static int btnFullscreen = 2131230833;

    public static int btnReconnect = 2131230834;

    public static int btnShutdownCancel = 2131230835;

    public static int btnShutdownConfirm = 2131230836;

    public static int btnSignIn = 2131230837;

    public static int btnStop = 2131230838;

    public static int button_first = 2131230840;

    public static int button_second = 2131230841;

    public static int controlPanel = 2131230872;

    public static int countdownCard = 2131230875;

    public static int editDelay = 2131230916;

    public static int editPassword = 2131230917;

    public static int editUrl = 2131230918;

    public static int editUsername = 2131230919;

    public static int fabToggle = 2131230933;

    public static int logScrollView = 2131230995;

    public static int nav_graph = 2131231057;

    public static int nav_host_fragment_content_main = 2131231059;

    public static int notifBar = 2131231078;

    public static int progressCountdown = 2131231120;

    public static int shutdownOverlay = 2131231165;

    public static int shutdownProgress = 2131231166;

    public static int spinnerEnv = 2131231180;

    public static int spinnerMode = 2131231181;

    public static int textview_first = 2131231237;

    public static int textview_second = 2131231238;

    public static int tvCountdown = 2131231259;

    public static int tvCountdownBig = 2131231260;

    public static int tvLog = 2131231261;

    public static int tvShutdownTimer = 2131231262;

    public static int tvStatus = 2131231263;

    public static int webView = 2131231280;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int content_main = 2131427357;

    public static int fragment_first = 2131427374;

    public static int fragment_second = 2131427375;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class navigation {
    private navigation() {}

    public static int nav_graph = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int action_settings = 2131820571;

    public static int app_name = 2131820573;

    public static int btn_cancel = 2131820580;

    public static int btn_monitoring = 2131820581;

    public static int btn_open_browser = 2131820582;

    public static int btn_shutdown_now = 2131820583;

    public static int btn_sign_in = 2131820584;

    public static int btn_signing_in = 2131820585;

    public static int countdown_waiting = 2131820597;

    public static int fab_toggle_desc = 2131820602;

    public static int first_fragment_label = 2131820605;

    public static int header_subtitle = 2131820606;

    public static int header_title = 2131820607;

    public static int hint_delay = 2131820609;

    public static int hint_password = 2131820610;

    public static int hint_server_url = 2131820611;

    public static int hint_username = 2131820612;

    public static int lbl_activity_log = 2131820615;

    public static int lbl_credentials = 2131820616;

    public static int lbl_delay = 2131820617;

    public static int lbl_environment = 2131820618;

    public static int lbl_login_settings = 2131820619;

    public static int lbl_mode = 2131820620;

    public static int lbl_server_config = 2131820621;

    public static int lbl_server_url = 2131820622;

    public static int lorem_ipsum = 2131820623;

    public static int next = 2131820733;

    public static int previous = 2131820739;

    public static int second_fragment_label = 2131820744;

    public static int shutdown_title = 2131820745;

    public static int status_ready = 2131820749;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_MNJTOPIKLABANDROIDAPP = 2131886168;

    public static int Theme_App_Starting = 2131886679;

    public static int Theme_MNJTOPIKLABANDROIDAPP = 2131886708;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;
  }
}
