/*
 * Holds the display's full pixel size in a shared Point, which stays zero until init() is called
 * with an activity.
 */
package com.zalrevio.plugin.utils;

import android.app.Activity;
import android.graphics.Point;

/**
 * 屏幕的真实分辨率（含状态栏和导航栏）
 */
public class RealScreenSize {

    public static Point region = new Point();

    public static void init(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getRealSize(region);
    }
}
