package com.norvilia.yungo;

public final class R {
  private R() {}

  public static final class array {
    public static final int arr_resolution = 2130903040;

    private array() {}
  }

  public static final class attr {
    public static final int amount = 2130968631;

    public static final int animationDirection = 2130968636;

    public static final int dialpad_style = 2130968999;

    public static final int duration = 2130969029;

    public static final int endColor = 2130969040;

    public static final int resizing_text_min_size = 2130969627;

    public static final int startColor = 2130969731;

    private attr() {}
  }

  public static final class color {
    public static final int alert_bg = 2131099675;

    public static final int app_top_bg_color = 2131099678;

    public static final int background_dialpad = 2131099679;

    public static final int background_dialpad_pressed = 2131099680;

    public static final int black = 2131099685;

    public static final int call_action_button_color = 2131099698;

    public static final int call_history_section_color = 2131099699;

    public static final int colorAccent = 2131099704;

    public static final int colorPrimary = 2131099705;

    public static final int colorPrimaryDark = 2131099706;

    public static final int def_bg_color = 2131099718;

    public static final int dialpad_delete_icon_tint = 2131099757;

    public static final int dialpad_digits_text_color = 2131099758;

    public static final int dialpad_icon_tint = 2131099759;

    public static final int dialpad_number_bottom_text_color = 2131099760;

    public static final int dialpad_number_bottom_text_color_pressed = 2131099761;

    public static final int dialpad_number_text_color = 2131099762;

    public static final int dialpad_number_text_color_pressed = 2131099763;

    public static final int dialpad_ripple_color = 2131099764;

    public static final int dialpad_secondary_text_color = 2131099765;

    public static final int dialpad_separator_line_color = 2131099766;

    public static final int dialpad_voicemail_tint = 2131099767;

    public static final int divider_contact = 2131099772;

    public static final int gray_50 = 2131099777;

    public static final int gray_60 = 2131099778;

    public static final int main_activity_bg_color = 2131100214;

    public static final int network_average = 2131100434;

    public static final int network_bad = 2131100435;

    public static final int network_excellent = 2131100436;

    public static final int network_poor = 2131100437;

    public static final int offnet_color = 2131100441;

    public static final int onnet_color = 2131100442;

    public static final int red = 2131100451;

    public static final int selector_bottom_tab_text_color = 2131100458;

    public static final int selector_dial_key_digit_color = 2131100459;

    public static final int selector_dial_key_text_color = 2131100460;

    public static final int textColorActive = 2131100541;

    public static final int textColorInactive = 2131100542;

    public static final int text_color_gray = 2131100543;

    public static final int transparent = 2131100546;

    public static final int transparent_20 = 2131100547;

    public static final int transparent_70 = 2131100548;

    public static final int transparent_network_bg = 2131100549;

    public static final int white = 2131100565;

    public static final int white_30 = 2131100566;

    public static final int white_60 = 2131100567;

    public static final int white_70 = 2131100568;

    private color() {}
  }

  public static final class dimen {
    public static final int actionBarSize = 2131166025;

    public static final int activity_horizontal_margin = 2131166026;

    public static final int activity_vertical_margin = 2131166027;

    public static final int dialpad_bottom_space_height = 2131166091;

    public static final int dialpad_button_margin = 2131166092;

    public static final int dialpad_center_margin = 2131166093;

    public static final int dialpad_digits_height = 2131166094;

    public static final int dialpad_digits_menu_left_padding = 2131166095;

    public static final int dialpad_digits_menu_right_padding = 2131166096;

    public static final int dialpad_digits_padding = 2131166097;

    public static final int dialpad_digits_text_min_size = 2131166098;

    public static final int dialpad_digits_text_size = 2131166099;

    public static final int dialpad_horizontal_padding = 2131166100;

    public static final int dialpad_key_button_translate_y = 2131166101;

    public static final int dialpad_key_letters_size = 2131166102;

    public static final int dialpad_key_number_default_margin_bottom = 2131166103;

    public static final int dialpad_key_numbers_default_size = 2131166104;

    public static final int dialpad_key_plus_size = 2131166105;

    public static final int dialpad_key_pound_size = 2131166106;

    public static final int dialpad_key_star_size = 2131166107;

    public static final int dialpad_overflow_margin = 2131166108;

    public static final int dialpad_space_above_keys = 2131166109;

    public static final int dialpad_space_below_keys = 2131166110;

    public static final int dialpad_space_between_keys = 2131166111;

    public static final int dialpad_symbol_margin_bottom = 2131166112;

    public static final int dialpad_voicemail_icon_padding_top = 2131166113;

    public static final int dialpad_zero_key_number_default_margin_bottom = 2131166114;

    public static final int edit_text_inset_bottom_material = 2131166117;

    public static final int edit_text_inset_horizontal_material = 2131166118;

    public static final int edit_text_inset_top_material = 2131166119;

    public static final int ild_margin_height = 2131166130;

    public static final int rates_item_offset = 2131166770;

    public static final int searchBarSize = 2131166771;

    private dimen() {}
  }

  public static final class drawable {
    public static final int avatar = 2131230847;

    public static final int btn_dialpad_key = 2131230854;

    public static final int button_border = 2131230859;

    public static final int call = 2131230860;

    public static final int call_action_bg_pressed = 2131230861;

    public static final int call_incoming_outline = 2131230862;

    public static final int call_missed_outline = 2131230863;

    public static final int call_outgoing_outline = 2131230864;

    public static final int call_quality_bg = 2131230865;

    public static final int call_recent_bg = 2131230866;

    public static final int card_mastercard = 2131230867;

    public static final int card_other = 2131230868;

    public static final int card_visa = 2131230869;

    public static final int color_logo = 2131230870;

    public static final int fax = 2131230895;

    public static final int gradient_button_bg = 2131230898;

    public static final int gradient_button_opacity_bg = 2131230899;

    public static final int gradient_call_action_bg_normal = 2131230900;

    public static final int gradient_call_action_bg_pressed = 2131230901;

    public static final int gradient_call_button_bg = 2131230902;

    public static final int gradient_call_button_bg_pressed = 2131230903;

    public static final int gradient_dial_key_bg_normal = 2131230904;

    public static final int gradient_dial_key_bg_pressed = 2131230905;

    public static final int gradient_drop_button_bg = 2131230906;

    public static final int gradient_drop_button_bg_pressed = 2131230907;

    public static final int gradient_profile_overlay = 2131230908;

    public static final int gradient_top_up_button_1 = 2131230909;

    public static final int gradient_top_up_button_2 = 2131230910;

    public static final int gradient_top_up_button_3 = 2131230911;

    public static final int gradient_top_up_button_4 = 2131230912;

    public static final int gradient_yungo_free_button_bg = 2131230913;

    public static final int gradient_yungo_paid_button_bg = 2131230914;

    public static final int group = 2131230915;

    public static final int ic_add = 2131230916;

    public static final int ic_alert = 2131230917;

    public static final int ic_app_logo = 2131230918;

    public static final int ic_arrow_back = 2131230919;

    public static final int ic_arrow_white_down = 2131230921;

    public static final int ic_call = 2131230922;

    public static final int ic_call_mute = 2131230923;

    public static final int ic_call_speaker = 2131230924;

    public static final int ic_call_unmute = 2131230925;

    public static final int ic_close_circled = 2131230928;

    public static final int ic_contact_active = 2131230929;

    public static final int ic_contact_inactive = 2131230930;

    public static final int ic_dial_active = 2131230931;

    public static final int ic_dial_inactive = 2131230932;

    public static final int ic_done = 2131230933;

    public static final int ic_drop = 2131230934;

    public static final int ic_help_desk_bg = 2131230935;

    public static final int ic_info = 2131230936;

    public static final int ic_launch_screen_text = 2131230938;

    public static final int ic_launcher_background = 2131230939;

    public static final int ic_launcher_foreground = 2131230940;

    public static final int ic_notif_icon = 2131230948;

    public static final int ic_plus = 2131230949;

    public static final int ic_profile_active = 2131230950;

    public static final int ic_profile_inactive = 2131230951;

    public static final int ic_rates_active = 2131230952;

    public static final int ic_rates_inactive = 2131230953;

    public static final int ic_recent_active = 2131230954;

    public static final int ic_recent_inactive = 2131230955;

    public static final int ic_search_small = 2131230957;

    public static final int ic_signup_bg = 2131230958;

    public static final int ic_signup_confirmation_bg = 2131230959;

    public static final int ic_splash_bg = 2131230960;

    public static final int ic_top_up_button = 2131230961;

    public static final int ic_wifi = 2131230962;

    public static final int launch_screen = 2131230963;

    public static final int payments_discover = 2131231041;

    public static final int payments_master = 2131231042;

    public static final int payments_paypal = 2131231043;

    public static final int payments_visa = 2131231044;

    public static final int quantum_ic_backspace_white_24 = 2131231045;

    public static final int quantum_ic_call_white_24 = 2131231046;

    public static final int quantum_ic_close_white_24 = 2131231047;

    public static final int quantum_ic_more_vert_white_24 = 2131231048;

    public static final int quantum_ic_voicemail_white_24 = 2131231049;

    public static final int rates_see_all_circle = 2131231050;

    public static final int refresh = 2131231051;

    public static final int remove_card_item_button = 2131231052;

    public static final int selector_call_actions_bg = 2131231053;

    public static final int selector_call_button_bg = 2131231054;

    public static final int selector_contact = 2131231055;

    public static final int selector_dial = 2131231056;

    public static final int selector_dial_key_bg = 2131231057;

    public static final int selector_drop_button_bg = 2131231058;

    public static final int selector_edittext_bg = 2131231059;

    public static final int selector_edittext_bg_dark = 2131231060;

    public static final int selector_profile = 2131231061;

    public static final int selector_rates = 2131231062;

    public static final int selector_recent_calls = 2131231063;

    public static final int shape_gradient_button_overlay_white = 2131231064;

    public static final int shape_search_view_text_cursor = 2131231065;

    public static final int shape_shopping_card_count = 2131231066;

    public static final int shape_text_cursor_material = 2131231067;

    public static final int shape_text_cursor_material_dark = 2131231068;

    public static final int shape_view_bg_with_shadow = 2131231069;

    public static final int shopping_cart = 2131231070;

    public static final int speech_bubble = 2131231071;

    public static final int spinner_popup_window_bg = 2131231072;

    public static final int star_filled = 2131231073;

    public static final int star_outline = 2131231074;

    public static final int textfield_activated_mtrl_alpha = 2131231228;

    public static final int textfield_default_mtrl_alpha = 2131231229;

    public static final int textfield_default_mtrl_alphaaa = 2131231230;

    public static final int top_up_icon = 2131231233;

    public static final int user_placeholder = 2131231234;

    private drawable() {}
  }

  public static final class font {
    public static final int fonts = 2131296256;

    public static final int roboto_bold = 2131296257;

    public static final int roboto_light = 2131296258;

    public static final int roboto_medium = 2131296259;

    public static final int roboto_regular = 2131296260;

    private font() {}
  }

  public static final class id {
    public static final int accept = 2131361807;

    public static final int add_local_number = 2131361869;

    public static final int alert_constraint_layout = 2131361874;

    public static final int answer = 2131361886;

    public static final int answer_audio = 2131361887;

    public static final int app_bar = 2131361890;

    public static final int appbar = 2131361891;

    public static final int auto_recharge_description = 2131361899;

    public static final int auto_recharge_title = 2131361900;

