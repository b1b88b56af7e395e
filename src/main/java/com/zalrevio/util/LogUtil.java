/*
 * Writes info-level log lines. The Class overloads use the class's simple name as tag, and a null
 * message is logged as "null".
 */
package com.zalrevio.util;

import android.util.Log;

/**
 * Info log under the caller's tag.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, Throwable t) {
        Log.i(tag, "", t);
    }

    public static void i(Class<?> clazz, String msg) {
        i(clazz.getSimpleName(), msg);
    }

    public static void i(Class<?> clazz, Throwable t) {
        i(clazz.getSimpleName(), t);
    }

}
