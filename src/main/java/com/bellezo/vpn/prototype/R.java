package com.bellezo.vpn.prototype;

public final class R {

    private R() {
    }

    public static final class color {

        public static int backdrop = 0x7f05001d;
        public static int blue = 0x7f050022;
        public static int btn_primary_text = 0x7f050029;
        public static int card_white = 0x7f05002e;
        public static int danger = 0x7f05002f;
        public static int danger_wash = 0x7f050030;
        public static int flag_bg = 0x7f050037;
        public static int green_wash = 0x7f05003a;
        public static int hairline = 0x7f05003b;
        public static int hairline_soft = 0x7f05003c;
        public static int ink = 0x7f05003f;
        public static int ink2 = 0x7f050040;
        public static int ink3 = 0x7f050041;
        public static int ink_shadow = 0x7f050042;
        public static int ink_shadow_dark = 0x7f050043;
        public static int ink_shadow_strong = 0x7f050044;
        public static int nav_item_text = 0x7f050051;
        public static int nav_selected_bg = 0x7f050052;
        public static int note = 0x7f050053;
        public static int note_border = 0x7f050054;
        public static int note_ink = 0x7f050055;
        public static int note_lit = 0x7f050056;
        public static int note_lit_lo = 0x7f050057;
        public static int on_primary = 0x7f05005a;
        public static int orb_disc_hi = 0x7f05005b;
        public static int orb_disc_lo = 0x7f05005c;
        public static int orb_halo = 0x7f05005d;
        public static int orb_halo_live = 0x7f05005e;
        public static int orb_ring_idle = 0x7f05005f;
        public static int orb_ring_live = 0x7f050060;
        public static int orb_ring_live_glow = 0x7f050061;
        public static int orb_ring_spin = 0x7f050062;
        public static int orb_wash_error = 0x7f050063;
        public static int paper = 0x7f050064;
        public static int primary = 0x7f050065;
        public static int primary_connected = 0x7f050066;
        public static int primary_deep = 0x7f050069;
        public static int primary_wash = 0x7f050070;
        public static int progress_track = 0x7f050071;
        public static int scrim = 0x7f050074;
        public static int sheet_bg = 0x7f050079;
        public static int state_off = 0x7f05007a;
        public static int success = 0x7f05007b;
        public static int sunken = 0x7f05007c;
        public static int surface = 0x7f05007d;
        public static int switch_off = 0x7f05007e;
        public static int warning = 0x7f050087;

        private color() {
        }
    }

    public static final class dimen {

        public static int big_number_size = 0x7f060051;
        public static int body_size = 0x7f060052;
        public static int brand_mark = 0x7f060053;
        public static int caption_size = 0x7f060054;
        public static int connection_title_size = 0x7f06005c;
        public static int display_size = 0x7f06005f;
        public static int headline_size = 0x7f060060;
        public static int kicker_size = 0x7f060068;
        public static int label_size = 0x7f060069;
        public static int nav_bottom_margin = 0x7f06006a;
        public static int nav_item_height = 0x7f06006b;
        public static int orb_area = 0x7f06007b;
        public static int orb_size = 0x7f06007c;
        public static int page_margin = 0x7f06007d;
        public static int radius_button = 0x7f06007e;
        public static int radius_card = 0x7f06007f;
        public static int radius_input = 0x7f060080;
        public static int radius_mark = 0x7f060081;
        public static int radius_nav = 0x7f060082;
        public static int radius_row = 0x7f060083;
        public static int radius_sheet = 0x7f060084;
        public static int route_flag = 0x7f060085;
        public static int row_size = 0x7f060086;
        public static int sheet_handle_width = 0x7f060087;
        public static int sheet_max_offset = 0x7f060088;
        public static int space_1 = 0x7f060089;
        public static int space_2 = 0x7f06008a;
        public static int space_3 = 0x7f06008b;
        public static int space_4 = 0x7f06008c;
        public static int space_5 = 0x7f06008d;
        public static int space_6 = 0x7f06008e;
        public static int space_7 = 0x7f06008f;
        public static int sub_size = 0x7f060090;
        public static int title_size = 0x7f060091;
        public static int touch_min = 0x7f06009a;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int bg_avatar = 0x7f07004f;
        public static int bg_avatar_circle = 0x7f070050;
        public static int bg_button_primary = 0x7f070051;
        public static int bg_button_secondary = 0x7f070052;
        public static int bg_card = 0x7f070053;
        public static int bg_dot = 0x7f070054;
        public static int bg_field = 0x7f070055;
        public static int bg_flag = 0x7f070056;
        public static int bg_handle = 0x7f070057;
        public static int bg_line_choice = 0x7f070058;
        public static int bg_nav_bar = 0x7f070059;
        public static int bg_nav_indicator = 0x7f07005a;
        public static int bg_nav_item = 0x7f07005b;
        public static int bg_pill = 0x7f07005c;
        public static int bg_progress = 0x7f07005d;
        public static int bg_route = 0x7f07005e;
        public static int bg_row_line = 0x7f07005f;
        public static int bg_sheet = 0x7f070060;
        public static int bg_stat_cell = 0x7f070061;
        public static int bg_switch = 0x7f070062;
        public static int bg_switch_knob = 0x7f070063;
        public static int bg_tape = 0x7f070064;
        public static int ic_brand_mark = 0x7f07006d;
        public static int ic_chevron = 0x7f070074;
        public static int ic_nav_account = 0x7f070075;
        public static int ic_nav_home = 0x7f070076;
        public static int ic_nav_lines = 0x7f070077;
        public static int ic_nav_settings = 0x7f070078;

