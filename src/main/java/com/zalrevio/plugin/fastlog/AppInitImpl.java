/*
 * Startup hook that turns on crash capture through CrashCaptor unless a class named
 * SdkAssistantPlugin can be loaded; attachBaseContext does nothing.
 */
package com.zalrevio.plugin.fastlog;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.fastlib.crash.CrashCaptor;

import timber.log.Timber;

public class AppInitImpl implements AppInit {
    @Override
    public void onCreate(Application application) {
        if (!isSdkEnv()) {
            CrashCaptor.init(application);
        }
    }

    private boolean isSdkEnv() {
        // Loading the class by name is the only test; ClassNotFoundException is caught, logged and
        // reported as false.
        try {
            Class.forName("com.zalrevio.plugin.SdkAssistantPlugin");
            return true;
        } catch (Exception e) {
            Timber.d("not install SdkAssistantPlugin");
            return false;
        }
    }

    @Override
    public void attachBaseContext(Context context) {

    }
}
