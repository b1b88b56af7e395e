/*
 * Receives token events from the HMS push service and forwards them under the huawei channel.
 */
package com.zalrevio.push.huawei;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;

import timber.log.Timber;

public class MessageService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        // An empty or null token is reported as an error rather than a success.
        if (TextUtils.isEmpty(token)) {
            String message = "获取失败: token为空";
            Timber.e(message);
            PushCallbackHandler.onTokenError(PushChannel.huawei, message);
        } else {
            Timber.d("获取成功: %s", token);
            PushCallbackHandler.onTokenSuccess(PushChannel.huawei, token);
        }
    }

    @Override
    public void onTokenError(Exception e) {
        String message = "获取失败";
        Timber.e(e, message);
        // The callback receives the full stack trace text, while the log keeps only the fixed
        // message.
        PushCallbackHandler.onTokenError(PushChannel.huawei, Log.getStackTraceString(e));
    }

}
