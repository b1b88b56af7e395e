/*
 * Handles Xiaomi command results but acts only on the "register" command. Success needs result
 * code 0 and at least one argument, whose first element is reported as the token. Any other
 * register outcome reports the message's string form as an error. Other commands are ignored.
 */
package com.zalrevio.push.xiaomi;

import android.content.Context;

import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import timber.log.Timber;

/**
 * @描述 小米推送数据接收
 */
public class XiaomiPushReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        if ("register".equals(message.getCommand())) {
            List<String> cmdArgs = message.getCommandArguments();
            // A null or empty argument list counts as failure even when the result code is 0.
            if (0 == message.getResultCode() && cmdArgs != null && cmdArgs.size() > 0) {
                String regId = cmdArgs.get(0);
                Timber.d("获取成功: %s", regId);
                PushCallbackHandler.onTokenSuccess(PushChannel.xiaomi, regId);
            } else {
                Timber.e("获取失败: %s", message);
                PushCallbackHandler.onTokenError(PushChannel.xiaomi, message.toString());
            }
        }
    }
}
