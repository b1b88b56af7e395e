/*
 * Opens private SharedPreferences files by name and creates typed prefs objects by reflection.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

/**
 * SharedPreferences by name, and typed prefs classes built on them.
 */
public class PrefsHelper {

    public static <T> T getPrefs(Class<T> clazz) {
        try {
            // Needs a public no-argument constructor; any failure is rethrown as
            // IllegalArgumentException carrying the class name.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    public static SharedPreferences getSharePrefs(String name) {
        return APPContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
