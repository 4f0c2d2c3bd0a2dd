package in.bravebex.market;

/** Application-specific resources. */
public final class R {

  public static final class array {
    public static final int emotions = 2131165184;
  }

  public static final class attr {
    public static final int metaButtonBarButtonStyle = 2130772161;
    public static final int metaButtonBarStyle = 2130772160;
  }

  public static final class color {
    public static final int alignment_marker_color = 2131492871;

    public static final int black_overlay = 2131492876;

    public static final int likes_background_normal = 2131492903;
    public static final int notification_item_background_normal = 2131492924;
    public static final int notification_item_background_selected = 2131492925;
    public static final int signin_text = 2131492941;

    public static final int simple_button_background_normal = 2131492942;

    public static final int simple_button_background_selected = 2131492943;

    public static final int startup_hint = 2131492944;

    public static final int startup_overlay = 2131492945;
    public static final int startup_title = 2131492946;
    public static final int tab_background_normal = 2131492951;
    public static final int tab_background_selected = 2131492952;
    public static final int tab_divider_normal = 2131492953;
    public static final int tab_divider_selected = 2131492954;

    public static final int tab_text_normal = 2131492955;

    public static final int tab_text_selected = 2131492956;

    public static final int toolbar_background = 2131492957;

    public static final int white_transparent = 2131492958;

    public static final int tab_text = 2131492983;
  }

  public static final class dimen {

    public static final int transition_bottom_bar_height = 2131230746;

    public static final int activity_horizontal_margin = 2131230750;

    public static final int dp = 2131230849;

    public static final int activity_vertical_margin = 2131230806;
    public static final int alignment_marker_height = 2131230807;
    public static final int alignment_marker_thickness = 2131230808;

    public static final int app_icon_size = 2131230809;
    public static final int app_item_padding = 2131230810;
    public static final int app_item_space = 2131230811;
    public static final int button_size = 2131230812;
    public static final int details_download_width = 2131230842;
    public static final int details_icon_size = 2131230843;
    public static final int details_rating_height = 2131230844;
    public static final int details_rating_width = 2131230845;
    public static final int divider_height = 2131230848;
    public static final int rating_height = 2131230908;
    public static final int rating_width = 2131230909;
    public static final int space_0 = 2131230914;
    public static final int space_1 = 2131230915;
    public static final int space_2 = 2131230916;
    public static final int space_3 = 2131230917;
    public static final int space_4 = 2131230918;
    public static final int space_6 = 2131230919;
    public static final int space_7 = 2131230920;
    public static final int space_8 = 2131230921;
    public static final int space_9 = 2131230922;

    public static final int text_large = 2131230928;
    public static final int text_medium = 2131230929;
    public static final int text_small = 2131230930;
    public static final int text_xlarge = 2131230931;
    public static final int text_xsmall = 2131230932;
    public static final int text_xxsmall = 2131230933;
  }

