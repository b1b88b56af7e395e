/*
 * Receives JPush registration results and custom messages and forwards them to PushCallbackHandler
 * under the jiguang channel.
 */
package com.zalrevio.push.jiguang;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;

import timber.log.Timber;

public class JGPushReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        // Mirrors the HMS handler: an empty or null ID becomes an error with a fixed message.
        if (TextUtils.isEmpty(registrationId)) {
            String message = "获取失败: token为空";
            Timber.e(message);
            PushCallbackHandler.onTokenError(PushChannel.jiguang, message);
        } else {
            Timber.d("获取成功: %s", registrationId);
            PushCallbackHandler.onTokenSuccess(PushChannel.jiguang, registrationId);
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        // Only the message text is forwarded; the other fields of the custom message are not
        // passed on.
        PushCallbackHandler.onPassThrough(customMessage.message);
    }

}