    public static final int auto_recharge_view = 2131361901;

    public static final int auto_renew_title = 2131361902;

    public static final int auto_subscription_description = 2131361903;

    public static final int auto_subscription_title = 2131361904;

    public static final int auto_subscription_view = 2131361905;

    public static final int balance_textview = 2131361906;

    public static final int bannerContainer = 2131361908;

    public static final int best_did_countries_recycler_view = 2131361914;

    public static final int best_rate_minutes = 2131361915;

    public static final int best_rate_minutes_title = 2131361916;

    public static final int best_rate_price = 2131361917;

    public static final int best_rate_title = 2131361918;

    public static final int best_rates_recycler_view = 2131361919;

    public static final int best_rates_see_all = 2131361920;

    public static final int best_rates_title = 2131361921;

    public static final int bottom_layout = 2131361927;

    public static final int btn_confirmation_in_apps = 2131361942;

    public static final int btn_confirmation_pay_pal = 2131361943;

    public static final int btn_confirmation_quick_checkout = 2131361944;

    public static final int btn_rent_now = 2131361945;

    public static final int button_yungo_free = 2131361947;

    public static final int button_yungo_paid = 2131361948;

    public static final int call_action_keypad = 2131361958;

    public static final int call_action_keypad_text = 2131361959;

    public static final int call_action_mute = 2131361960;

    public static final int call_action_mute_text = 2131361961;

    public static final int call_action_speaker = 2131361962;

    public static final int call_action_speaker_text = 2131361963;

    public static final int call_country = 2131361964;

    public static final int call_date = 2131361965;

    public static final int call_details_button = 2131361966;

    public static final int call_direction_icon = 2131361967;

    public static final int call_duration = 2131361968;

    public static final int call_icon_layout = 2131361969;

    public static final int call_price = 2131361970;

    public static final int call_proximity_screen = 2131361971;

    public static final int call_quality_title = 2131361972;

    public static final int call_quality_value = 2131361973;

    public static final int call_receiver = 2131361974;

    public static final int call_state = 2131361975;

    public static final int call_time = 2131361976;

    public static final int call_type = 2131361977;

    public static final int callerName = 2131361978;

    public static final int caller_name = 2131361979;

    public static final int caller_phone_number = 2131361980;

    public static final int card_empty_text = 2131361984;

    public static final int changeNumber = 2131361999;

    public static final int charge_from_card = 2131362000;

    public static final int charge_from_card_value = 2131362001;

    public static final int checkout_button = 2131362005;

    public static final int city_search = 2131362009;

    public static final int code_input_group = 2131362016;

    public static final int code_input_layout = 2131362017;

    public static final int code_text_input_group_layout = 2131362018;

    public static final int complete_registration_btn = 2131362020;

    public static final int contact_details_button = 2131362029;

    public static final int contact_details_recycler_view = 2131362030;

    public static final int contact_icon_layout = 2131362031;

    public static final int contact_image = 2131362032;

    public static final int contact_image_expanded = 2131362033;

    public static final int contact_initaials = 2131362034;

    public static final int contact_initials = 2131362035;

    public static final int contact_initials_bg = 2131362036;

    public static final int contact_letter_bg = 2131362037;

    public static final int contact_nickname = 2131362038;

    public static final int contact_search = 2131362039;

    public static final int container = 2131362040;

    public static final int country_button_buy = 2131362049;

    public static final int country_code_textview = 2131362050;

    public static final int country_description = 2131362051;

    public static final int country_details = 2131362052;

    public static final int country_image = 2131362053;

    public static final int country_image_expanded = 2131362054;

    public static final int country_label = 2131362055;

    public static final int country_name = 2131362057;

    public static final int country_operators_section = 2131362058;

    public static final int country_plan_recycler_view = 2131362059;

    public static final int country_rate_list_recycler_view = 2131362061;

    public static final int country_search = 2131362062;

    public static final int country_search_item = 2131362063;

    public static final int country_search_recycler_view = 2131362064;

    public static final int country_spinner = 2131362065;

    public static final int current_plans_country = 2131362068;

    public static final int current_plans_description = 2131362069;

    public static final int current_plans_expiry = 2131362070;

    public static final int current_plans_expiry_title = 2131362071;

    public static final int current_plans_remaining = 2131362072;

    public static final int current_plans_remaining_title = 2131362073;

    public static final int current_plans_title = 2131362074;

    public static final int current_subscription_view = 2131362075;

    public static final int decline = 2131362095;

    public static final int deleteButton = 2131362098;

    public static final int dial_pad_numbers = 2131362110;

    public static final int dialog_close_button = 2131362112;

    public static final int dialog_description = 2131362113;

    public static final int dialog_destination_number = 2131362114;

    public static final int dialog_email_add = 2131362115;

    public static final int dialog_free_call_button = 2131362116;

    public static final int dialog_insufficient_funds_description = 2131362117;

    public static final int dialog_paid_call_button = 2131362118;

    public static final int dialog_subscription_plans = 2131362119;

    public static final int dialog_top_up_balance = 2131362120;

    public static final int dialpad = 2131362121;

    public static final int dialpad_back = 2131362122;

    public static final int dialpad_key_letters = 2131362123;

    public static final int dialpad_key_number = 2131362124;

    public static final int dialpad_overflow = 2131362125;

    public static final int dialpad_view = 2131362126;

    public static final int digits = 2131362127;

    public static final int digits_container = 2131362128;

    public static final int discover_plans = 2131362135;

    public static final int divider = 2131362137;

    public static final int divider2 = 2131362138;

    public static final int divider4 = 2131362139;

    public static final int dot_progress_bar = 2131362142;

    public static final int edit_layout_email = 2131362157;

    public static final int edit_layout_first_name = 2131362158;

    public static final int edit_layout_last_name = 2131362159;

    public static final int edit_layout_message = 2131362160;

    public static final int edit_layout_subject = 2131362161;

    public static final int edit_profile_done = 2131362162;

    public static final int edit_text_city = 2131362164;

    public static final int edit_text_country = 2131362165;

    public static final int edit_text_email = 2131362166;

    public static final int edit_text_first_name = 2131362167;

    public static final int edit_text_last_name = 2131362168;

    public static final int edit_text_message = 2131362169;

    public static final int edit_text_number = 2131362170;

    public static final int edit_text_subject = 2131362171;

    public static final int eight = 2131362172;

    public static final int embedded_constraint_layout = 2131362178;

    public static final int embedded_linear_layout = 2131362179;

    public static final int expanded_image = 2131362203;

    public static final int expiration_plan_history = 2131362205;

    public static final int fab_call = 2131362208;

    public static final int fair_usage = 2131362210;

    public static final int five = 2131362222;

    public static final int four = 2131362229;

    public static final int fragment_container = 2131362230;

    public static final int fragment_view_pager = 2131362232;

    public static final int frame_container = 2131362233;

    public static final int guideline2 = 2131362256;

    public static final int hang_up = 2131362257;

    public static final int hangup_call = 2131362258;

    public static final int hide_dialpad_button = 2131362260;

    public static final int history_plans_recycler_view = 2131362263;

    public static final int ild_container = 2131362279;

    public static final int ild_country = 2131362280;

    public static final int ild_rate = 2131362281;

    public static final int include = 2131362284;

    public static final int incomingTv = 2131362286;

    public static final int info_image = 2131362290;

    public static final int iv_close_confirmation_dialog = 2131362304;

    public static final int iv_close_top_up_dialog = 2131362305;

    public static final int iv_wifi = 2131362306;

    public static final int keypad_view = 2131362309;

    public static final int learn_more = 2131362314;

    public static final int left = 2131362315;

    public static final int left_view = 2131362317;

    public static final int linearLayout = 2131362323;

    public static final int ll_container = 2131362326;

    public static final int local_number_country = 2131362327;

    public static final int local_number_description = 2131362328;

    public static final int local_number_icon = 2131362329;

    public static final int local_number_list_recycler_view = 2131362330;

    public static final int local_number_refresh = 2131362331;

    public static final int local_number_rent_button = 2131362332;

    public static final int local_number_search = 2131362333;

    public static final int local_number_see_all = 2131362334;

    public static final int local_number_subtitle = 2131362335;

    public static final int local_number_title = 2131362336;

    public static final int local_numbers_auto_renewable = 2131362337;

    public static final int location_search = 2131362338;

    public static final int lorem_ipsum_text = 2131362341;

    public static final int make_yourself_local = 2131362343;

    public static final int name = 2131362409;

    public static final int navigation = 2131362413;

    public static final int navigation_contacts = 2131362420;

    public static final int navigation_dial = 2131362421;

    public static final int navigation_profile = 2131362423;

    public static final int navigation_rates = 2131362424;

    public static final int navigation_recent_calls = 2131362425;

    public static final int navigaton_graph = 2131362426;

    public static final int network_layout = 2131362427;

    public static final int nine = 2131362431;

    public static final int no_card_layout = 2131362434;

    public static final int no_contact_permission = 2131362435;

    public static final int no_local_numbers = 2131362436;

    public static final int no_owned_numbers_layout = 2131362437;

    public static final int number_country = 2131362444;

    public static final int number_digits = 2131362445;

    public static final int number_is_correct = 2131362446;

    public static final int number_monthly = 2131362447;

    public static final int number_setup = 2131362448;

    public static final int number_type = 2131362449;

    public static final int one = 2131362455;

    public static final int operator_code = 2131362470;

    public static final int operator_name = 2131362471;

    public static final int owned_auto_renew = 2131362475;

    public static final int owned_number_country = 2131362476;

    public static final int owned_number_digits = 2131362477;

    public static final int owned_number_expiration = 2131362478;

    public static final int owned_numbers_recycler_view = 2131362479;

    public static final int owned_set_as_number = 2131362480;

    public static final int payment_method_layout = 2131362490;

    public static final int phone = 2131362496;

    public static final int phoneTextView = 2131362497;

    public static final int phone_number_Input_layout = 2131362498;

    public static final int plan_buy_button = 2131362501;

    public static final int plan_icon = 2131362502;

    public static final int plan_save_money = 2131362503;

    public static final int plan_title = 2131362504;

    public static final int pound = 2131362512;

    public static final int price_plan_history = 2131362515;

    public static final int profile_balance_title = 2131362518;

    public static final int profile_balance_value = 2131362519;

    public static final int profile_current_plans_button = 2131362520;

    public static final int profile_current_plans_rv = 2131362521;

    public static final int profile_current_plans_title = 2131362522;

    public static final int profile_options_edit = 2131362523;

    public static final int profile_options_faq = 2131362524;

    public static final int profile_options_help_desk = 2131362525;

    public static final int profile_options_local_numbers = 2131362526;

    public static final int profile_options_manage_cards = 2131362527;

    public static final int profile_options_privacy = 2131362528;

    public static final int profile_options_rate_app = 2131362529;

    public static final int profile_options_terms = 2131362530;

    public static final int profile_plan_history = 2131362531;

    public static final int profile_recommended_plans_button = 2131362532;

    public static final int profile_recommended_plans_title = 2131362533;

    public static final int profile_toolbar = 2131362534;

    public static final int progress_bar = 2131362536;

    public static final int progress_bar_layout = 2131362537;

    public static final int rate_container = 2131362541;

    public static final int rates_fragment_search = 2131362542;

    public static final int rates_plan_card = 2131362543;

    public static final int rates_plan_details_buy_button = 2131362544;

    public static final int rates_plan_details_description = 2131362545;