  public static final class drawable {
    public static final int arrow_left_normal = 2130837587;
    public static final int arrow_left_pressed = 2130837588;
    public static final int arrow_right_normal = 2130837589;
    public static final int arrow_right_pressed = 2130837590;
    public static final int back_normal = 2130837591;
    public static final int back_pressed = 2130837592;
    public static final int browser_cursor = 2130837593;
    public static final int cancel = 2130837594;
    public static final int check_icon_normal = 2130837595;
    public static final int check_icon_pressed = 2130837596;
    public static final int checked_checkbox = 2130837597;
    public static final int close_icon_normal = 2130837598;
    public static final int close_icon_pressed = 2130837599;
    public static final int cursor = 2130837600;
    public static final int disk_icon = 2130837607;
    public static final int dot_active = 2130837608;
    public static final int dot_inactive = 2130837609;
    public static final int emotion_hint_background = 2130837610;
    public static final int emotions = 2130837611;
    public static final int forward_icon_normal = 2130837612;
    public static final int forward_icon_pressed = 2130837613;
    public static final int group_frame_left_active = 2130837614;
    public static final int group_frame_left_inactive = 2130837615;
    public static final int group_frame_right_active = 2130837616;
    public static final int group_frame_right_inactive = 2130837617;
    public static final int hd_icon = 2130837618;
    public static final int help_frame_1 = 2130837619;
    public static final int help_frame_2 = 2130837620;
    public static final int home = 2130837621;
    public static final int home_normal = 2130837622;
    public static final int home_pressed = 2130837623;
    public static final int hq_icon = 2130837624;
    public static final int icon_close = 2130837633;
    public static final int icon_connect_normal = 2130837634;
    public static final int icon_connect_pressed = 2130837635;
    public static final int icon_favorite_orange = 2130837637;
    public static final int icon_favorite_white = 2130837638;
    public static final int icon_left_bottom = 2130837639;
    public static final int icon_left_top = 2130837640;
    public static final int icon_like_filled = 2130837641;
    public static final int icon_like_normal = 2130837642;
    public static final int icon_loading = 2130837643;
    public static final int icon_profile_normal = 2130837644;
    public static final int icon_profile_pressed = 2130837645;
    public static final int icon_refresh = 2130837646;
    public static final int icon_right_bottom = 2130837647;
    public static final int icon_right_top = 2130837648;
    public static final int icon_size_0 = 2130837649;
    public static final int icon_size_1 = 2130837650;
    public static final int icon_size_2 = 2130837651;
    public static final int icon_size_3 = 2130837652;
    public static final int keyboard = 2130837653;
    public static final int lockscreen_icon = 2130837655;
    public static final int logout_button = 2130837656;
    public static final int lq_icon = 2130837657;
    public static final int menu_bar = 2130837671;
    public static final int menu_select = 2130837672;
    public static final int mic_key = 2130837673;
    public static final int mode_2d = 2130837674;
    public static final int mode_horizontal3d = 2130837675;
    public static final int mode_vertical3d = 2130837676;
    public static final int next_page = 2130837678;
    public static final int normal_view_icon = 2130837679;
    public static final int notification_big_icon = 2130837687;
    public static final int notification_small_icon = 2130837689;
    public static final int ok = 2130837692;
    public static final int panoramic_normal = 2130837693;
    public static final int panoramic_pressed = 2130837694;
    public static final int pause_icon = 2130837695;
    public static final int plate_actions = 2130837696;
    public static final int play_icon = 2130837697;
    public static final int prev_page = 2130837698;
    public static final int preview_icon = 2130837699;
    public static final int progress_background = 2130837700;
    public static final int progress_background_select = 2130837701;
    public static final int progress_selector = 2130837702;
    public static final int q4k_icon = 2130837703;
    public static final int quantum_ic_close_white_24 = 2130837704;
    public static final int quantum_ic_settings_white_24 = 2130837705;
    public static final int rating_filled = 2130837706;
    public static final int rating_normal = 2130837707;
    public static final int rippleable = 2130837708;
    public static final int save = 2130837709;
    public static final int saved = 2130837710;
    public static final int sd_icon = 2130837711;
    public static final int search_button = 2130837712;
    public static final int search_icon = 2130837713;
    public static final int search_normal = 2130837714;
    public static final int search_pressed = 2130837715;
    public static final int separator_line = 2130837716;
    public static final int settings_normal = 2130837717;
    public static final int settings_pressed = 2130837718;
    public static final int simple_button_background = 2130837722;
    public static final int simple_button_background_normal = 2130837723;
    public static final int simple_button_background_selected = 2130837724;
    public static final int skip_normal = 2130837725;
    public static final int skip_pressed = 2130837726;
    public static final int spherical_3d_view_icon = 2130837730;
    public static final int spherical_normal = 2130837731;
    public static final int spherical_pressed = 2130837732;
    public static final int spherical_view_icon = 2130837733;
    public static final int tab_background = 2130837738;
    public static final int tab_background_normal = 2130837739;
    public static final int tab_background_selected = 2130837740;
    public static final int tab_divider = 2130837741;
    public static final int tab_divider_normal = 2130837742;
    public static final int tab_divider_selected = 2130837743;
    public static final int transition = 2130837744;
    public static final int tutorial_activity_panel = 2130837745;
    public static final int tutorial_battery_life = 2130837746;
    public static final int tutorial_beta = 2130837747;
    public static final int tutorial_browser = 2130837748;
    public static final int tutorial_camera = 2130837749;
    public static final int tutorial_freeze_display = 2130837750;
    public static final int tutorial_headset_no_btns = 2130837751;
    public static final int tutorial_headset_with_btns = 2130837752;
    public static final int tutorial_icon_normal = 2130837753;
    public static final int tutorial_icon_pressed = 2130837754;
    public static final int tutorial_inform_icon = 2130837755;
    public static final int tutorial_keyboard = 2130837756;
    public static final int tutorial_photo_scroll = 2130837757;
    public static final int tutorial_player_control = 2130837758;
    public static final int tutorial_vrapps = 2130837759;
    public static final int tutorial_warning_icon = 2130837760;
    public static final int tutorial_welcome_market = 2130837761;
    public static final int unchecked_checkbox = 2130837762;
    public static final int volume_icon = 2130837763;
    public static final int volume_icon_disabled = 2130837764;
  }

