// Stand-in for MiPush's MiPushClient: registration answered from the app id and key, sent to the
// app's PushMessageReceiver as the MIUI push service sends it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    /**
     * MIUI's push service runs on Xiaomi's devices (Xiaomi, Redmi, POCO share the manufacturer).
     */
    public static boolean shouldUseMIUIPush(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The register command's result: an id derived from the package, app id and key, or result
     * code 1 when the id or key is missing.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra("command", "register");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("resultCode", 1L).putExtra("reason", "appId or appKey is empty");
        } else {
            String regId = UUID.nameUUIDFromBytes((context.getPackageName() + appId + appKey).getBytes()).toString();
            intent.putExtra("resultCode", 0L).putStringArrayListExtra("commandArguments", new ArrayList<>(Collections.singletonList(regId)));
        }
        if (Logger.logger != null) {
            Logger.logger.log("register " + appId);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Push is on once registered; the stand-in keeps no switch.
     */
    public static void enablePush(Context context) {
    }
}