    public static final int rates_plan_details_recycler_view = 2131362546;

    public static final int rates_plan_details_save_money = 2131362547;

    public static final int rates_plan_details_title = 2131362548;

    public static final int rates_plan_recycler_view = 2131362549;

    public static final int rates_plan_see_all = 2131362550;

    public static final int rates_plan_support_button = 2131362551;

    public static final int rates_plan_support_description = 2131362552;

    public static final int rates_plan_support_title = 2131362553;

    public static final int rates_plan_title = 2131362554;

    public static final int rates_see_all_search = 2131362555;

    public static final int recent_call_tab_layout = 2131362557;

    public static final int recent_call_view_pager = 2131362558;

    public static final int recycler_view = 2131362562;

    public static final int refresh_number_button = 2131362563;

    public static final int refresh_number_digits = 2131362564;

    public static final int region_search = 2131362565;

    public static final int register_button = 2131362566;

    public static final int relative_balance = 2131362567;

    public static final int relative_card = 2131362568;

    public static final int relative_total = 2131362569;

    public static final int rent_1_month = 2131362570;

    public static final int rent_3_months = 2131362571;

    public static final int rent_6_months = 2131362572;

    public static final int rent_charge_from_balance = 2131362573;

    public static final int rent_charge_from_balance_value = 2131362574;

    public static final int rent_number_button = 2131362575;

    public static final int rent_period = 2131362576;

    public static final int rent_period_value = 2131362577;

    public static final int rent_strings = 2131362578;

    public static final int rent_text_layout = 2131362579;

    public static final int resend_btn = 2131362581;

    public static final int right = 2131362584;

    public static final int right_view = 2131362588;

    public static final int root_section_title = 2131362590;

    public static final int rv_dialog_top_up_balance = 2131362594;

    public static final int search_fragment_container = 2131362612;

    public static final int search_icon = 2131362614;

    public static final int search_label = 2131362615;

    public static final int section_title = 2131362621;

    public static final int see_all_circle = 2131362622;

    public static final int see_all_rates = 2131362623;

    public static final int see_all_text = 2131362624;

    public static final int sessiontips = 2131362632;

    public static final int set_as_number_title = 2131362633;

    public static final int seven = 2131362634;

    public static final int shopping_card = 2131362640;

    public static final int shopping_card_count_background = 2131362641;

    public static final int shopping_card_count_number = 2131362642;

    public static final int shopping_card_country = 2131362643;

    public static final int shopping_card_details = 2131362644;

    public static final int shopping_card_icon = 2131362645;

    public static final int shopping_card_price = 2131362646;

    public static final int shopping_card_price_card = 2131362647;

    public static final int shopping_card_recycler_view = 2131362648;

    public static final int shopping_card_scroll_view = 2131362649;

    public static final int shopping_card_subtitle = 2131362650;

    public static final int shopping_card_title = 2131362651;

    public static final int shopping_cart_count = 2131362652;

    public static final int shopping_cart_toolbar = 2131362653;

    public static final int shopping_price_balance = 2131362654;

    public static final int shopping_price_card = 2131362655;

    public static final int shopping_price_description = 2131362656;

    public static final int shopping_price_total = 2131362657;

    public static final int six = 2131362663;

    public static final int sliding_tabs = 2131362667;

    public static final int star = 2131362685;

    public static final int star_1 = 2131362686;

    public static final int star_2 = 2131362687;

    public static final int star_3 = 2131362688;

    public static final int star_4 = 2131362689;

    public static final int star_5 = 2131362690;

    public static final int stripe_payment_auto_recharge = 2131362705;

    public static final int stripe_payment_card_image = 2131362706;

    public static final int stripe_payment_card_info = 2131362707;

    public static final int stripe_payment_pay_now = 2131362712;

    public static final int stripe_payment_payment_method = 2131362713;

    public static final int stripe_payment_recycler_view = 2131362714;

    public static final int stripe_payment_title = 2131362715;

    public static final int stripe_payment_toolbar = 2131362716;

    public static final int submit_rate_button = 2131362719;

    public static final int subscription_renew = 2131362720;

    public static final int termsConditions = 2131362736;

    public static final int textView2 = 2131362748;

    public static final int textView3 = 2131362749;

    public static final int textView5 = 2131362750;

    public static final int textView6 = 2131362751;

    public static final int textView7 = 2131362752;

    public static final int text_layout_city = 2131362760;

    public static final int text_layout_country = 2131362761;

    public static final int text_layout_email = 2131362762;

    public static final int text_layout_first_name = 2131362763;

    public static final int text_layout_last_name = 2131362764;

    public static final int text_layout_number = 2131362765;

    public static final int three = 2131362773;

    public static final int title_plan_history = 2131362777;

    public static final int toolbar = 2131362791;

    public static final int toolbar2 = 2131362792;

    public static final int toolbar_edit_profile = 2131362793;

    public static final int toolbar_faq = 2131362794;

    public static final int toolbar_help_desk = 2131362795;

    public static final int toolbar_layout = 2131362796;

    public static final int toolbar_local_numbers = 2131362797;

    public static final int toolbar_plan_history = 2131362798;

    public static final int toolbar_usage_terms = 2131362799;

    public static final int toolbar_web_view = 2131362800;

    public static final int top_layout = 2131362803;

    public static final int top_text_layout = 2131362804;

    public static final int top_up_action_title = 2131362805;

    public static final int top_up_arrow = 2131362806;

    public static final int top_up_balance_button = 2131362807;

    public static final int top_up_balance_card = 2131362808;

    public static final int top_up_balance_price = 2131362809;

    public static final int top_up_balance_recycler_view = 2131362810;

    public static final int top_up_balance_title = 2131362811;

    public static final int tv_alert_contact_support = 2131362821;

    public static final int tv_alert_description = 2131362822;

    public static final int tv_alert_title = 2131362823;

    public static final int tv_confirmation_title = 2131362824;

    public static final int tv_rate_info = 2131362825;

    public static final int tv_top_up_title = 2131362827;

    public static final int two = 2131362828;

    public static final int user_image = 2131362835;

    public static final int web_view = 2131362846;

    public static final int yungo_button_constraint_layout = 2131362863;

    public static final int zero = 2131362864;

    private id() {}
  }

  public static final class integer {
    public static final int dialpad_slide_in_duration = 2131427336;

    public static final int dialpad_slide_out_duration = 2131427337;

    public static final int digits_max_length = 2131427338;

    private integer() {}
  }

  public static final class layout {
    public static final int activity_call = 2131558428;

    public static final int activity_checkout = 2131558429;

    public static final int activity_contact_details = 2131558430;

    public static final int activity_country_plan = 2131558431;

    public static final int activity_edit_profile = 2131558432;

    public static final int activity_faq = 2131558433;

    public static final int activity_help_desk = 2131558434;

    public static final int activity_incoming = 2131558435;

    public static final int activity_incoming_call = 2131558436;

    public static final int activity_local_country_search = 2131558437;

    public static final int activity_local_number_see_all = 2131558438;

    public static final int activity_local_number_suggested = 2131558439;

    public static final int activity_local_numbers = 2131558440;

    public static final int activity_main = 2131558441;

    public static final int activity_pay_pal = 2131558442;

    public static final int activity_payment_confirmation = 2131558443;

    public static final int activity_plan_details = 2131558444;

    public static final int activity_plan_history = 2131558445;

    public static final int activity_rates_see_all = 2131558446;

    public static final int activity_shopping_cart = 2131558447;

    public static final int activity_signup = 2131558448;

    public static final int activity_usage_terms = 2131558449;

    public static final int activity_web_view = 2131558450;

    public static final int alert_account_suspended = 2131558451;

    public static final int alert_no_internet = 2131558452;

    public static final int card_best_rates = 2131558455;

    public static final int card_best_rates_details = 2131558456;

    public static final int card_country_search = 2131558457;

    public static final int card_current_plans = 2131558458;

    public static final int card_local_number = 2131558459;

    public static final int card_local_number_country = 2131558460;

    public static final int card_local_number_refresh = 2131558461;

    public static final int card_location_search = 2131558462;

    public static final int card_no_local_numbers = 2131558463;

    public static final int card_owned_numbers = 2131558464;

    public static final int card_plan_history = 2131558465;

    public static final int card_rates_plan = 2131558466;

    public static final int card_rates_plan_details = 2131558467;

    public static final int card_rates_plan_support = 2131558468;

    public static final int card_rates_see_all = 2131558469;

    public static final int card_section_info = 2131558470;

    public static final int card_section_title = 2131558471;

    public static final int card_shopping_item = 2131558472;

    public static final int card_top_up_balance = 2131558473;

    public static final int contact_details_history_item = 2131558474;

    public static final int contact_details_number_item = 2131558475;

    public static final int contact_details_section_item = 2131558476;

    public static final int contact_recycler_item = 2131558477;

    public static final int content_scrolling = 2131558478;

    public static final int dialog_call_type = 2131558495;

    public static final int dialog_confirmation = 2131558496;

    public static final int dialog_email = 2131558497;

    public static final int dialog_insufficient_funds = 2131558498;

    public static final int dialog_rate_app = 2131558499;

    public static final int dialog_rent_payment = 2131558500;

    public static final int dialog_top_up_balance = 2131558501;

    public static final int dialpad = 2131558502;

    public static final int dialpad_fragment = 2131558503;

    public static final int dialpad_key = 2131558504;

    public static final int dialpad_key_one = 2131558505;

    public static final int dialpad_key_pound = 2131558506;

    public static final int dialpad_key_star = 2131558507;

    public static final int dialpad_key_zero = 2131558508;

    public static final int dialpad_view = 2131558509;

    public static final int dialpad_view_unthemed = 2131558510;

    public static final int fragment_all_contacts = 2131558512;

    public static final int fragment_confirmation = 2131558513;

    public static final int fragment_contacts = 2131558514;

    public static final int fragment_country_search = 2131558515;

    public static final int fragment_profile = 2131558516;

    public static final int fragment_rates = 2131558517;

    public static final int fragment_recent_call = 2131558518;

    public static final int fragment_recent_call_all = 2131558519;

    public static final int fragment_recent_call_missed = 2131558520;

    public static final int fragment_signup = 2131558521;

    public static final int fragment_verification = 2131558522;

    public static final int fragment_yungo_contacts = 2131558523;

    public static final int item_notification_incoming_call = 2131558524;

    public static final int item_plan_details_operators = 2131558525;

    public static final int progress_bar = 2131558593;

    public static final int recent_call_recycler_item = 2131558594;

    private layout() {}
  }

  public static final class menu {
    public static final int edit_profile = 2131689472;

    public static final int navigation = 2131689473;

    public static final int profile_options = 2131689474;

    public static final int shopping_card = 2131689475;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131755008;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int navigaton_graph = 2131820544;

    private navigation() {}
  }

  public static final class raw {
    public static final int zone1970 = 2131951617;

    private raw() {}
  }

  public static final class string {
    public static final int MEDIA_AEC = 2132017153;

    public static final int MEDIA_AGC = 2132017154;

    public static final int MEDIA_AMR = 2132017155;

    public static final int MEDIA_AMRWB = 2132017156;

    public static final int MEDIA_ANS = 2132017157;

    public static final int MEDIA_CNG = 2132017158;

    public static final int MEDIA_DTMF = 2132017159;

    public static final int MEDIA_G722 = 2132017160;

    public static final int MEDIA_G7221 = 2132017161;

    public static final int MEDIA_G729 = 2132017162;

