package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * The app's own settings (prefs "AppPrefs").
 */
public class AppPrefs {

    private final SharedPreferences prefs = PrefsHelper.getSharePrefs("AppPrefs");

    public boolean isOpenSplash() {
        return prefs.getBoolean("openSplash", true);
    }

    public int getWebTextZoom() {
        return prefs.getInt("webTextZoom", 0);
    }

    /**
     * Average start-up time in ms, 0 when none was recorded.
     */
    public int getStartUpTime() {
        return prefs.getInt("startUpTime", 0);
    }

    public void setStartUpTime(int startUpTime) {
        prefs.edit().putInt("startUpTime", startUpTime).apply();
    }

    public String getIdentifier() {
        return prefs.getString("identifier", null);
    }

}
