package com.zalrevio.push.common;

public final class R {

    private R() {
    }

    public final static class string {

        public static final int app_name = 2131689574;


        private string() {
        }
    }

}