    public static final int MEDIA_GSM = 2132017163;

    public static final int MEDIA_H264 = 2132017164;

    public static final int MEDIA_ILBC = 2132017165;

    public static final int MEDIA_ISACSWB = 2132017166;

    public static final int MEDIA_ISACWB = 2132017167;

    public static final int MEDIA_OPUS = 2132017168;

    public static final int MEDIA_PCMA = 2132017169;

    public static final int MEDIA_PCMU = 2132017170;

    public static final int MEDIA_SPEEX = 2132017171;

    public static final int MEDIA_SPEEXWB = 2132017172;

    public static final int MEDIA_VAD = 2132017173;

    public static final int MEDIA_VP8 = 2132017174;

    public static final int MEDIA_VP9 = 2132017175;

    public static final int account_not_charged = 2132017210;

    public static final int account_suspended = 2132017211;

    public static final int add = 2132017212;

    public static final int add_subscriptions_to_continue = 2132017214;

    public static final int added_to_account = 2132017216;

    public static final int all_contacts = 2132017261;

    public static final int all_countries = 2132017262;

    public static final int all_plans = 2132017263;

    public static final int all_rates = 2132017264;

    public static final int app_key = 2132017267;

    public static final int app_name = 2132017268;

    public static final int at_least_5_to_call = 2132017270;

    public static final int auto_recharge_description = 2132017271;

    public static final int auto_recharge_title = 2132017272;

    public static final int auto_renew = 2132017273;

    public static final int auto_subscription_description = 2132017274;

    public static final int auto_subscription_title = 2132017275;

    public static final int available_countries = 2132017276;

    public static final int best_rates_for_you = 2132017277;

    public static final int busy = 2132017284;

    public static final int button_allow = 2132017285;

    public static final int button_deny = 2132017286;

    public static final int buy = 2132017287;

    public static final int by_registering_to_yungo = 2132017288;

    public static final int call = 2132017289;

    public static final int call_ended = 2132017290;

    public static final int call_history = 2132017291;

    public static final int call_without_subscription = 2132017292;

    public static final int calling = 2132017293;

    public static final int calling_plans = 2132017294;

    public static final int cancel = 2132017295;

    public static final int card_ending = 2132017296;

    public static final int cart_not_checked_out = 2132017298;

    public static final int cart_total = 2132017299;

    public static final int change_number = 2132017300;

    public static final int charge_from_balance = 2132017304;

    public static final int charge_from_card = 2132017305;

    public static final int charge_from_cart = 2132017306;

    public static final int check_connection_and_fix = 2132017307;

    public static final int check_number_try_again = 2132017308;

    public static final int checkout = 2132017309;

    public static final int choose_app = 2132017310;

    public static final int choose_call_lang = 2132017311;

    public static final int choose_your_country = 2132017312;

    public static final int city = 2132017313;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 2132017318;

    public static final int complete_registration = 2132017337;

    public static final int confirmation = 2132017338;

    public static final int confirming_phone_number = 2132017339;

    public static final int confirming_phone_number_description = 2132017340;

    public static final int connected = 2132017341;

    public static final int contact_deleted = 2132017342;

    public static final int contact_helpdesk = 2132017343;

    public static final int contact_now = 2132017344;

    public static final int contact_permission_description = 2132017345;

    public static final int contact_support = 2132017346;

    public static final int contact_support_in = 2132017347;

    public static final int contacts_in_country = 2132017348;

    public static final int country = 2132017350;

    public static final int country_afghanistan_code = 2132017351;

    public static final int country_afghanistan_name = 2132017352;

    public static final int country_afghanistan_number = 2132017353;

    public static final int country_aland_islands_code = 2132017354;

    public static final int country_aland_islands_name = 2132017355;

    public static final int country_aland_islands_number = 2132017356;

    public static final int country_albania_code = 2132017357;

    public static final int country_albania_name = 2132017358;

    public static final int country_albania_number = 2132017359;

    public static final int country_algeria_code = 2132017360;

    public static final int country_algeria_name = 2132017361;

    public static final int country_algeria_number = 2132017362;

    public static final int country_american_samoa_code = 2132017363;

    public static final int country_american_samoa_name = 2132017364;

    public static final int country_american_samoa_number = 2132017365;

    public static final int country_andorra_code = 2132017366;

    public static final int country_andorra_name = 2132017367;

    public static final int country_andorra_number = 2132017368;

    public static final int country_angola_code = 2132017369;

    public static final int country_angola_name = 2132017370;

    public static final int country_angola_number = 2132017371;

    public static final int country_anguilla_code = 2132017372;

    public static final int country_anguilla_name = 2132017373;

    public static final int country_anguilla_number = 2132017374;

    public static final int country_antarctica_code = 2132017375;

    public static final int country_antarctica_name = 2132017376;

    public static final int country_antarctica_number = 2132017377;

    public static final int country_antigua_and_barbuda_code = 2132017378;

    public static final int country_antigua_and_barbuda_name = 2132017379;

    public static final int country_antigua_and_barbuda_number = 2132017380;

    public static final int country_argentina_code = 2132017381;

    public static final int country_argentina_name = 2132017382;

    public static final int country_argentina_number = 2132017383;

    public static final int country_armenia_code = 2132017384;

    public static final int country_armenia_name = 2132017385;

    public static final int country_armenia_number = 2132017386;

    public static final int country_aruba_code = 2132017387;

    public static final int country_aruba_name = 2132017388;

    public static final int country_aruba_number = 2132017389;

    public static final int country_australia_code = 2132017390;

    public static final int country_australia_name = 2132017391;

    public static final int country_australia_number = 2132017392;

    public static final int country_austria_code = 2132017393;

    public static final int country_austria_name = 2132017394;

    public static final int country_austria_number = 2132017395;

    public static final int country_azerbaijan_code = 2132017396;

    public static final int country_azerbaijan_name = 2132017397;

    public static final int country_azerbaijan_number = 2132017398;

    public static final int country_bahamas_code = 2132017399;

    public static final int country_bahamas_name = 2132017400;

    public static final int country_bahamas_number = 2132017401;

    public static final int country_bahrain_code = 2132017402;

    public static final int country_bahrain_name = 2132017403;

    public static final int country_bahrain_number = 2132017404;

    public static final int country_bangladesh_code = 2132017405;

    public static final int country_bangladesh_name = 2132017406;

    public static final int country_bangladesh_number = 2132017407;

    public static final int country_barbados_code = 2132017408;

    public static final int country_barbados_name = 2132017409;

    public static final int country_barbados_number = 2132017410;

    public static final int country_belarus_code = 2132017411;

    public static final int country_belarus_name = 2132017412;

    public static final int country_belarus_number = 2132017413;

    public static final int country_belgium_code = 2132017414;

    public static final int country_belgium_name = 2132017415;

    public static final int country_belgium_number = 2132017416;

    public static final int country_belize_code = 2132017417;

    public static final int country_belize_name = 2132017418;

    public static final int country_belize_number = 2132017419;

    public static final int country_benin_code = 2132017420;

    public static final int country_benin_name = 2132017421;

    public static final int country_benin_number = 2132017422;

    public static final int country_bermuda_code = 2132017423;

    public static final int country_bermuda_name = 2132017424;

    public static final int country_bermuda_number = 2132017425;

    public static final int country_bhutan_code = 2132017426;

    public static final int country_bhutan_name = 2132017427;

    public static final int country_bhutan_number = 2132017428;

    public static final int country_bolivia_code = 2132017429;

    public static final int country_bolivia_name = 2132017430;

    public static final int country_bolivia_number = 2132017431;

    public static final int country_bosnia_and_herzegovina_code = 2132017432;

    public static final int country_bosnia_and_herzegovina_name = 2132017433;

    public static final int country_bosnia_and_herzegovina_number = 2132017434;

    public static final int country_botswana_code = 2132017435;

    public static final int country_botswana_name = 2132017436;

    public static final int country_botswana_number = 2132017437;

    public static final int country_brazil_code = 2132017438;

    public static final int country_brazil_name = 2132017439;

    public static final int country_brazil_number = 2132017440;

    public static final int country_british_indian_ocean_territory_code = 2132017441;

    public static final int country_british_indian_ocean_territory_name = 2132017442;

    public static final int country_british_indian_ocean_territory_number = 2132017443;

    public static final int country_british_virgin_islands_code = 2132017444;

    public static final int country_british_virgin_islands_name = 2132017445;

    public static final int country_british_virgin_islands_number = 2132017446;

    public static final int country_brunei_darussalam_code = 2132017447;

    public static final int country_brunei_darussalam_name = 2132017448;

    public static final int country_brunei_darussalam_number = 2132017449;

    public static final int country_bulgaria_code = 2132017450;

    public static final int country_bulgaria_name = 2132017451;

    public static final int country_bulgaria_number = 2132017452;

    public static final int country_burkina_faso_code = 2132017453;

    public static final int country_burkina_faso_name = 2132017454;

    public static final int country_burkina_faso_number = 2132017455;

    public static final int country_burundi_code = 2132017456;

    public static final int country_burundi_name = 2132017457;

    public static final int country_burundi_number = 2132017458;

    public static final int country_cambodia_code = 2132017459;

    public static final int country_cambodia_name = 2132017460;

    public static final int country_cambodia_number = 2132017461;

    public static final int country_cameroon_code = 2132017462;

    public static final int country_cameroon_name = 2132017463;

    public static final int country_cameroon_number = 2132017464;

    public static final int country_canada_code = 2132017465;

    public static final int country_canada_name = 2132017466;

    public static final int country_canada_number = 2132017467;

    public static final int country_cape_verde_code = 2132017468;

    public static final int country_cape_verde_name = 2132017469;

    public static final int country_cape_verde_number = 2132017470;

    public static final int country_cayman_islands_code = 2132017471;

    public static final int country_cayman_islands_name = 2132017472;

    public static final int country_cayman_islands_number = 2132017473;

    public static final int country_central_african_republic_code = 2132017474;

    public static final int country_central_african_republic_name = 2132017475;

    public static final int country_central_african_republic_number = 2132017476;

    public static final int country_chad_code = 2132017477;

    public static final int country_chad_name = 2132017478;

    public static final int country_chad_number = 2132017479;

    public static final int country_chile_code = 2132017480;

    public static final int country_chile_name = 2132017481;

    public static final int country_chile_number = 2132017482;

    public static final int country_china_code = 2132017483;

    public static final int country_china_name = 2132017484;

    public static final int country_china_number = 2132017485;

    public static final int country_christmas_island_code = 2132017486;

    public static final int country_christmas_island_name = 2132017487;

    public static final int country_christmas_island_number = 2132017488;

    public static final int country_cocos_keeling_islands_code = 2132017489;

    public static final int country_cocos_keeling_islands_name = 2132017490;

    public static final int country_cocos_keeling_islands_number = 2132017491;

    public static final int country_colombia_code = 2132017492;

    public static final int country_colombia_name = 2132017493;

    public static final int country_colombia_number = 2132017494;

    public static final int country_comoros_code = 2132017495;

    public static final int country_comoros_name = 2132017496;

    public static final int country_comoros_number = 2132017497;

    public static final int country_congo_code = 2132017498;

    public static final int country_congo_name = 2132017499;

    public static final int country_congo_number = 2132017500;

    public static final int country_cook_islands_code = 2132017501;

    public static final int country_cook_islands_name = 2132017502;

    public static final int country_cook_islands_number = 2132017503;

