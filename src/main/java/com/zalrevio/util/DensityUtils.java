package com.zalrevio.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and dp/px conversion from the display metrics of the context given to init (the
 * system's metrics before init).
 */
public class DensityUtils {

    /**
     * Screen size in pixels, filled by init.
     */
    public static int screenWidth;
    public static int screenHeight;

    private static Context sContext;

    /**
     * Keeps the Application context and fills screenWidth and screenHeight.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        DisplayMetrics metrics = metrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dip2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    /**
     * Pixels to dp, rounded.
     */
    public static int px2dip(float px) {
        return (int) (px / metrics().density + 0.5f);
    }

    /**
     * The current screen width in pixels (it changes with rotation).
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * The current screen height in pixels (it changes with rotation).
     */
    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return sContext != null ? sContext.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

}
