/*
 * Checks vivo push support, turns push on to obtain a registration id, and sets the launcher badge
 * count through a broadcast. Unlike the other clients, isSupport keeps its metadata values local,
 * and init passes no credentials to the SDK. Token results from turnOnPush's listener go to
 * PushCallbackHandler for the vivo channel. VivoPushReceiver also reports the ids it receives.
 */
package com.zalrevio.push.vivo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;

import timber.log.Timber;

/**
 * @描述 VIVO推送客户端
 */
public class VivoPushClient extends BasePushClient {

    public VivoPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        String appId = PushUtils.getMetaDataValue(context, "com.vivo.push.app_id");
        String apiKey = PushUtils.getMetaDataValue(context, "com.vivo.push.api_key");
        // The metadata keys are only checked for presence; their values are then dropped.
        return !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiKey)) && PushClient.getInstance(context).isSupport();
    }

    @Override
    public void init() {
        try {
            PushClient client = PushClient.getInstance(context);
            // If initialize throws VivoPushException, turnOnPush is skipped and the catch below
            // reports the error.
            client.initialize();
            client.turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // State 0 is success. The id is then read again from the singleton, because
                    // the listener does not receive it.
                    if (state == 0) {
                        String regId = PushClient.getInstance(context).getRegId();
                        Timber.d("获取成功: %s", regId);
                        PushCallbackHandler.onTokenSuccess(PushChannel.vivo, regId);
                    } else {
                        Timber.e("获取失败: %s", state);
                        // A nonzero state is sent as its decimal string, e.g. 101 becomes "101".
                        PushCallbackHandler.onTokenError(PushChannel.vivo, String.valueOf(state));
                    }
                }
            });
        } catch (VivoPushException e) {
            Timber.e(e);
            // The full stack trace text becomes the error message.
            PushCallbackHandler.onTokenError(PushChannel.vivo, Log.getStackTraceString(e));
        }
    }

    @Override
    public void setBadgeCount(int count) {
        try {
            // The broadcast names this package and its launch class so the launcher can find the
            // icon; notificationNum carries the count, e.g. 3.
            Intent intent = new Intent();
            intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", context.getPackageName());
            intent.putExtra("className", PushUtils.getLaunchClassName(context));
            intent.putExtra("notificationNum", count);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure while building or sending the badge broadcast is only logged and never
            // reaches callers.
            Timber.e(e);
        }
    }
}