    public static final int country_costa_rica_code = 2132017504;

    public static final int country_costa_rica_name = 2132017505;

    public static final int country_costa_rica_number = 2132017506;

    public static final int country_cote_d_ivoire_code = 2132017507;

    public static final int country_cote_d_ivoire_name = 2132017508;

    public static final int country_cote_d_ivoire_number = 2132017509;

    public static final int country_croatia_code = 2132017510;

    public static final int country_croatia_name = 2132017511;

    public static final int country_croatia_number = 2132017512;

    public static final int country_cuba_code = 2132017513;

    public static final int country_cuba_name = 2132017514;

    public static final int country_cuba_number = 2132017515;

    public static final int country_cyprus_code = 2132017516;

    public static final int country_cyprus_name = 2132017517;

    public static final int country_cyprus_number = 2132017518;

    public static final int country_czech_republic_code = 2132017519;

    public static final int country_czech_republic_name = 2132017520;

    public static final int country_czech_republic_number = 2132017521;

    public static final int country_denmark_code = 2132017522;

    public static final int country_denmark_name = 2132017523;

    public static final int country_denmark_number = 2132017524;

    public static final int country_description = 2132017525;

    public static final int country_details = 2132017526;

    public static final int country_djibouti_code = 2132017527;

    public static final int country_djibouti_name = 2132017528;

    public static final int country_djibouti_number = 2132017529;

    public static final int country_dominica_code = 2132017530;

    public static final int country_dominica_name = 2132017531;

    public static final int country_dominica_number = 2132017532;

    public static final int country_dominican_republic_code = 2132017533;

    public static final int country_dominican_republic_name = 2132017534;

    public static final int country_dominican_republic_number = 2132017535;

    public static final int country_ecuador_code = 2132017536;

    public static final int country_ecuador_name = 2132017537;

    public static final int country_ecuador_number = 2132017538;

    public static final int country_egypt_code = 2132017539;

    public static final int country_egypt_name = 2132017540;

    public static final int country_egypt_number = 2132017541;

    public static final int country_el_salvador_code = 2132017542;

    public static final int country_el_salvador_name = 2132017543;

    public static final int country_el_salvador_number = 2132017544;

    public static final int country_equatorial_guinea_code = 2132017545;

    public static final int country_equatorial_guinea_name = 2132017546;

    public static final int country_equatorial_guinea_number = 2132017547;

    public static final int country_eritrea_code = 2132017548;

    public static final int country_eritrea_name = 2132017549;

    public static final int country_eritrea_number = 2132017550;

    public static final int country_estonia_code = 2132017551;

    public static final int country_estonia_name = 2132017552;

    public static final int country_estonia_number = 2132017553;

    public static final int country_ethiopia_code = 2132017554;

    public static final int country_ethiopia_name = 2132017555;

    public static final int country_ethiopia_number = 2132017556;

    public static final int country_falkland_islands_malvinas_code = 2132017557;

    public static final int country_falkland_islands_malvinas_name = 2132017558;

    public static final int country_falkland_islands_malvinas_number = 2132017559;

    public static final int country_faroe_islands_code = 2132017560;

    public static final int country_faroe_islands_name = 2132017561;

    public static final int country_faroe_islands_number = 2132017562;

    public static final int country_fiji_code = 2132017563;

    public static final int country_fiji_name = 2132017564;

    public static final int country_fiji_number = 2132017565;

    public static final int country_finland_code = 2132017566;

    public static final int country_finland_name = 2132017567;

    public static final int country_finland_number = 2132017568;

    public static final int country_france_code = 2132017569;

    public static final int country_france_name = 2132017570;

    public static final int country_france_number = 2132017571;

    public static final int country_french_guyana_code = 2132017572;

    public static final int country_french_guyana_name = 2132017573;

    public static final int country_french_guyana_number = 2132017574;

    public static final int country_french_polynesia_code = 2132017575;

    public static final int country_french_polynesia_name = 2132017576;

    public static final int country_french_polynesia_number = 2132017577;

    public static final int country_gabon_code = 2132017578;

    public static final int country_gabon_name = 2132017579;

    public static final int country_gabon_number = 2132017580;

    public static final int country_gambia_code = 2132017581;

    public static final int country_gambia_name = 2132017582;

    public static final int country_gambia_number = 2132017583;

    public static final int country_georgia_code = 2132017584;

    public static final int country_georgia_name = 2132017585;

    public static final int country_georgia_number = 2132017586;

    public static final int country_germany_code = 2132017587;

    public static final int country_germany_name = 2132017588;

    public static final int country_germany_number = 2132017589;

    public static final int country_ghana_code = 2132017590;

    public static final int country_ghana_name = 2132017591;

    public static final int country_ghana_number = 2132017592;

    public static final int country_gibraltar_code = 2132017593;

    public static final int country_gibraltar_name = 2132017594;

    public static final int country_gibraltar_number = 2132017595;

    public static final int country_greece_code = 2132017596;

    public static final int country_greece_name = 2132017597;

    public static final int country_greece_number = 2132017598;

    public static final int country_greenland_code = 2132017599;

    public static final int country_greenland_name = 2132017600;

    public static final int country_greenland_number = 2132017601;

    public static final int country_grenada_code = 2132017602;

    public static final int country_grenada_name = 2132017603;

    public static final int country_grenada_number = 2132017604;

    public static final int country_guadeloupe_code = 2132017605;

    public static final int country_guadeloupe_name = 2132017606;

    public static final int country_guadeloupe_number = 2132017607;

    public static final int country_guam_code = 2132017608;

    public static final int country_guam_name = 2132017609;

    public static final int country_guam_number = 2132017610;

    public static final int country_guatemala_code = 2132017611;

    public static final int country_guatemala_name = 2132017612;

    public static final int country_guatemala_number = 2132017613;

    public static final int country_guernsey_code = 2132017614;

    public static final int country_guernsey_name = 2132017615;

    public static final int country_guernsey_number = 2132017616;

    public static final int country_guinea_bissau_code = 2132017617;

    public static final int country_guinea_bissau_name = 2132017618;

    public static final int country_guinea_bissau_number = 2132017619;

    public static final int country_guinea_code = 2132017620;

    public static final int country_guinea_name = 2132017621;

    public static final int country_guinea_number = 2132017622;

    public static final int country_guyana_code = 2132017623;

    public static final int country_guyana_name = 2132017624;

    public static final int country_guyana_number = 2132017625;

    public static final int country_haiti_code = 2132017626;

    public static final int country_haiti_name = 2132017627;

    public static final int country_haiti_number = 2132017628;

    public static final int country_holy_see_vatican_city_state_code = 2132017629;

    public static final int country_holy_see_vatican_city_state_name = 2132017630;

    public static final int country_holy_see_vatican_city_state_number = 2132017631;

    public static final int country_honduras_code = 2132017632;

    public static final int country_honduras_name = 2132017633;

    public static final int country_honduras_number = 2132017634;

    public static final int country_hong_kong_code = 2132017635;

    public static final int country_hong_kong_name = 2132017636;

    public static final int country_hong_kong_number = 2132017637;

    public static final int country_hungary_code = 2132017638;

    public static final int country_hungary_name = 2132017639;

    public static final int country_hungary_number = 2132017640;

    public static final int country_iceland_code = 2132017641;

    public static final int country_iceland_name = 2132017642;

    public static final int country_iceland_number = 2132017643;

    public static final int country_india_code = 2132017644;

    public static final int country_india_name = 2132017645;

    public static final int country_india_number = 2132017646;

    public static final int country_indonesia_code = 2132017647;

    public static final int country_indonesia_name = 2132017648;

    public static final int country_indonesia_number = 2132017649;

    public static final int country_iran_code = 2132017650;

    public static final int country_iran_name = 2132017651;

    public static final int country_iran_number = 2132017652;

    public static final int country_iraq_code = 2132017653;

    public static final int country_iraq_name = 2132017654;

    public static final int country_iraq_number = 2132017655;

    public static final int country_ireland_code = 2132017656;

    public static final int country_ireland_name = 2132017657;

    public static final int country_ireland_number = 2132017658;

    public static final int country_isle_of_man_code = 2132017659;

    public static final int country_isle_of_man_name = 2132017660;

    public static final int country_isle_of_man_number = 2132017661;

    public static final int country_israel_code = 2132017662;

    public static final int country_israel_name = 2132017663;

    public static final int country_israel_number = 2132017664;

    public static final int country_italy_code = 2132017665;

    public static final int country_italy_name = 2132017666;

    public static final int country_italy_number = 2132017667;

    public static final int country_jamaica_code = 2132017668;

    public static final int country_jamaica_name = 2132017669;

    public static final int country_jamaica_number = 2132017670;

    public static final int country_japan_code = 2132017671;

    public static final int country_japan_name = 2132017672;

    public static final int country_japan_number = 2132017673;

    public static final int country_jersey_code = 2132017674;

    public static final int country_jersey_name = 2132017675;

    public static final int country_jersey_number = 2132017676;

    public static final int country_jordan_code = 2132017677;

    public static final int country_jordan_name = 2132017678;

    public static final int country_jordan_number = 2132017679;

    public static final int country_kazakhstan_code = 2132017680;

    public static final int country_kazakhstan_name = 2132017681;

    public static final int country_kazakhstan_number = 2132017682;

    public static final int country_kenya_code = 2132017683;

    public static final int country_kenya_name = 2132017684;

    public static final int country_kenya_number = 2132017685;

    public static final int country_kiribati_code = 2132017686;

    public static final int country_kiribati_name = 2132017687;

    public static final int country_kiribati_number = 2132017688;

    public static final int country_kosovo_code = 2132017689;

    public static final int country_kosovo_name = 2132017690;

    public static final int country_kosovo_number = 2132017691;

    public static final int country_kuwait_code = 2132017692;

    public static final int country_kuwait_name = 2132017693;

    public static final int country_kuwait_number = 2132017694;

    public static final int country_kyrgyzstan_code = 2132017695;

    public static final int country_kyrgyzstan_name = 2132017696;

    public static final int country_kyrgyzstan_number = 2132017697;

    public static final int country_lao_peoples_democratic_republic_code = 2132017698;

    public static final int country_lao_peoples_democratic_republic_name = 2132017699;

    public static final int country_lao_peoples_democratic_republic_number = 2132017700;

    public static final int country_latvia_code = 2132017701;

    public static final int country_latvia_name = 2132017702;

    public static final int country_latvia_number = 2132017703;

    public static final int country_lebanon_code = 2132017704;

    public static final int country_lebanon_name = 2132017705;

    public static final int country_lebanon_number = 2132017706;

    public static final int country_lesotho_code = 2132017707;

    public static final int country_lesotho_name = 2132017708;

    public static final int country_lesotho_number = 2132017709;

    public static final int country_liberia_code = 2132017710;

    public static final int country_liberia_name = 2132017711;

    public static final int country_liberia_number = 2132017712;

    public static final int country_libya_code = 2132017713;

    public static final int country_libya_name = 2132017714;

    public static final int country_libya_number = 2132017715;

    public static final int country_liechtenstein_code = 2132017716;

    public static final int country_liechtenstein_name = 2132017717;

    public static final int country_liechtenstein_number = 2132017718;

    public static final int country_lithuania_code = 2132017719;

    public static final int country_lithuania_name = 2132017720;

    public static final int country_lithuania_number = 2132017721;

    public static final int country_luxembourg_code = 2132017722;

    public static final int country_luxembourg_name = 2132017723;

