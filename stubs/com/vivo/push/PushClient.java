// Stand-in for vivo push's PushClient: reads the app id and key from the manifest as the SDK does,
// and answers turnOnPush with an id derived from them, also sent to the app's receiver.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {

    private final Context context;

    private PushClient(Context context) {
        this.context = context;
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context.getApplicationContext());
    }

    /**
     * The push service is on vivo's devices.
     */
    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize() throws VivoPushException {
        if (getRegId() == null) {
            throw new VivoPushException("com.vivo.push.app_id or com.vivo.push.api_key is missing");
        }
    }

    /**
     * Answers later on the main thread: state 0 and the id to the receiver, or state 1 when the
     * manifest lacks a key.
     */
    public void turnOnPush(final IPushActionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String regId = getRegId();
            if (regId != null) {
                context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                        .setPackage(context.getPackageName()).putExtra("regId", regId));
            }
            listener.onStateChanged(regId == null ? 1 : 0);
        });
    }

    /**
     * Derived from the package and the manifest's app id and key; null when one is missing.
     */
    public String getRegId() {
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object appId = data == null ? null : data.get("com.vivo.push.app_id");
            Object apiKey = data == null ? null : data.get("com.vivo.push.api_key");
            if (appId == null || apiKey == null || appId.toString().isEmpty() || apiKey.toString().isEmpty()) {
                return null;
            }
            return UUID.nameUUIDFromBytes((context.getPackageName() + appId + apiKey).getBytes()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
