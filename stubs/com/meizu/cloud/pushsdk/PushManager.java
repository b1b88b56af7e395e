// Stand-in for Meizu push's PushManager: registration answered from the app id and key, sent to the
// app's MzPushMessageReceiver as the Flyme push service sends it.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {

    /**
     * Code "200" with a push id derived from the package, app id and key, or code "400" when one
     * is missing.
     */
    public static void register(Context context, String appId, String appKey) {
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK).setPackage(context.getPackageName());
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("code", "400").putExtra("message", "appId or appKey is empty");
        } else {
            intent.putExtra("code", "200").putExtra("pushId",
                    UUID.nameUUIDFromBytes((context.getPackageName() + appId + appKey).getBytes()).toString());
        }
        context.sendBroadcast(intent);
    }
}