    public static final int country_luxembourg_number = 2132017724;

    public static final int country_macao_code = 2132017725;

    public static final int country_macao_name = 2132017726;

    public static final int country_macao_number = 2132017727;

    public static final int country_macedonia_code = 2132017728;

    public static final int country_macedonia_name = 2132017729;

    public static final int country_macedonia_number = 2132017730;

    public static final int country_madagascar_code = 2132017731;

    public static final int country_madagascar_name = 2132017732;

    public static final int country_madagascar_number = 2132017733;

    public static final int country_malawi_code = 2132017734;

    public static final int country_malawi_name = 2132017735;

    public static final int country_malawi_number = 2132017736;

    public static final int country_malaysia_code = 2132017737;

    public static final int country_malaysia_name = 2132017738;

    public static final int country_malaysia_number = 2132017739;

    public static final int country_maldives_code = 2132017740;

    public static final int country_maldives_name = 2132017741;

    public static final int country_maldives_number = 2132017742;

    public static final int country_mali_code = 2132017743;

    public static final int country_mali_name = 2132017744;

    public static final int country_mali_number = 2132017745;

    public static final int country_malta_code = 2132017746;

    public static final int country_malta_name = 2132017747;

    public static final int country_malta_number = 2132017748;

    public static final int country_marshall_islands_code = 2132017749;

    public static final int country_marshall_islands_name = 2132017750;

    public static final int country_marshall_islands_number = 2132017751;

    public static final int country_martinique_code = 2132017752;

    public static final int country_martinique_name = 2132017753;

    public static final int country_martinique_number = 2132017754;

    public static final int country_mauritania_code = 2132017755;

    public static final int country_mauritania_name = 2132017756;

    public static final int country_mauritania_number = 2132017757;

    public static final int country_mauritius_code = 2132017758;

    public static final int country_mauritius_name = 2132017759;

    public static final int country_mauritius_number = 2132017760;

    public static final int country_mayotte_code = 2132017761;

    public static final int country_mayotte_name = 2132017762;

    public static final int country_mayotte_number = 2132017763;

    public static final int country_mexico_code = 2132017764;

    public static final int country_mexico_name = 2132017765;

    public static final int country_mexico_number = 2132017766;

    public static final int country_micronesia_code = 2132017767;

    public static final int country_micronesia_name = 2132017768;

    public static final int country_micronesia_number = 2132017769;

    public static final int country_moldova_code = 2132017770;

    public static final int country_moldova_name = 2132017771;

    public static final int country_moldova_number = 2132017772;

    public static final int country_monaco_code = 2132017773;

    public static final int country_monaco_name = 2132017774;

    public static final int country_monaco_number = 2132017775;

    public static final int country_mongolia_code = 2132017776;

    public static final int country_mongolia_name = 2132017777;

    public static final int country_mongolia_number = 2132017778;

    public static final int country_montenegro_code = 2132017779;

    public static final int country_montenegro_name = 2132017780;

    public static final int country_montenegro_number = 2132017781;

    public static final int country_montserrat_code = 2132017782;

    public static final int country_montserrat_name = 2132017783;

    public static final int country_montserrat_number = 2132017784;

    public static final int country_morocco_code = 2132017785;

    public static final int country_morocco_name = 2132017786;

    public static final int country_morocco_number = 2132017787;

    public static final int country_mozambique_code = 2132017788;

    public static final int country_mozambique_name = 2132017789;

    public static final int country_mozambique_number = 2132017790;

    public static final int country_myanmar_code = 2132017791;

    public static final int country_myanmar_name = 2132017792;

    public static final int country_myanmar_number = 2132017793;

    public static final int country_namibia_code = 2132017794;

    public static final int country_namibia_name = 2132017795;

    public static final int country_namibia_number = 2132017796;

    public static final int country_nauru_code = 2132017797;

    public static final int country_nauru_name = 2132017798;

    public static final int country_nauru_number = 2132017799;

    public static final int country_nepal_code = 2132017800;

    public static final int country_nepal_name = 2132017801;

    public static final int country_nepal_number = 2132017802;

    public static final int country_netherlands_code = 2132017803;

    public static final int country_netherlands_name = 2132017804;

    public static final int country_netherlands_number = 2132017805;

    public static final int country_new_caledonia_code = 2132017806;

    public static final int country_new_caledonia_name = 2132017807;

    public static final int country_new_caledonia_number = 2132017808;

    public static final int country_new_zealand_code = 2132017809;

    public static final int country_new_zealand_name = 2132017810;

    public static final int country_new_zealand_number = 2132017811;

    public static final int country_nicaragua_code = 2132017812;

    public static final int country_nicaragua_name = 2132017813;

    public static final int country_nicaragua_number = 2132017814;

    public static final int country_niger_code = 2132017815;

    public static final int country_niger_name = 2132017816;

    public static final int country_niger_number = 2132017817;

    public static final int country_nigeria_code = 2132017818;

    public static final int country_nigeria_name = 2132017819;

    public static final int country_nigeria_number = 2132017820;

    public static final int country_niue_code = 2132017821;

    public static final int country_niue_name = 2132017822;

    public static final int country_niue_number = 2132017823;

    public static final int country_norfolk_island_code = 2132017824;

    public static final int country_norfolk_island_name = 2132017825;

    public static final int country_norfolk_island_number = 2132017826;

    public static final int country_north_korea_code = 2132017827;

    public static final int country_north_korea_name = 2132017828;

    public static final int country_north_korea_number = 2132017829;

    public static final int country_northern_mariana_islands_code = 2132017830;

    public static final int country_northern_mariana_islands_name = 2132017831;

    public static final int country_northern_mariana_islands_number = 2132017832;

    public static final int country_norway_code = 2132017833;

    public static final int country_norway_name = 2132017834;

    public static final int country_norway_number = 2132017835;

    public static final int country_oman_code = 2132017836;

    public static final int country_oman_name = 2132017837;

    public static final int country_oman_number = 2132017838;

    public static final int country_pakistan_code = 2132017839;

    public static final int country_pakistan_name = 2132017840;

    public static final int country_pakistan_number = 2132017841;

    public static final int country_palau_code = 2132017842;

    public static final int country_palau_name = 2132017843;

    public static final int country_palau_number = 2132017844;

    public static final int country_palestian_territory_code = 2132017845;

    public static final int country_palestian_territory_name = 2132017846;

    public static final int country_palestian_territory_number = 2132017847;

    public static final int country_panama_code = 2132017848;

    public static final int country_panama_name = 2132017849;

    public static final int country_panama_number = 2132017850;

    public static final int country_papua_new_guinea_code = 2132017851;

    public static final int country_papua_new_guinea_name = 2132017852;

    public static final int country_papua_new_guinea_number = 2132017853;

    public static final int country_paraguay_code = 2132017854;

    public static final int country_paraguay_name = 2132017855;

    public static final int country_paraguay_number = 2132017856;

    public static final int country_peru_code = 2132017857;

    public static final int country_peru_name = 2132017858;

    public static final int country_peru_number = 2132017859;

    public static final int country_philippines_code = 2132017860;

    public static final int country_philippines_name = 2132017861;

    public static final int country_philippines_number = 2132017862;

    public static final int country_pitcairn_code = 2132017863;

    public static final int country_pitcairn_name = 2132017864;

    public static final int country_pitcairn_number = 2132017865;

    public static final int country_poland_code = 2132017866;

    public static final int country_poland_name = 2132017867;

    public static final int country_poland_number = 2132017868;

    public static final int country_portugal_code = 2132017869;

    public static final int country_portugal_name = 2132017870;

    public static final int country_portugal_number = 2132017871;

    public static final int country_puerto_rico_code = 2132017872;

    public static final int country_puerto_rico_name = 2132017873;

    public static final int country_puerto_rico_number = 2132017874;

    public static final int country_qatar_code = 2132017875;

    public static final int country_qatar_name = 2132017876;

    public static final int country_qatar_number = 2132017877;

    public static final int country_reunion_code = 2132017878;

    public static final int country_reunion_name = 2132017879;

    public static final int country_reunion_number = 2132017880;

    public static final int country_romania_code = 2132017881;

    public static final int country_romania_name = 2132017882;

    public static final int country_romania_number = 2132017883;

    public static final int country_russian_federation_code = 2132017884;

    public static final int country_russian_federation_name = 2132017885;

    public static final int country_russian_federation_number = 2132017886;

    public static final int country_rwanda_code = 2132017887;

    public static final int country_rwanda_name = 2132017888;

    public static final int country_rwanda_number = 2132017889;

    public static final int country_saint_barthelemy_code = 2132017890;

    public static final int country_saint_barthelemy_name = 2132017891;

    public static final int country_saint_barthelemy_number = 2132017892;

    public static final int country_saint_helena_code = 2132017893;

    public static final int country_saint_helena_name = 2132017894;

    public static final int country_saint_helena_number = 2132017895;

    public static final int country_saint_kitts_and_nevis_code = 2132017896;

    public static final int country_saint_kitts_and_nevis_name = 2132017897;

    public static final int country_saint_kitts_and_nevis_number = 2132017898;

    public static final int country_saint_lucia_code = 2132017899;

    public static final int country_saint_lucia_name = 2132017900;

    public static final int country_saint_lucia_number = 2132017901;

    public static final int country_saint_martin_code = 2132017902;

    public static final int country_saint_martin_name = 2132017903;

    public static final int country_saint_martin_number = 2132017904;

    public static final int country_saint_pierre_and_miquelon_code = 2132017905;

    public static final int country_saint_pierre_and_miquelon_name = 2132017906;

    public static final int country_saint_pierre_and_miquelon_number = 2132017907;

    public static final int country_saint_vincent_the_grenadines_code = 2132017908;

    public static final int country_saint_vincent_the_grenadines_name = 2132017909;

    public static final int country_saint_vincent_the_grenadines_number = 2132017910;

    public static final int country_samoa_code = 2132017911;

    public static final int country_samoa_name = 2132017912;

    public static final int country_samoa_number = 2132017913;

    public static final int country_san_marino_code = 2132017914;

    public static final int country_san_marino_name = 2132017915;

    public static final int country_san_marino_number = 2132017916;

    public static final int country_sao_tome_and_principe_code = 2132017917;

    public static final int country_sao_tome_and_principe_name = 2132017918;

    public static final int country_sao_tome_and_principe_number = 2132017919;

    public static final int country_saudi_arabia_code = 2132017920;

    public static final int country_saudi_arabia_name = 2132017921;

    public static final int country_saudi_arabia_number = 2132017922;

    public static final int country_senegal_code = 2132017923;

    public static final int country_senegal_name = 2132017924;

    public static final int country_senegal_number = 2132017925;

    public static final int country_serbia_code = 2132017926;

    public static final int country_serbia_name = 2132017927;

    public static final int country_serbia_number = 2132017928;

    public static final int country_seychelles_code = 2132017929;

    public static final int country_seychelles_name = 2132017930;

    public static final int country_seychelles_number = 2132017931;

    public static final int country_sierra_leone_code = 2132017932;

    public static final int country_sierra_leone_name = 2132017933;

    public static final int country_sierra_leone_number = 2132017934;

    public static final int country_singapore_code = 2132017935;

    public static final int country_singapore_name = 2132017936;

    public static final int country_singapore_number = 2132017937;

    public static final int country_sint_maarten_code = 2132017938;

    public static final int country_sint_maarten_name = 2132017939;

