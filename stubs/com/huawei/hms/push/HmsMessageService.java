// Stand-in for HMS Push's HmsMessageService: the service HMS calls with a new token or a token error.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.hms.common.ApiException;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * HMS starts the service with extra message_type: "new_token" (with device_token) or "error"
     * (with error).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        if ("new_token".equals(type)) {
            onNewToken(intent.getStringExtra("device_token"));
        } else if ("error".equals(type)) {
            onTokenError(new ApiException(intent.getStringExtra("error")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e) {
    }
}
