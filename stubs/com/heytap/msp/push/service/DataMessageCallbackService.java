// Stand-in for Heytap push's DataMessageCallbackService: the service the push service hands data messages to.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing unless the app overrides it.
     */
    public void processMessage(Context context, DataMessage dataMessage) {
    }
}