  public static final class id {

    public static final int back_button = 2131558595;
    public static final int transition_switch_action = 2131558602;

    public static final int description = 2131558554;
    public static final int icon = 2131558474;
    public static final int info_text = 2131558552;
    public static final int label = 2131558553;

    public static final int rating = 2131558521;
    public static final int text2 = 2131558555;

    public static final int title = 2131558475;
    public static final int whatsnew_text = 2131558550;
    public static final int whatsnew_title = 2131558549;

    public static final int count = 2131558593;

    public static final int divider = 2131558601;
    public static final int info_title = 2131558551;
    public static final int subtitle = 2131558556;

    public static final int transition_bottom_frame = 2131558599;
    public static final int transition_frame = 2131558594;
    public static final int transition_icon = 2131558597;
    public static final int transition_question_text = 2131558600;
    public static final int transition_text = 2131558598;
    public static final int transition_top_frame = 2131558596;

    public static final int ui_alignment_marker = 2131558604;
    public static final int ui_back_button = 2131558603;
    public static final int ui_settings_button = 2131558605;
  }

  public static final class layout {

    public static final int app_item = 2130903068;
    public static final int market_details_additional = 2130903092;
    public static final int market_details_button = 2130903093;
    public static final int market_details_description = 2130903094;
    public static final int market_details_main = 2130903095;
    public static final int market_details_main2 = 2130903096;
    public static final int market_header = 2130903097;
    public static final int market_install_message = 2130903098;
    public static final int screenshot_item = 2130903132;
    public static final int tab_item = 2130903140;

    public static final int reaction_layout = 2130903131;


    public static final int transition_view = 2130903142;

    public static final int back_button = 2130903069;
    public static final int settings_button = 2130903136;
    public static final int simple_alert_message = 2130903137;
    public static final int simple_button = 2130903138;
    public static final int ui_layer = 2130903143;
    public static final int ui_layer_with_portrait_support = 2130903144;
  }

  public static final class raw {
    public static final int address_bar_fragment = 2131034112;
    public static final int address_bar_vertex = 2131034113;
    public static final int color_fragment = 2131034114;
    public static final int color_vertex = 2131034115;
    public static final int floor_fragment = 2131034116;
    public static final int floor_vertex = 2131034117;
    public static final int glowing_wall_fragment = 2131034118;
    public static final int glowing_wall_vertex = 2131034119;
    public static final int oes_fragment = 2131034120;
    public static final int rtt_fragment = 2131034121;
    public static final int rtt_vertex = 2131034122;
    public static final int t_background_fragment = 2131034123;
    public static final int t_background_vertex = 2131034124;
    public static final int texture_fragment = 2131034125;
    public static final int texture_vertex = 2131034126;
    public static final int texturea_fragment = 2131034127;
    public static final int texturea_vertex = 2131034128;
  }

  public static final class string {
    public static final int app_name = 2131099685;

    public static final int description = 2131099688;
    public static final int actionbar_home = 2131099673;
    public static final int actionbar_back = 2131099670;
    public static final int actionbar_panoramic = 2131099676;
    public static final int actionbar_spherical = 2131099683;
    public static final int actionbar_phone = 2131099677;
    public static final int actionbar_sdcard = 2131099679;
    public static final int actionbar_tutorial = 2131099684;
    public static final int actionbar_settings = 2131099681;
    public static final int actionbar_search = 2131099680;
    public static final int actionbar_close = 2131099671;
    public static final int actionbar_finish = 2131099672;
    public static final int actionbar_next = 2131099674;
    public static final int actionbar_ok = 2131099675;
    public static final int actionbar_profile = 2131099678;
    public static final int actionbar_signin = 2131099682;

