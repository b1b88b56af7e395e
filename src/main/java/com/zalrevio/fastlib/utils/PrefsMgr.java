package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The log settings ("fast_config", "extra_log", "capture_level_string", sizes and counts). The
 * capture level is a lowercase comma list such as "event,record,"; a type is captured only when it
 * is in the list.
 */
public class PrefsMgr {

    private static final String NAME = "fast_log";

    public static final List<String> LEVEL_LIST = Arrays.asList("crash", "anr", "event", "record");

    public enum CaptureType {
        CRASH, EVENT, RECORD
    }

    private PrefsMgr() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOpenCrashLog(Context context) {
        return isOpen(context, "crash");
    }

    public static boolean isOpenANRLog(Context context) {
        return isOpen(context, "anr");
    }

    public static boolean isOpenEventLog(Context context) {
        return isOpen(context, "event");
    }

    public static boolean isOpenRecordLog(Context context) {
        return isOpen(context, "record");
    }

    private static boolean isOpen(Context context, String level) {
        String levels = get(context).getString("capture_level_string", "");
        return Arrays.asList(levels.split(",")).contains(level);
    }
}
