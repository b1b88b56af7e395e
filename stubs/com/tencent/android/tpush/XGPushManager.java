// Stand-in for XG push's XGPushManager: registration answered from the manifest's access id and
// key, through the callback and the FEEDBACK broadcast to the app's XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class XGPushManager {

    public static void registerPush(Context context) {
        registerPush(context, null);
    }

    /**
     * Succeeds with the token of XGPushConfig.getToken, or fails with code -1 when the access id
     * or key is missing.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        int code = token == null ? -1 : 0;
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra("type", "register").putExtra("errorCode", code).putExtra("token", token));
        if (callback == null) {
            return;
        } else if (token == null) {
            callback.onFail(null, code, "XG_V2_ACCESS_ID or XG_V2_ACCESS_KEY is missing");
        } else {
            callback.onSuccess(token, 0);
        }
    }

    /**
     * The click that opened the activity, when its intent came from a notification (extra msgId).
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.hasExtra("msgId") ? new XGPushClickedResult(intent) : null;
    }
}