    public static final int country_sint_maarten_number = 2132017940;

    public static final int country_slovakia_code = 2132017941;

    public static final int country_slovakia_name = 2132017942;

    public static final int country_slovakia_number = 2132017943;

    public static final int country_slovenia_code = 2132017944;

    public static final int country_slovenia_name = 2132017945;

    public static final int country_slovenia_number = 2132017946;

    public static final int country_solomon_islands_code = 2132017947;

    public static final int country_solomon_islands_name = 2132017948;

    public static final int country_solomon_islands_number = 2132017949;

    public static final int country_somalia_code = 2132017950;

    public static final int country_somalia_name = 2132017951;

    public static final int country_somalia_number = 2132017952;

    public static final int country_south_africa_code = 2132017953;

    public static final int country_south_africa_name = 2132017954;

    public static final int country_south_africa_number = 2132017955;

    public static final int country_south_georgia_code = 2132017956;

    public static final int country_south_georgia_name = 2132017957;

    public static final int country_south_georgia_number = 2132017958;

    public static final int country_south_korea_code = 2132017959;

    public static final int country_south_korea_name = 2132017960;

    public static final int country_south_korea_number = 2132017961;

    public static final int country_south_sudan_code = 2132017962;

    public static final int country_south_sudan_name = 2132017963;

    public static final int country_south_sudan_number = 2132017964;

    public static final int country_spain_code = 2132017965;

    public static final int country_spain_name = 2132017966;

    public static final int country_spain_number = 2132017967;

    public static final int country_sri_lanka_code = 2132017968;

    public static final int country_sri_lanka_name = 2132017969;

    public static final int country_sri_lanka_number = 2132017970;

    public static final int country_sudan_code = 2132017971;

    public static final int country_sudan_name = 2132017972;

    public static final int country_sudan_number = 2132017973;

    public static final int country_suriname_code = 2132017974;

    public static final int country_suriname_name = 2132017975;

    public static final int country_suriname_number = 2132017976;

    public static final int country_swaziland_code = 2132017977;

    public static final int country_swaziland_name = 2132017978;

    public static final int country_swaziland_number = 2132017979;

    public static final int country_sweden_code = 2132017980;

    public static final int country_sweden_name = 2132017981;

    public static final int country_sweden_number = 2132017982;

    public static final int country_switzerland_code = 2132017983;

    public static final int country_switzerland_name = 2132017984;

    public static final int country_switzerland_number = 2132017985;

    public static final int country_syrian_arab_republic_code = 2132017986;

    public static final int country_syrian_arab_republic_name = 2132017987;

    public static final int country_syrian_arab_republic_number = 2132017988;

    public static final int country_taiwan_code = 2132017989;

    public static final int country_taiwan_name = 2132017990;

    public static final int country_taiwan_number = 2132017991;

    public static final int country_tajikistan_code = 2132017992;

    public static final int country_tajikistan_name = 2132017993;

    public static final int country_tajikistan_number = 2132017994;

    public static final int country_tanzania_code = 2132017995;

    public static final int country_tanzania_name = 2132017996;

    public static final int country_tanzania_number = 2132017997;

    public static final int country_thailand_code = 2132017998;

    public static final int country_thailand_name = 2132017999;

    public static final int country_thailand_number = 2132018000;

    public static final int country_the_democratic_republic_of_congo_code = 2132018001;

    public static final int country_the_democratic_republic_of_congo_name = 2132018002;

    public static final int country_the_democratic_republic_of_congo_number = 2132018003;

    public static final int country_timor_leste_code = 2132018004;

    public static final int country_timor_leste_name = 2132018005;

    public static final int country_timor_leste_number = 2132018006;

    public static final int country_togo_code = 2132018007;

    public static final int country_togo_name = 2132018008;

    public static final int country_togo_number = 2132018009;

    public static final int country_tokelau_code = 2132018010;

    public static final int country_tokelau_name = 2132018011;

    public static final int country_tokelau_number = 2132018012;

    public static final int country_tonga_code = 2132018013;

    public static final int country_tonga_name = 2132018014;

    public static final int country_tonga_number = 2132018015;

    public static final int country_trinidad_tobago_code = 2132018016;

    public static final int country_trinidad_tobago_name = 2132018017;

    public static final int country_trinidad_tobago_number = 2132018018;

    public static final int country_tunisia_code = 2132018019;

    public static final int country_tunisia_name = 2132018020;

    public static final int country_tunisia_number = 2132018021;

    public static final int country_turkey_code = 2132018022;

    public static final int country_turkey_name = 2132018023;

    public static final int country_turkey_number = 2132018024;

    public static final int country_turkmenistan_code = 2132018025;

    public static final int country_turkmenistan_name = 2132018026;

    public static final int country_turkmenistan_number = 2132018027;

    public static final int country_turks_and_caicos_islands_code = 2132018028;

    public static final int country_turks_and_caicos_islands_name = 2132018029;

    public static final int country_turks_and_caicos_islands_number = 2132018030;

    public static final int country_tuvalu_code = 2132018031;

    public static final int country_tuvalu_name = 2132018032;

    public static final int country_tuvalu_number = 2132018033;

    public static final int country_uganda_code = 2132018034;

    public static final int country_uganda_name = 2132018035;

    public static final int country_uganda_number = 2132018036;

    public static final int country_ukraine_code = 2132018037;

    public static final int country_ukraine_name = 2132018038;

    public static final int country_ukraine_number = 2132018039;

    public static final int country_united_arab_emirates_code = 2132018040;

    public static final int country_united_arab_emirates_name = 2132018041;

    public static final int country_united_arab_emirates_number = 2132018042;

    public static final int country_united_kingdom_code = 2132018043;

    public static final int country_united_kingdom_name = 2132018044;

    public static final int country_united_kingdom_number = 2132018045;

    public static final int country_united_states_code = 2132018046;

    public static final int country_united_states_name = 2132018047;

    public static final int country_united_states_number = 2132018048;

    public static final int country_uruguay_code = 2132018049;

    public static final int country_uruguay_name = 2132018050;

    public static final int country_uruguay_number = 2132018051;

    public static final int country_us_virgin_islands_code = 2132018052;

    public static final int country_us_virgin_islands_name = 2132018053;

    public static final int country_us_virgin_islands_number = 2132018054;

    public static final int country_uzbekistan_code = 2132018055;

    public static final int country_uzbekistan_name = 2132018056;

    public static final int country_uzbekistan_number = 2132018057;

    public static final int country_vanuatu_code = 2132018058;

    public static final int country_vanuatu_name = 2132018059;

    public static final int country_vanuatu_number = 2132018060;

    public static final int country_venezuela_code = 2132018061;

    public static final int country_venezuela_name = 2132018062;

    public static final int country_venezuela_number = 2132018063;

    public static final int country_viet_nam_code = 2132018064;

    public static final int country_viet_nam_name = 2132018065;

    public static final int country_viet_nam_number = 2132018066;

    public static final int country_wallis_and_futuna_code = 2132018067;

    public static final int country_wallis_and_futuna_name = 2132018068;

    public static final int country_wallis_and_futuna_number = 2132018069;

    public static final int country_yemen_code = 2132018070;

    public static final int country_yemen_name = 2132018071;

    public static final int country_yemen_number = 2132018072;

    public static final int country_zambia_code = 2132018073;

    public static final int country_zambia_name = 2132018074;

    public static final int country_zambia_number = 2132018075;

    public static final int country_zimbabwe_code = 2132018076;

    public static final int country_zimbabwe_name = 2132018077;

    public static final int country_zimbabwe_number = 2132018078;

    public static final int coverage_operators = 2132018079;

    public static final int credit_card = 2132018080;

    public static final int current_plans = 2132018081;

    public static final int current_subscription_description = 2132018082;

    public static final int current_subscription_title = 2132018083;

    public static final int declined = 2132018088;

    public static final int default_web_client_id = 2132018091;

    public static final int description_delete_button = 2132018093;

    public static final int description_dialpad_back = 2132018094;

    public static final int description_dialpad_overflow = 2132018095;

    public static final int description_image_button_plus = 2132018096;

    public static final int description_voicemail_button = 2132018097;

    public static final int dialpad_0_letters = 2132018098;

    public static final int dialpad_1_letters = 2132018099;

    public static final int dialpad_2_letters = 2132018100;

    public static final int dialpad_3_letters = 2132018101;

    public static final int dialpad_4_letters = 2132018102;

    public static final int dialpad_5_letters = 2132018103;

    public static final int dialpad_6_letters = 2132018104;

    public static final int dialpad_7_letters = 2132018105;

    public static final int dialpad_8_letters = 2132018106;

    public static final int dialpad_9_letters = 2132018107;

    public static final int dialpad_pound_letters = 2132018108;

    public static final int dialpad_pound_number = 2132018109;

    public static final int dialpad_star_letters = 2132018110;

    public static final int dialpad_star_number = 2132018111;

    public static final int did_auto_renew_disable = 2132018112;

    public static final int did_rent_intention = 2132018113;

    public static final int did_rent_payment = 2132018114;

    public static final int did_see_all = 2132018115;

    public static final int discover_plans = 2132018116;

    public static final int dollar = 2132018117;

    public static final int done = 2132018118;

    public static final int edit_profile = 2132018120;

    public static final int email = 2132018121;

    public static final int email_not_valid = 2132018122;

    public static final int enter_phone_number = 2132018124;

    public static final int error = 2132018125;

    public static final int error_type_valid_number = 2132018128;

    public static final int exceeded_devices_email = 2132018129;

    public static final int exceeded_devices_error = 2132018130;

    public static final int exceeded_registration_limit = 2132018131;

    public static final int expired = 2132018132;

    public static final int expiry_date = 2132018133;

    public static final int facebook_app_id = 2132018139;

    public static final int fair_usage = 2132018140;

    public static final int faq = 2132018144;

    public static final int faq_url = 2132018145;

    public static final int field_is_required = 2132018147;

    public static final int filter_by_city = 2132018148;

    public static final int filter_by_country = 2132018149;

    public static final int filter_by_region = 2132018150;

    public static final int find_area = 2132018151;

    public static final int find_city = 2132018152;

    public static final int find_country = 2132018153;

    public static final int find_region = 2132018154;

    public static final int find_your_country = 2132018155;

    public static final int firebase_database_url = 2132018156;

    public static final int first_name = 2132018157;

    public static final int for_1_month = 2132018158;

    public static final int for_3_month = 2132018159;

    public static final int for_6_month = 2132018160;

    public static final int free_call = 2132018161;

    public static final int free_call_to = 2132018162;

    public static final int free_incoming_calls = 2132018163;

    public static final int free_incoming_calls_to_yungo = 2132018164;

    public static final int gcm_defaultSenderId = 2132018165;

    public static final int give_it_five_stars = 2132018166;

    public static final int google_ad_key = 2132018167;

    public static final int google_api_key = 2132018168;

    public static final int google_app_id = 2132018169;

    public static final int google_crash_reporting_api_key = 2132018170;

    public static final int google_storage_bucket = 2132018171;

    public static final int hide = 2132018172;

    public static final int history = 2132018174;

    public static final int hr = 2132018175;

    public static final int if_error_contact_support = 2132018177;

    public static final int if_interested_contact_support = 2132018178;

    public static final int in_app_purchase = 2132018179;

    public static final int input_email = 2132018182;

    public static final int insufficient_funds = 2132018183;

    public static final int internet_problem = 2132018184;

    public static final int keypad = 2132018192;

