/*
 * Looks up the app's own resources by type and name at run time through getIdentifier, with typed
 * helpers for the common kinds.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Finds the app's resources by type and name.
 */
public class ResFinder {

    public static int resId(Context context, String type, String name) {
        // Returns 0 when no resource of that type and name exists in this package; the helpers
        // below turn 0 into false or null.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean bool(Context context, String name) {
        int id = resId(context, "bool", name);
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static String string(Context context, String name) {
        int id = resId(context, "string", name);
        return id == 0 ? null : context.getString(id);
    }

    public static int mipmapId(Context context, String name) {
        return resId(context, "mipmap", name);
    }

    public static int layoutId(Context context, String name) {
        return resId(context, "layout", name);
    }

    public static int viewId(Context context, String name) {
        return resId(context, "id", name);
    }

    public static View findViewById(Activity activity, String name) {
        return activity.findViewById(viewId(activity, name));
    }

    public static int generateViewId() {
        // Gives an id that does not clash with the ids aapt generates at build time, for views
        // built in code.
        return View.generateViewId();
    }

}
