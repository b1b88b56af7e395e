package com.zalrevio.library_medio.util;

import java.util.Locale;

public class CommonUtils {

    /**
     * Playback time as "mm:ss", e.g. 75,400 ms gives "01:15".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }
}
