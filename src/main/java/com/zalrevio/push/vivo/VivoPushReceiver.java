/*
 * Receives registration ids from the vivo SDK and forwards them to PushCallbackHandler for the
 * vivo channel. A null or empty id counts as an error with a fixed message; any other value counts
 * as a success.
 */
package com.zalrevio.push.vivo;

import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import timber.log.Timber;

/**
 * @描述 VIVO推送数据接收
 */
public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String regId) {
        // isEmpty is true for both null and "", so neither reaches onTokenSuccess.
        if (TextUtils.isEmpty(regId)) {
            Timber.e("获取失败: token为空");
            PushCallbackHandler.onTokenError(PushChannel.vivo, "获取失败: token为空");
        } else {
            Timber.d("获取成功: %s", regId);
            PushCallbackHandler.onTokenSuccess(PushChannel.vivo, regId);
        }
    }
}
