package com.zalrevio.util;

import android.graphics.Color;

/**
 * Colours from text.
 */
public class ColorUtil {

    /**
     * The colour written as "#RRGGBB" or "#AARRGGBB" (the "#" may be left out), or defaultColor
     * when the text is null or not a colour.
     */
    public static int getColor(String hex, int defaultColor) {
        if (hex == null) {
            return defaultColor;
        }
        String value = hex.trim();
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

}
