// Stand-in for JPush's JPushInterface: registration answered from the manifest's JPUSH_APPKEY, as
// the SDK reads it, and sent to the app's JPushMessageReceiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Sends the registration id to the receiver; an empty one when the app key is missing.
     */
    public static void init(Context context) {
        context.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra("registrationId", getRegistrationID(context)));
    }

    /**
     * Derived from the package and JPUSH_APPKEY; "" when the key is missing.
     */
    public static String getRegistrationID(Context context) {
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object appKey = data == null ? null : data.get("JPUSH_APPKEY");
            if (appKey == null || appKey.toString().isEmpty()) {
                return "";
            }
            return UUID.nameUUIDFromBytes((context.getPackageName() + appKey).getBytes()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
