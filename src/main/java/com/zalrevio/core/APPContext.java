package com.zalrevio.core;

import android.content.Context;

/**
 * The Application context, set when the app starts.
 */
public class APPContext {

    private static Context sContext;

    public static void set(Context context) {
        sContext = context;
    }

    public static Context get() {
        return sContext;
    }

}
