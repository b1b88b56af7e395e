package com.zalrevio.util;

import android.content.Context;

/**
 * Holds the Application context for the legacy utilities; the Application sets it at start.
 */
public class MySoftDataManager {

    private static final MySoftDataManager INSTANCE = new MySoftDataManager();

    private volatile Context context;

    private MySoftDataManager() {
    }

    public static MySoftDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the given context's Application context.
     */
    public void setContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * The Application context, or null before setContext.
     */
    public Context getContext() {
        return context;
    }

}