    public static final int empty = 2131099690;
    public static final int empty_apps_list = 2131099691;
    public static final int hello_message = 2131099692;
    public static final int loading = 2131099693;
    public static final int market_additional_whatsnew = 2131099695;
    public static final int market_additional_info = 2131099694;
    public static final int market_default_subtitle = 2131099696;
    public static final int market_install_text = 2131099697;
    public static final int market_install_title = 2131099698;
    public static final int market_text2 = 2131099699;
    public static final int market_title = 2131099700;
    public static final int profile_label_email = 2131099713;
    public static final int profile_label_firstname = 2131099714;
    public static final int profile_label_lastname = 2131099715;
    public static final int save = 2131099717;
    public static final int saved = 2131099718;
    public static final int profile_signout = 2131099755;
    public static final int speech_listening = 2131099720;
    public static final int touch_to_update = 2131099726;
    public static final int tutorial_activity_panel_title = 2131099728;
    public static final int tutorial_activity_panel_text = 2131099727;
    public static final int tutorial_beta_text = 2131099729;
    public static final int tutorial_beta_title = 2131099730;
    public static final int tutorial_browser_text = 2131099731;
    public static final int tutorial_browser_title = 2131099732;
    public static final int tutorial_camera_text = 2131099733;
    public static final int tutorial_camera_title = 2131099734;
    public static final int tutorial_freeze_display = 2131099735;
    public static final int tutorial_freeze_title = 2131099736;
    public static final int tutorial_keyboard_guide_title = 2131099737;
    public static final int tutorial_market_title = 2131099739;
    public static final int tutorial_market_text = 2131099738;
    public static final int tutorial_market_welcome = 2131099740;
    public static final int tutorial_photo_scroll_text = 2131099741;
    public static final int tutorial_photo_scroll_title = 2131099742;
    public static final int tutorial_player_control = 2131099743;
    public static final int tutorial_player_control_title = 2131099744;
    public static final int tutorial_vrapps_text = 2131099745;
    public static final int tutorial_vrapps_title = 2131099746;
    public static final int click_for_search = 2131099747;
    public static final int notification_text = 2131099750;

    public static final int title_apps = 2131099767;
    public static final int title_featured_apps = 2131099768;

    public static final int action_settings = 2131099669;
    public static final int back_button_content_description = 2131099786;
    public static final int cancel_button = 2131099788;
    public static final int settings_button_content_description = 2131099811;
    public static final int setup_button = 2131099812;
    public static final int switch_viewer_action = 2131099814;
    public static final int switch_viewer_prompt = 2131099815;
    public static final int dialog_message_setup = 2131099795;
    public static final int dialog_title = 2131099796;
    public static final int flurry_api_key = 2131099803;
    public static final int no_browser_text = 2131099807;
    public static final int place_your_phone_into_cardboard = 2131099809;
    public static final int place_your_viewer_into_viewer_format = 2131099810;
    public static final int dialog_message_no_cardboard = 2131099794;
    public static final int dialog_button_got_it = 2131099791;
    public static final int dialog_button_open_help_center = 2131099792;
    public static final int dialog_message_incompatible_phone = 2131099793;
    public static final int dialog_title_incompatible_phone = 2131099797;
    public static final int dialog_vr_core_not_installed = 2131099802;
    public static final int dialog_title_vr_core_not_installed = 2131099799;
    public static final int dialog_title_vr_core_not_enabled = 2131099798;
    public static final int dialog_vr_core_not_enabled = 2131099801;
    public static final int go_to_playstore_button = 2131099804;
    public static final int go_to_vr_listeners_settings_button = 2131099805;
    public static final int dialog_title_warning = 2131099800;
    public static final int gvr_vr_mode_component = 2131099806;
  }

  public static final class style {
    public static final int AppTheme = 2131296422;
    public static final int GvrDialogTheme = 2131296391;
    public static final int NoSystemUI = 2131296479;
    public static final int UiButton = 2131296564;
    public static final int VrActivityTheme = 2131296565;
  }

  /** Styleable attribute sets. */
  public static final class styleable {
    /**
     * Attributes of ButtonBarContainerTheme, in index order.
     */
    public static final int[] ButtonBarContainerTheme = { R.attr.metaButtonBarStyle, R.attr.metaButtonBarButtonStyle };

    public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;

    public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
  }
}
