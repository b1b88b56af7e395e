package com.zalrevio.push.huawei;

public final class R {

    private R() {}

    public static final class color {

        /**
         * the color gray1
         */
        public static final int emui_color_gray_1 = 2131034243;

        /**
         * the color gray10
         */
        public static final int emui_color_gray_10 = 2131034244;

        /**
         * the color gray7.
         */
        public static final int emui_color_gray_7 = 2131034245;

        private color() { }
    }

    public static final class string {

        public static final int app_name = 2131689574;


        /**
         * the hms apk not installed hints.
         */
        public static final int hms_apk_not_installed_hints = 2131689634;

        /**
         * hms bind fail dialog message.
         */
        public static final int hms_bindfaildlg_message = 2131689635;

        /**
         * hms bind fail dialog title.
         */
        public static final int hms_bindfaildlg_title = 2131689636;

        /**
         * the hms confirm.
         */
        public static final int hms_confirm = 2131689637;

        /**
         * the hms is spoof.
         */
        public static final int hms_is_spoof = 2131689638;

        /**
         * the hms push channel.
         */
        public static final int hms_push_channel = 2131689639;

        /**
         * the hms spoof hints.
         */
        public static final int hms_spoof_hints = 2131689640;

        /**
         * The push body.
         */
        public static final int push_cat_body = 2131689703;

        /**
         * The push head.
         */
        public static final int push_cat_head = 2131689704;

        private string() { }
    }

    public static final class id {

        /**
         * the enable service text
         */
        public static final int enable_service_text = 2131230926;

        private id() { }
    }

    public static final class layout {

        /**
         * the layout of activity endisable service.
         */
        public static final int activity_endisable_service = 2131427358;

        /**
         * the layout of hwpush trans activity.
         */
        public static final int hwpush_trans_activity = 2131427403;

        private layout() { }
    }

    public static final class style {

        /**
         * the Translucent of activity.
         */
        public static final int Base_Translucent = 2131755230;

        private style() { }
    }

}
