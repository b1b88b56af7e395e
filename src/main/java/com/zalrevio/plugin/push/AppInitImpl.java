/*
 * Starts push support during application creation only when the "push_config" preferences hold
 * allow_init as true. A missing flag counts as false, so push stays off by default.
 */
package com.zalrevio.plugin.push;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.push.Push;

public class AppInitImpl implements AppInit {

    @Override
    public void onCreate(Application application) {
        SharedPreferences sp = PrefsHelper.getSharePrefs("push_config");
        if (sp.getBoolean("allow_init", false))
            Push.getInstance().init(application);
    }

    /**
     * Nothing needs to happen before the base context is attached.
     */
    @Override
    public void attachBaseContext(Context base) {

    }
}