        private drawable() {
        }
    }

    public static final class id {

        public static int accountDevices = 0x7f080027;
        public static int accountExpiry = 0x7f080028;
        public static int accountPlan = 0x7f080029;
        public static int accountProgress = 0x7f08002a;
        public static int accountPurchase = 0x7f08002b;
        public static int accountReason = 0x7f08002c;
        public static int accountReload = 0x7f08002d;
        public static int accountState = 0x7f08002e;
        public static int accountTraffic = 0x7f08002f;
        public static int accountUsed = 0x7f080030;
        public static int accountUsedNote = 0x7f080031;
        public static int bottomNavBar = 0x7f08004c;
        public static int devClear = 0x7f080059;
        public static int devField = 0x7f08005a;
        public static int devNoEchoNote = 0x7f08005b;
        public static int devResultCard = 0x7f08005c;
        public static int devResultReason = 0x7f08005d;
        public static int devResultSummary = 0x7f08005e;
        public static int devResultTitle = 0x7f08005f;
        public static int devUseForConnect = 0x7f080060;
        public static int devValidate = 0x7f080061;
        public static int headerAvatar = 0x7f08006c;
        public static int headerBar = 0x7f08006d;
        public static int homeCaption = 0x7f080071;
        public static int homeCaptionDot = 0x7f080072;
        public static int homeDetailKernel = 0x7f080073;
        public static int homeDetailLine = 0x7f080074;
        public static int homeDetailService = 0x7f080075;
        public static int homeDevButton = 0x7f080076;
        public static int homeErrorCard = 0x7f080077;
        public static int homeExplain = 0x7f080078;
        public static int homeIpValue = 0x7f080079;
        public static int homeLastError = 0x7f08007a;
        public static int homeOrb = 0x7f08007b;
        public static int homePrimaryButton = 0x7f08007c;
        public static int homeReason = 0x7f08007d;
        public static int homeRouteCard = 0x7f08007e;
        public static int homeRouteFlag = 0x7f08007f;
        public static int homeRouteName = 0x7f080080;
        public static int homeRouteSub = 0x7f080081;
        public static int homeState = 0x7f080082;
        public static int lineSheet = 0x7f08008b;
        public static int linesList = 0x7f08008c;
        public static int linesReason = 0x7f08008d;
        public static int linesRefresh = 0x7f08008e;
        public static int linesState = 0x7f08008f;
        public static int loginEmail = 0x7f080092;
        public static int loginError = 0x7f080093;
        public static int loginForgot = 0x7f080094;
        public static int loginPassword = 0x7f080095;
        public static int loginProgress = 0x7f080096;
        public static int loginSubmit = 0x7f080097;
        public static int loginTogglePassword = 0x7f080098;
        public static int mainRoot = 0x7f080099;
        public static int navAccount = 0x7f08009d;
        public static int navAccountIcon = 0x7f08009e;
        public static int navAccountLabel = 0x7f08009f;
        public static int navHome = 0x7f0800a0;
        public static int navHomeIcon = 0x7f0800a1;
        public static int navHomeLabel = 0x7f0800a2;
        public static int navIndicator = 0x7f0800a3;
        public static int navLines = 0x7f0800a4;
        public static int navLinesIcon = 0x7f0800a5;
        public static int navLinesLabel = 0x7f0800a6;
        public static int navSettings = 0x7f0800a7;
        public static int navSettingsIcon = 0x7f0800a8;
        public static int navSettingsLabel = 0x7f0800a9;
        public static int navStrip = 0x7f0800aa;
        public static int pageAccount = 0x7f0800b3;
        public static int pageHome = 0x7f0800b4;
        public static int pageHost = 0x7f0800b5;
        public static int pageLines = 0x7f0800b6;
        public static int pageSettings = 0x7f0800b7;
        public static int rowMotion = 0x7f0800bf;
        public static int settingsBuild = 0x7f0800cf;
        public static int settingsCheckUpdate = 0x7f0800d0;
        public static int settingsKernel = 0x7f0800d1;
        public static int settingsLogout = 0x7f0800d2;
        public static int settingsLogoutReason = 0x7f0800d3;
        public static int settingsPackage = 0x7f0800d4;
        public static int settingsUpdateState = 0x7f0800d5;
        public static int sheetBackdrop = 0x7f0800d6;
        public static int sheetClose = 0x7f0800d7;
        public static int sheetHandle = 0x7f0800d8;
        public static int sheetList = 0x7f0800d9;
        public static int sheetScroll = 0x7f0800da;
        public static int sheetState = 0x7f0800db;
        public static int switchAutoReconnect = 0x7f0800e8;
        public static int switchMotion = 0x7f0800e9;
        public static int switchMotionKnob = 0x7f0800ea;
        public static int switchMotionTrack = 0x7f0800eb;
        public static int switchNotifications = 0x7f0800ec;
        public static int switchWifiOnly = 0x7f0800ed;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_dev_tools = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int page_account = 0x7f0b0028;
        public static int page_home = 0x7f0b0029;
        public static int page_lines = 0x7f0b002a;
        public static int page_settings = 0x7f0b002b;
        public static int sheet_line_picker = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {

        public static int account_devices = 0x7f0d001b;
        public static int account_devices_count = 0x7f0d001c;
        public static int account_devices_note = 0x7f0d001d;
        public static int account_devices_unknown = 0x7f0d001e;
        public static int account_error = 0x7f0d001f;
        public static int account_expiry = 0x7f0d0020;
        public static int account_greeting = 0x7f0d0021;
        public static int account_no_progress = 0x7f0d0022;
        public static int account_no_subscription = 0x7f0d0023;
        public static int account_not_loaded = 0x7f0d0024;
        public static int account_not_logged_in = 0x7f0d0025;
        public static int account_overline = 0x7f0d0026;
        public static int account_plan = 0x7f0d0027;
        public static int account_purchase = 0x7f0d0028;
        public static int account_purchase_no_browser = 0x7f0d0029;
        public static int account_purchase_note = 0x7f0d002a;
        public static int account_title = 0x7f0d002b;
        public static int account_traffic = 0x7f0d002c;
        public static int account_used_note = 0x7f0d002d;
        public static int account_used_note_unknown = 0x7f0d002e;
        public static int action_go_lines = 0x7f0d002f;
        public static int action_register_device = 0x7f0d0030;
        public static int action_retry = 0x7f0d0031;
        public static int action_sign_in = 0x7f0d0032;
        public static int app_name = 0x7f0d0034;
        public static int brand_avatar_letter = 0x7f0d0035;
        public static int brand_wordmark = 0x7f0d0036;
        public static int caption_sep = 0x7f0d003e;
        public static int common_cancel = 0x7f0d003f;
        public static int common_ok = 0x7f0d0040;
        public static int common_reason = 0x7f0d0041;
        public static int connect = 0x7f0d0042;
        public static int dev_clear = 0x7f0d0043;
        public static int dev_empty = 0x7f0d0044;
        public static int dev_fail = 0x7f0d0045;
        public static int dev_fail_no_echo = 0x7f0d0046;
        public static int dev_field_hint = 0x7f0d0047;
        public static int dev_note = 0x7f0d0048;
        public static int dev_overline = 0x7f0d0049;
        public static int dev_pass = 0x7f0d004a;
        public static int dev_summary_note = 0x7f0d004b;
        public static int dev_title = 0x7f0d004c;
        public static int dev_use_for_connect = 0x7f0d004d;
        public static int dev_validate = 0x7f0d004e;
        public static int disconnect = 0x7f0d004f;
        public static int forgot_close = 0x7f0d0050;
        public static int forgot_note = 0x7f0d0051;
        public static int forgot_prompt = 0x7f0d0052;
        public static int forgot_send = 0x7f0d0053;
        public static int forgot_title = 0x7f0d0054;
        public static int header_avatar_desc = 0x7f0d0055;
        public static int home_caption_hint_connected = 0x7f0d0056;
        public static int home_caption_hint_connecting = 0x7f0d0057;
        public static int home_caption_hint_disconnected = 0x7f0d0058;
        public static int home_caption_hint_error = 0x7f0d0059;
        public static int home_caption_hint_locked = 0x7f0d005a;
        public static int home_current_line = 0x7f0d005b;
        public static int home_dash = 0x7f0d005c;
        public static int home_detail_kernel = 0x7f0d005d;
        public static int home_detail_line = 0x7f0d005e;
        public static int home_detail_service = 0x7f0d005f;
        public static int home_dev_entry = 0x7f0d0060;
        public static int home_dev_entry_note = 0x7f0d0061;
        public static int home_engine = 0x7f0d0062;
        public static int home_engine_running = 0x7f0d0063;
        public static int home_engine_stopped = 0x7f0d0064;
        public static int home_explain_connected = 0x7f0d0065;
        public static int home_explain_connecting = 0x7f0d0066;
        public static int home_explain_disconnected = 0x7f0d0067;
        public static int home_explain_engine_mismatch = 0x7f0d0068;
        public static int home_explain_error = 0x7f0d0069;
        public static int home_explain_no_line = 0x7f0d006a;
        public static int home_explain_not_logged_in = 0x7f0d006b;
        public static int home_heading_connected = 0x7f0d006c;
        public static int home_heading_connecting = 0x7f0d006d;
        public static int home_heading_disconnected = 0x7f0d006e;
        public static int home_heading_error = 0x7f0d006f;
        public static int home_heading_no_line = 0x7f0d0070;
        public static int home_heading_not_logged_in = 0x7f0d0071;
        public static int home_ip = 0x7f0d0072;
        public static int home_ip_note = 0x7f0d0073;
        public static int home_last_error = 0x7f0d0074;
        public static int home_local_net = 0x7f0d0075;
        public static int home_no_line_selected = 0x7f0d0076;
        public static int home_overline = 0x7f0d0077;
        public static int home_ring_desc = 0x7f0d0078;
        public static int home_ring_desc_disconnect = 0x7f0d0079;
        public static int home_ring_desc_locked = 0x7f0d007a;
        public static int home_route_flag_none = 0x7f0d007b;
        public static int home_route_pick = 0x7f0d007c;
        public static int home_route_sub = 0x7f0d007d;
        public static int home_service_detail = 0x7f0d007e;
        public static int home_state_connected = 0x7f0d007f;
        public static int home_state_connecting = 0x7f0d0080;
        public static int home_state_disconnected = 0x7f0d0081;
        public static int home_state_error = 0x7f0d0082;
        public static int home_state_no_line = 0x7f0d0083;
        public static int home_state_not_logged_in = 0x7f0d0084;
        public static int home_sub_connected = 0x7f0d0085;
        public static int home_sub_connecting = 0x7f0d0086;
        public static int home_sub_disconnected = 0x7f0d0087;
        public static int home_sub_error = 0x7f0d0088;
        public static int home_sub_no_line = 0x7f0d0089;
        public static int home_sub_not_logged_in = 0x7f0d008a;
        public static int home_title = 0x7f0d008b;
        public static int line_hint = 0x7f0d008c;
        public static int line_note = 0x7f0d008d;
        public static int lines_empty = 0x7f0d008e;
        public static int lines_error = 0x7f0d008f;
        public static int lines_heading = 0x7f0d0090;
        public static int lines_loading = 0x7f0d0091;
        public static int lines_locked_note = 0x7f0d0092;
        public static int lines_not_logged_in = 0x7f0d0093;
        public static int lines_overline = 0x7f0d0094;
        public static int lines_refresh = 0x7f0d0095;
        public static int lines_select = 0x7f0d0096;
        public static int lines_selected = 0x7f0d0097;
        public static int lines_sub = 0x7f0d0098;
        public static int lines_title = 0x7f0d0099;
        public static int login_email = 0x7f0d009a;
        public static int login_err_email_required = 0x7f0d009b;
        public static int login_err_password_required = 0x7f0d009c;
        public static int login_forgot = 0x7f0d009d;
        public static int login_heading = 0x7f0d009e;
        public static int login_hide_password = 0x7f0d009f;
        public static int login_in_progress = 0x7f0d00a0;
        public static int login_overline = 0x7f0d00a1;
        public static int login_password = 0x7f0d00a2;
        public static int login_show_password = 0x7f0d00a3;
        public static int login_submit = 0x7f0d00a4;
        public static int login_subtitle = 0x7f0d00a5;
        public static int login_title = 0x7f0d00a6;
        public static int logout_confirm_cancel = 0x7f0d00a7;
        public static int logout_confirm_message = 0x7f0d00a8;
        public static int logout_confirm_ok = 0x7f0d00a9;
        public static int logout_confirm_title = 0x7f0d00aa;
        public static int nav_account = 0x7f0d00ab;
        public static int nav_home = 0x7f0d00ac;
        public static int nav_lines = 0x7f0d00ad;
        public static int nav_settings = 0x7f0d00ae;
        public static int notif_channel = 0x7f0d00af;
        public static int prototype_warning = 0x7f0d00b0;
        public static int settings_about = 0x7f0d00b2;
        public static int settings_auto_reconnect = 0x7f0d00b3;
        public static int settings_build = 0x7f0d00b4;
        public static int settings_check_update = 0x7f0d00b5;
        public static int settings_heading = 0x7f0d00b6;
        public static int settings_kernel = 0x7f0d00b7;
        public static int settings_logout = 0x7f0d00b8;
        public static int settings_logout_note = 0x7f0d00b9;
        public static int settings_motion = 0x7f0d00ba;
        public static int settings_motion_desc = 0x7f0d00bb;
        public static int settings_motion_hint = 0x7f0d00bc;
        public static int settings_not_implemented = 0x7f0d00bd;
        public static int settings_notification_locked = 0x7f0d00be;
        public static int settings_notifications = 0x7f0d00bf;
        public static int settings_overline = 0x7f0d00c0;
        public static int settings_package = 0x7f0d00c1;
        public static int settings_signed_out = 0x7f0d00c2;
        public static int settings_title = 0x7f0d00c3;
        public static int settings_update = 0x7f0d00c4;
        public static int settings_update_cancelled = 0x7f0d00c5;
        public static int settings_update_checking = 0x7f0d00c6;
        public static int settings_update_disabled = 0x7f0d00c7;
        public static int settings_update_download = 0x7f0d00c8;
        public static int settings_update_found = 0x7f0d00c9;
        public static int settings_update_handed_off = 0x7f0d00ca;
        public static int settings_update_install_failed = 0x7f0d00cb;
        public static int settings_update_later = 0x7f0d00cc;
        public static int settings_update_latest = 0x7f0d00cd;
        public static int settings_update_need_permission = 0x7f0d00ce;
        public static int settings_update_open_permission = 0x7f0d00cf;
        public static int settings_wifi_only = 0x7f0d00d0;
        public static int sheet_close = 0x7f0d00d1;
        public static int sheet_close_glyph = 0x7f0d00d2;
        public static int sheet_handle = 0x7f0d00d3;
        public static int sheet_no_route = 0x7f0d00d4;
        public static int sheet_notice = 0x7f0d00d5;
        public static int sheet_pick = 0x7f0d00d6;
        public static int sheet_picked = 0x7f0d00d7;
        public static int sheet_sub = 0x7f0d00d8;
        public static int sheet_title = 0x7f0d00d9;
        public static int state_unavailable = 0x7f0d00da;
        public static int switch_off = 0x7f0d00dc;
        public static int switch_on = 0x7f0d00dd;

        private string() {
        }
    }

    public static final class style {

        public static int Card = 0x7f0e00a1;
        public static int RowLine = 0x7f0e00ac;
        public static int Text_BigNumber = 0x7f0e00be;
        public static int Text_Body = 0x7f0e00bf;
        public static int Text_Caption = 0x7f0e00c0;
        public static int Text_ConnectionTitle = 0x7f0e00c1;
        public static int Text_Display = 0x7f0e00c2;
        public static int Text_Headline = 0x7f0e00c3;
        public static int Text_Kicker = 0x7f0e00c4;
        public static int Text_Label = 0x7f0e00c5;
        public static int Text_Mono = 0x7f0e00c6;
        public static int Text_Notice = 0x7f0e00c7;
        public static int Text_Overline = 0x7f0e00c8;
        public static int Text_Row = 0x7f0e00c9;
        public static int Text_Sub = 0x7f0e00ca;
        public static int Text_Title = 0x7f0e00cb;
        public static int Theme_BellezoPrototype = 0x7f0e011a;
        public static int Theme_BellezoPrototype_Dialog = 0x7f0e011b;

        private style() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }

}
