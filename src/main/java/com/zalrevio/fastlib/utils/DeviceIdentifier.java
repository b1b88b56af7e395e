/*
 * Keeps a random uppercase UUID as the device id in a private SharedPreferences store, and creates
 * and saves one the first time it is requested.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdentifier {

    private static final String STORE_NAME = ".mysoft_store";
    private static final String DEVICE_ID = "device_id";

    /**
     * 清除设备ID
     */
    public static void clearDeviceId(Context context) {
        // Storing an empty string makes the next getDeviceId call generate and save a new id.
        saveDeviceIdToPrefs(context, "");
    }

    /**
     * 获取设备ID
     */
    public static String getDeviceId(Context context) {
        String deviceId = getDeviceIdFromPrefs(context);
        // apply writes to disk asynchronously, but the in-memory preferences return the new id to
        // later reads at once.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = generateDeviceId();
            saveDeviceIdToPrefs(context, deviceId);
        }
        return deviceId;
    }

    /**
     * 生成设备ID
     */
    public static String generateDeviceId() {
        UUID uuid = UUID.randomUUID();
        // Produces 36 characters: uppercase hex digits in five hyphen-separated groups.
        return uuid.toString().toUpperCase();
    }

    /**
     * 从本地读取设备ID
     */
    public static String getDeviceIdFromPrefs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(DEVICE_ID, "");
    }

    /**
     * 保存设备ID到本地
     */
    public static void saveDeviceIdToPrefs(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(DEVICE_ID, deviceId).apply();
    }

}
