/*
 * Passes each compatible-mode OPPO data message through to the base handler unchanged.
 */
package com.zalrevio.push.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * @描述 兼容消息回调服务，使用Application上下文的Context处理消息
 */
public class PushMessageService extends CompatibleDataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        // Only the context is swapped; dataMessage is forwarded as received.
        super.processMessage(context.getApplicationContext(), dataMessage);
    }
}
