// Stand-in for Heytap (OPPO) push's HeytapPushManager: registration answered from the app key and
// secret, through the callback as the push service answers.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {

    private static String registerID;

    /**
     * The push service is on the group's own devices: OPPO, OnePlus and realme.
     */
    public static boolean isSupportPush(Context context) {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oneplus".equalsIgnoreCase(Build.MANUFACTURER)
                || "realme".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void init(Context context, boolean needLog) {
    }

    /**
     * Answers later on the main thread: code 0 with an id derived from the package, key and
     * secret, or code -1 when one is missing.
     */
    public static void register(final Context context, final String appKey, final String appSecret,
                                final ICallBackResultService callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                callback.onRegister(-1, null);
                return;
            }
            registerID = UUID.nameUUIDFromBytes((context.getPackageName() + appKey + appSecret).getBytes()).toString();
            callback.onRegister(0, registerID);
        });
    }

    /**
     * The id of the last registration, null before one.
     */
    public static String getRegisterID() {
        return registerID;
    }

    /**
     * The system asks the user; the stand-in has no dialog to show.
     */
    public static void requestNotificationPermission() {
    }
}
