package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.utils.ResFinder;

/**
 * Resource ids by name in the app's package; 0 when there is no such resource. The forms without
 * a Context use the Application context.
 */
public class ResourceUtils {

    public static int layout(Context context, String name) {
        return find(context, "layout", name);
    }

    public static int layout(String name) {
        return find(APPContext.get(), "layout", name);
    }

    public static int id(Context context, String name) {
        return find(context, "id", name);
    }

    public static int id(String name) {
        return find(APPContext.get(), "id", name);
    }

    public static int drawable(Context context, String name) {
        return find(context, "drawable", name);
    }

    public static int raw(String name) {
        return find(APPContext.get(), "raw", name);
    }

    private static int find(Context context, String type, String name) {
        if (context == null || name == null) {
            return 0;
        }
        return ResFinder.resId(context, type, name);
    }

}
