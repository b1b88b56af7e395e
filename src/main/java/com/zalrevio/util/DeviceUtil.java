package com.zalrevio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device's identifier.
 */
public class DeviceUtil {

    private static final String PREFS = "mysoft";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * MD5 (32 lowercase hex digits) of the device's ANDROID_ID; where there is none, of a random
     * id made once and kept in the app's preferences. "" for a null context.
     */
    public static String getDeviceIdWithMD5(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            synchronized (DeviceUtil.class) {
                id = prefs.getString(KEY_DEVICE_UUID, null);
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_DEVICE_UUID, id).apply();
                }
            }
        }
        return MD5Util.getMD5String(id);
    }

}
