package com.zalrevio.util;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    /**
     * The string itself, or "" for null.
     */
    public static String getNoneNullString(String s) {
        return s == null ? "" : s;
    }

    /**
     * True for null, blank, or the text "null" (what JSONObject.optString gives for a JSON null).
     */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
    }

    /**
     * "key=value " for log lines, so several can be joined one after another.
     */
    public static String formatKeyValue(String key, String value) {
        return key + "=" + value + " ";
    }

}
