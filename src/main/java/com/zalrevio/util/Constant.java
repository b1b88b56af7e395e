package com.zalrevio.util;

/**
 * App-wide switches set by the page.
 */
public class Constant {

    /**
     * Whether the page asked for HTTPS; set by MAppUtil's "enableHttps" action. Off at start.
     */
    public static boolean isEnableHttps = false;

}
