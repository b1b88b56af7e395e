package com.zalrevio.core;

import timber.log.Timber;

/**
 * Log under a tag, through Timber (silent until a tree is planted, as MysoftMgr does on debug
 * builds).
 */
public class L {

    public static void d(String tag, String msg) {
        Timber.tag(tag).d(String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Timber.tag(tag).w(String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Timber.tag(tag).e(String.valueOf(msg));
    }

}