    public static final int last_name = 2132018193;

    public static final int learn_more = 2132018194;

    public static final int loading = 2132018195;

    public static final int local_number = 2132018196;

    public static final int local_number_in = 2132018197;

    public static final int local_number_url = 2132018198;

    public static final int local_numbers = 2132018199;

    public static final int local_numbers_auto_renewable = 2132018200;

    public static final int make_yourself_local = 2132018217;

    public static final int manage_cards = 2132018218;

    public static final int microphone_permission_message = 2132018241;

    public static final int microphone_permission_open_settings = 2132018242;

    public static final int microphone_permission_title = 2132018243;

    public static final int min = 2132018244;

    public static final int minute_for = 2132018245;

    public static final int minutes_for_10 = 2132018246;

    public static final int mobile_phone_number = 2132018247;

    public static final int month = 2132018248;

    public static final int monthly = 2132018249;

    public static final int months = 2132018250;

    public static final int mute = 2132018313;

    public static final int my_balance = 2132018314;

    public static final int network_quality = 2132018316;

    public static final int no_answer = 2132018317;

    public static final int no_contact_permission = 2132018318;

    public static final int no_contact_permission_granted = 2132018319;

    public static final int no_current_plans = 2132018320;

    public static final int no_internet_call = 2132018321;

    public static final int no_numbers_available = 2132018322;

    public static final int no_subscription_available = 2132018324;

    public static final int not_found = 2132018325;

    public static final int number_is_correct = 2132018327;

    public static final int number_rent_expire_on = 2132018328;

    public static final int offnet = 2132018330;

    public static final int ok = 2132018331;

    public static final int once_disabled_cannot_rent = 2132018333;

    public static final int onnet = 2132018334;

    public static final int param_country = 2132018335;

    public static final int param_user_id = 2132018336;

    public static final int pay_now = 2132018342;

    public static final int pay_pal = 2132018343;

    public static final int payment_approved = 2132018344;

    public static final int payment_failure = 2132018345;

    public static final int payment_method = 2132018346;

    public static final int payment_method_top_up = 2132018348;

    public static final int payment_success = 2132018349;

    public static final int payment_successful = 2132018350;

    public static final int per_minute = 2132018351;

    public static final int permission_contacts_denied = 2132018352;

    public static final int permission_contacts_neverask = 2132018353;

    public static final int permission_contacts_rationale = 2132018354;

    public static final int permission_phone_state_denied = 2132018355;

    public static final int permission_phone_state_neverask = 2132018356;

    public static final int permission_phone_state_rationale = 2132018357;

    public static final int phone_number_other_country = 2132018358;

    public static final int plan_history = 2132018359;

    public static final int plans = 2132018360;

    public static final int plans_for_you = 2132018361;

    public static final int please_contact_support = 2132018362;

    public static final int please_wait = 2132018363;

    public static final int price = 2132018364;

    public static final int privacy = 2132018366;

    public static final int project_id = 2132018367;

    public static final int provide_email_for_receipt = 2132018368;

    public static final int quality_average = 2132018369;

    public static final int quality_bad = 2132018370;

    public static final int quality_excellent = 2132018371;

    public static final int quality_poor = 2132018372;

    public static final int quick_checkout = 2132018373;

    public static final int rate = 2132018376;

    public static final int rate_our_app = 2132018377;

    public static final int rate_our_app_simple = 2132018378;

    public static final int rates = 2132018379;

    public static final int re_send_code_text = 2132018380;

    public static final int recent_all = 2132018381;

    public static final int recent_calls = 2132018382;

    public static final int recent_missed = 2132018383;

    public static final int recent_searches = 2132018384;

    public static final int recommended_plans = 2132018385;

    public static final int registration_issue = 2132018386;

    public static final int remaining = 2132018387;

    public static final int rent = 2132018390;

    public static final int rent_1_month = 2132018391;

    public static final int rent_3_month = 2132018392;

    public static final int rent_6_month = 2132018393;

    public static final int rent_a_local_number = 2132018394;

    public static final int rent_a_number = 2132018395;

    public static final int rent_at = 2132018396;

    public static final int rent_charge_from_balance = 2132018397;

    public static final int rent_for_1_month = 2132018398;

    public static final int rent_for_6_months = 2132018399;

    public static final int rent_now = 2132018400;

    public static final int rent_period = 2132018401;

    public static final int rent_starting_from = 2132018402;

    public static final int rent_strings = 2132018403;

    public static final int rent_will_expire_on = 2132018404;

    public static final int resend_key = 2132018405;

    public static final int ringing = 2132018406;

    public static final int save = 2132018407;

    public static final int save_with_special_plans = 2132018408;

    public static final int search_a_number = 2132018409;

    public static final int search_for_a_country_to_see_applicable_rates = 2132018410;

    public static final int search_for_areas = 2132018411;

    public static final int search_in_your_city = 2132018412;

    public static final int search_your_contacts = 2132018414;

    public static final int sec = 2132018418;

    public static final int see_all = 2132018419;

    public static final int see_all_uppercase = 2132018420;

    public static final int select_type_you_wish = 2132018421;

    public static final int server_error = 2132018423;

    public static final int service_running = 2132018424;

    public static final int set_as_number = 2132018425;

    public static final int setup = 2132018426;

    public static final int setup_0 = 2132018427;

    public static final int shopping_cart = 2132018428;

    public static final int shopping_cart_empty = 2132018429;

    public static final int shopping_price_description = 2132018430;

    public static final int sign_up_register = 2132018433;

    public static final int something_went_wrong = 2132018434;

    public static final int speaker = 2132018435;

    public static final int splash_text = 2132018436;

    public static final int str_avpath = 2132018438;

    public static final int str_avpathkey = 2132018439;

    public static final int str_avpathtitle = 2132018440;

    public static final int str_bitrate = 2132018441;

    public static final int str_forward = 2132018442;

    public static final int str_fwbusykey = 2132018443;

    public static final int str_fwbusytitle = 2132018444;

    public static final int str_fwopenkey = 2132018445;

    public static final int str_fwopentitle = 2132018446;

    public static final int str_fwtokey = 2132018447;

    public static final int str_fwtotitle = 2132018448;

    public static final int str_prack = 2132018449;

    public static final int str_pracktitle = 2132018450;

    public static final int str_resolution = 2132018451;

    public static final int str_resolution_default = 2132018452;

    public static final int str_resolution_title = 2132018453;

    public static final int string_audiofeature = 2132018454;

    public static final int string_video = 2132018455;

    public static final int submit = 2132018844;

    public static final int subscription_plans = 2132018845;

    public static final int terms_of_service = 2132018849;

    public static final int title_contacts = 2132018852;

    public static final int title_dial = 2132018853;

    public static final int title_profile = 2132018855;

    public static final int title_rates = 2132018856;

    public static final int title_recent_calls = 2132018857;

    public static final int top_up = 2132018859;

    public static final int top_up_balance = 2132018860;

    public static final int top_up_now = 2132018861;

    public static final int top_up_your_balance = 2132018862;

    public static final int total = 2132018863;

    public static final int transaction_summary = 2132018864;

    public static final int usage_terms = 2132018865;

    public static final int usage_terms_url = 2132018866;

    public static final int verification_code = 2132018867;

    public static final int verification_description = 2132018868;

    public static final int view_recommended_plans = 2132018869;

    public static final int vs_pay_as_you_go = 2132018870;

    public static final int welcome_to_yungo = 2132018872;

    public static final int worldwide_minutes = 2132018873;

    public static final int wrong_verification_code = 2132018874;

    public static final int yesterday = 2132018875;

    public static final int you_are_subscribed_to = 2132018876;

    public static final int you_have = 2132018877;

    public static final int you_need_at_least_message = 2132018878;

    public static final int your_account_suspended = 2132018879;

    public static final int your_balance = 2132018880;

    public static final int your_message = 2132018881;

    public static final int your_subject = 2132018882;

    public static final int yungo_contacts = 2132018883;

    public static final int yungo_free_call = 2132018884;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 2132082700;

    public static final int AppTheme_AppBarOverlay = 2132082701;

    public static final int AppTheme_Launcher = 2132082702;

    public static final int AppTheme_PopupOverlay = 2132082703;

    public static final int AppTheme_ProgressBar = 2132082704;

    public static final int BottomMenuTextAppearance = 2132082985;

    public static final int Button = 2132082986;

    public static final int Button_Gradient = 2132082987;

    public static final int Button_GradientBorder = 2132082988;

    public static final int Button_GradientOpacity = 2132082989;

    public static final int Button_PaidCallGradient = 2132082990;

    public static final int Button_White = 2132082991;

    public static final int Button_YungoCallGradient = 2132082992;

    public static final int DialpadBottomKeyNumberStyle = 2132082997;

    public static final int DialpadHorizontalSpaceStyle = 2132082998;

    public static final int DialpadHorizontalSpaceStyleCorner = 2132082999;

    public static final int DialpadKeyButtonStyle = 2132083000;

    public static final int DialpadKeyInternalLayoutStyle = 2132083001;

    public static final int DialpadKeyLettersStyle = 2132083002;

    public static final int DialpadKeyNumberStyle = 2132083003;

    public static final int DialpadKeyPoundStyle = 2132083004;

    public static final int DialpadKeyStarStyle = 2132083005;

    public static final int DialpadVerticalSpaceStyle = 2132083006;

    public static final int EditTextStyle = 2132083007;

    public static final int EditTextStyleDark = 2132083009;

    public static final int EditTextStyleDark_Default = 2132083010;

    public static final int EditTextStyle_Default = 2132083008;

    public static final int MyDialogTheme = 2132083033;

    public static final int NoActionBarTheme = 2132083034;

    public static final int SearchViewTheme = 2132083066;

    public static final int Spinner = 2132083129;

    public static final int StripeDefaultTheme = 2132083167;

    public static final int Text14 = 2132083178;

    public static final int Text14_Opacity = 2132083179;

    public static final int Text14_White = 2132083180;

    public static final int Text14_White_Bold = 2132083181;

    public static final int Text17 = 2132083182;

    public static final int Text17_Opacity = 2132083183;

    public static final int Text17_White = 2132083184;

    public static final int Text24 = 2132083185;

    public static final int Text24_White = 2132083186;

    public static final int Text24_White_Bold = 2132083187;

    public static final int Text34 = 2132083188;

    public static final int Text34_Bold = 2132083189;

    public static final int Text34_White = 2132083190;

    public static final int TextInputLayout = 2132083316;

    public static final int TextInputLayoutTheme = 2132083320;

    public static final int TextInputLayoutThemeDark = 2132083321;

    public static final int TextInputLayout_Hint = 2132083317;

    public static final int TextInputLayout_Hint_Color_Black_60 = 2132083318;

    public static final int TextInputLayout_Hint_Color_White_60 = 2132083319;

    public static final int TextView_Header = 2132083322;

    private style() {}
  }

  public static final class styleable {
    public static final int DotLoadingView_amount = 0;

    public static final int DotLoadingView_animationDirection = 1;

    public static final int DotLoadingView_duration = 2;

    public static final int DotLoadingView_endColor = 3;

    public static final int DotLoadingView_startColor = 4;

    public static final int ResizingText_resizing_text_min_size = 0;

    public static final int[] DotLoadingView = new int[] {
      2130968631, 2130968636, 2130969029, 2130969040, 2130969731
    };

    public static final int[] ResizingText = new int[] {
      2130969627
    };

    private styleable() {}
  }
}
