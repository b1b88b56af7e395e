/*
 * Sets up JPush when the manifest carries an app key, and reports an already known registration ID
 * at once.
 */
package com.zalrevio.push.jiguang;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import timber.log.Timber;

public class JGPushClient extends BasePushClient {

    public JGPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        // Missing or empty meta-data yields "", so the client counts as unsupported.
        String appKey = PushUtils.getMetaDataValue(context, "jpush_appkey");
        return !TextUtils.isEmpty(appKey);
    }

    @Override
    public void init() {
        JCollectionAuth.enableAutoWakeup(context, false);
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);

        String registrationID = JPushInterface.getRegistrationID(context);
        // An empty ID gives no callback here; JGPushReceiver.onRegister reports the ID when the
        // SDK delivers it, so both paths can report the same token.
        if (!TextUtils.isEmpty(registrationID)) {
            Timber.d("获取成功: %s", registrationID);
            PushCallbackHandler.onTokenSuccess(PushChannel.jiguang, registrationID);
        }
    }

}
