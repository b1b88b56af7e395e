package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.APPContext;

/**
 * Which of the four build environments this build is for. Settings that differ by environment
 * are written as four colon-separated values ("a:b:c:d"), and index() picks one of them.
 */
public class BuildEnv {

    /**
     * The integer resource "build_env" (0 to 3; values outside are clamped). 0 when the resource
     * is absent or no Application context is set yet.
     */
    public static int index() {
        Context context = APPContext.get();
        if (context == null) {
            return 0;
        }
        int id = ResFinder.resId(context, "integer", "build_env");
        if (id == 0) {
            return 0;
        }
        int value = context.getResources().getInteger(id);
        return Math.max(0, Math.min(3, value));
    }

}
