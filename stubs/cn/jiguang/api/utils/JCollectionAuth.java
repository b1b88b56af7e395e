// Stand-in for JCore's JCollectionAuth: what the SDK may do in the background.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    /**
     * The stand-in wakes nothing either way.
     */
    public static void enableAutoWakeup(Context context, boolean enable) {
    }
}
