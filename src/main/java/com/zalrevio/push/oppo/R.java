package com.zalrevio.push.oppo;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131689574;
        public static final int system_default_channel = 2131689711;
    }

}
