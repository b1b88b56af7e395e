/*
 * Handles OPPO data messages by handing each one to the SDK base class, with the context and
 * message it received.
 */
package com.zalrevio.push.oppo;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * @描述 OPPO消息回调服务
 */
public class AppPushMessageService extends DataMessageCallbackService {

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context, dataMessage);
    }

}
