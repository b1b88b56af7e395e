package com.zalrevio.push;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int emui_color_gray_1 = 2131034243;
        public static final int emui_color_gray_10 = 2131034244;
        public static final int emui_color_gray_7 = 2131034245;

        private color() {
        }
    }

    public static final class drawable {
        public static final int jpush_btn_bg_green_playable = 2131165401;
        public static final int jpush_btn_blue_bg = 2131165402;
        public static final int jpush_btn_grey_bg = 2131165403;
        public static final int jpush_cancel_btn_bg = 2131165404;
        public static final int jpush_close = 2131165405;
        public static final int jpush_contain_bg = 2131165406;
        public static final int jpush_ic_action_cancle = 2131165407;
        public static final int jpush_ic_action_close = 2131165408;
        public static final int jpush_ic_action_close2 = 2131165409;
        public static final int jpush_ic_richpush_actionbar_back = 2131165410;
        public static final int jpush_ic_richpush_actionbar_divider = 2131165411;
        public static final int jpush_interstitial_bg = 2131165412;
        public static final int jpush_richpush_btn_selector = 2131165413;
        public static final int jpush_richpush_progressbar = 2131165414;
        public static final int push_pure_close = 2131165441;
        public static final int stat_sys_third_app_notify = 2131165479;

        private drawable() {
        }
    }

    public static final class id {

        public static final int actionbarLayoutId = 2131230783;
        public static final int banner = 2131230801;
        public static final int banner_body = 2131230802;
        public static final int banner_content = 2131230803;
        public static final int banner_content_root = 2131230804;
        public static final int banner_image = 2131230805;
        public static final int banner_image_only = 2131230806;
        public static final int banner_root = 2131230807;
        public static final int banner_text_container = 2131230808;
        public static final int banner_title = 2131230809;
        public static final int bg_view = 2131230812;
        public static final int btn_countdown = 2131230825;
        public static final int btn_one = 2131230830;
        public static final int btn_parent_view = 2131230831;
        public static final int btn_two = 2131230837;
        public static final int content_view = 2131230888;
        public static final int countdown_container = 2131230892;
        public static final int download_success_size = 2131230914;
        public static final int enable_service_text = 2131230926;
        public static final int frame = 2131230984;
        public static final int image = 2131231017;
        public static final int image_close = 2131231018;
        public static final int image_only = 2131231020;
        public static final int image_small = 2131231023;
        public static final int imgRichpushBtnBack = 2131231025;
        public static final int imgView = 2131231026;
        public static final int img_bottom_close = 2131231027;
        public static final int img_top_close = 2131231028;
        public static final int jad_action = 2131231040;
        public static final int jad_desc = 2131231041;
        public static final int jad_download_size = 2131231042;
        public static final int jad_download_status = 2131231043;
        public static final int jad_download_success = 2131231044;
        public static final int jad_download_success_status = 2131231045;
        public static final int jad_download_text = 2131231046;
        public static final int jad_icon = 2131231047;
        public static final int jad_root_view = 2131231048;
        public static final int layout_version_2 = 2131231053;
        public static final int margeview = 2131231065;
        public static final int popLayoutId = 2131231135;
        public static final int pushPrograssBar = 2131231141;
        public static final int push_big_bigtext_defaultView = 2131231142;
        public static final int push_big_bigview_defaultView = 2131231143;
        public static final int push_big_defaultView = 2131231144;
        public static final int push_big_notification = 2131231145;
        public static final int push_big_notification_content = 2131231146;
        public static final int push_big_notification_date = 2131231147;
        public static final int push_big_notification_icon = 2131231148;
        public static final int push_big_notification_icon2 = 2131231149;
        public static final int push_big_notification_title = 2131231150;
        public static final int push_big_pic_default_Content = 2131231151;
        public static final int push_big_text_notification_area = 2131231152;
        public static final int push_notification_banner_icon = 2131231153;
        public static final int push_notification_banner_img = 2131231154;
        public static final int push_notification_banner_layout = 2131231155;
        public static final int push_notification_big_icon = 2131231156;
        public static final int push_notification_content = 2131231157;
        public static final int push_notification_content_one_line = 2131231158;
        public static final int push_notification_date = 2131231159;
        public static final int push_notification_dot = 2131231160;
        public static final int push_notification_fb_content = 2131231161;
        public static final int push_notification_fb_content_no_like1 = 2131231162;
        public static final int push_notification_fb_content_no_like2 = 2131231163;
        public static final int push_notification_fb_content_no_like3 = 2131231164;
        public static final int push_notification_fb_content_no_like4 = 2131231165;
        public static final int push_notification_for_bottom_margin = 2131231166;
        public static final int push_notification_header_expand = 2131231167;
        public static final int push_notification_header_neg_fb = 2131231168;
        public static final int push_notification_layout_lefttop = 2131231169;
        public static final int push_notification_layout_time = 2131231170;
        public static final int push_notification_main_layout = 2131231171;
        public static final int push_notification_null = 2131231172;
        public static final int push_notification_small_icon = 2131231173;
        public static final int push_notification_style_1 = 2131231174;
        public static final int push_notification_style_1_banner_icon = 2131231175;
        public static final int push_notification_style_1_big_icon = 2131231176;
        public static final int push_notification_style_1_content = 2131231177;
        public static final int push_notification_style_1_date = 2131231178;
        public static final int push_notification_style_1_main_layout = 2131231179;
        public static final int push_notification_style_1_title = 2131231180;
        public static final int push_notification_style_default = 2131231181;
        public static final int push_notification_sub_title = 2131231182;
        public static final int push_notification_title = 2131231183;
        public static final int push_pure_bigview_banner = 2131231184;
        public static final int push_pure_bigview_expanded = 2131231185;
        public static final int push_pure_close = 2131231186;
        public static final int push_root_view = 2131231187;
        public static final int rlRichpushTitleBar = 2131231224;
        public static final int text_content = 2131231313;
        public static final int text_title = 2131231318;
        public static final int tvRichpushTitle = 2131231345;
        public static final int v = 2131231366;
        public static final int v21 = 2131231367;
        public static final int wvPopwin = 2131231392;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_endisable_service = 2131427358;
        public static final int hwpush_trans_activity = 2131427403;
        public static final int jpush_banner = 2131427414;
        public static final int jpush_full = 2131427415;
        public static final int jpush_inapp_banner = 2131427416;
        public static final int jpush_interstitial = 2131427417;
        public static final int jpush_popwin_layout = 2131427418;
        public static final int jpush_webview_layout = 2131427419;
        public static final int push_download_notification_layout = 2131427472;
        public static final int push_expandable_big_image_notification = 2131427473;
        public static final int push_expandable_big_text_notification = 2131427474;
        public static final int push_notification = 2131427475;
        public static final int push_notification_large = 2131427476;
        public static final int push_notification_middle = 2131427477;
        public static final int push_pure_pic_notification = 2131427478;
        public static final int push_pure_pic_notification_f6 = 2131427479;
        public static final int push_pure_pic_notification_f7 = 2131427480;
        public static final int push_pure_pic_notification_f8 = 2131427481;
        public static final int push_pure_pic_notification_f9 = 2131427482;
        public static final int push_pure_pic_notification_f9_275 = 2131427483;
        public static final int push_pure_pic_notification_f9_337 = 2131427484;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689574;
        public static final int hms_apk_not_installed_hints = 2131689634;
        public static final int hms_bindfaildlg_message = 2131689635;
        public static final int hms_bindfaildlg_title = 2131689636;
        public static final int hms_confirm = 2131689637;
        public static final int hms_is_spoof = 2131689638;
        public static final int hms_push_channel = 2131689639;
        public static final int hms_spoof_hints = 2131689640;
        public static final int jg_channel_name_p_default = 2131689655;
        public static final int jg_channel_name_p_high = 2131689656;
        public static final int jg_channel_name_p_low = 2131689657;
        public static final int jg_channel_name_p_min = 2131689658;
        public static final int push_cat_body = 2131689703;
        public static final int push_cat_head = 2131689704;
        public static final int system_default_channel = 2131689711;

        private string() {
        }
    }

    public static final class style {

        public static final int Base_Translucent = 2131755230;
        public static final int JPushTheme = 2131755252;
        public static final int MyDialogStyle = 2131755268;

        private style() {
        }
    }

    public static final class xml {

        public static final int jpush_file_paths = 2131886082;

        private xml() {
        }
    }
}
