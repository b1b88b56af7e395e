/*
 * Registers Huawei and Honor devices for Huawei push. isSupport picks this channel from the device
 * brand or manufacturer. init fetches a token on a background thread and reports success or
 * failure to PushCallbackHandler under PushChannel.huawei.
 */
package com.zalrevio.push.huawei;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import timber.log.Timber;

/**
 * @描述 华为推送客户端
 */
public class HuaweiPushClient extends BasePushClient {

    public HuaweiPushClient(Context context) {
        super(context);
    }

    /**
     * Huawei and Honor devices, matched by brand or manufacturer, ignoring case.
     */
    @Override
    public boolean isSupport() {
        return "huawei".equalsIgnoreCase(Build.BRAND) || "huawei".equalsIgnoreCase(Build.MANUFACTURER)
                || "honor".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * getToken blocks, so it runs on its own thread. An empty token comes later through
     * MessageService.onNewToken.
     */
    @Override
    public void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The app id is read from the meta-data value with its "appid=" prefix
                    // stripped, so "appid=12345" becomes "12345".
                    String appId = PushUtils.getMetaDataValue(context, "com.huawei.hms.client.appid").replace("appid=", "");
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        Timber.d("获取成功: %s", token);
                        PushCallbackHandler.onTokenSuccess(PushChannel.huawei, token);
                    }
                } catch (ApiException e) {
                    Timber.e(e, "获取失败");
                    // The failure is passed on with the whole stack trace as text, not just the
                    // message.
                    PushCallbackHandler.onTokenError(PushChannel.huawei, Log.getStackTraceString(e));
                }
            }
        }).start();
    }

}
