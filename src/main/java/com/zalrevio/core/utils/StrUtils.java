package com.zalrevio.core.utils;

import android.text.TextUtils;

/**
 * String checks and messages.
 */
public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * A throwable's message, or its class name when it has none.
     */
    public static String transformThrowable(Throwable t) {
        if (t == null) {
            return "";
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

}
