/*
 * Checks OPPO push availability and obtains a registration id, reporting it to PushCallbackHandler
 * for the oppo channel. isSupport loads the app key and secret into fields that init later uses,
 * so it must be called first. init registers with a callback and also reads any stored id at once,
 * so success can be reported twice.
 */
package com.zalrevio.push.oppo;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.HeytapPushManager;
import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import timber.log.Timber;

/**
 * @描述 OPPO推送客户端
 */
public class OppoPushClient extends BasePushClient {

    /**
     * Set only by isSupport; stays empty before that.
     */
    private String appKey = "";
    private String appSecret = "";

    public OppoPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        appKey = PushUtils.getMetaDataValue(context, "oppo_app_key");
        appSecret = PushUtils.getMetaDataValue(context, "oppo_app_secret");
        // Both values must be non-empty before the SDK support check is even made.
        return !(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) && HeytapPushManager.isSupportPush(context);
    }

    @Override
    public void init() {
        // Initialises the SDK before register and getRegisterID are called.
        HeytapPushManager.init(context, true);
        // The anonymous subclass overrides only onRegister; every other callback keeps the empty
        // body from PushCallbackImpl.
        HeytapPushManager.register(context, appKey, appSecret, new PushCallbackImpl() {

            @Override
            public void onRegister(int code, String registerID) {
                // Code 0 is success. Any other code is reported as its decimal string, e.g. -1
                // becomes "-1".
                if (code == 0) {
                    Timber.d("获取成功: %s", registerID);
                    PushCallbackHandler.onTokenSuccess(PushChannel.oppo, registerID);
                } else {
                    Timber.e("获取失败: %s", code);
                    PushCallbackHandler.onTokenError(PushChannel.oppo, String.valueOf(code));
                }
            }

        });

        // 直接获取已有的注册ID
        String registerId = HeytapPushManager.getRegisterID();
        // An id that already exists is reported without waiting for onRegister. If the callback
        // also succeeds, onTokenSuccess fires twice.
        if (!TextUtils.isEmpty(registerId)) {
            Timber.d("获取成功: %s", registerId);
            PushCallbackHandler.onTokenSuccess(PushChannel.oppo, registerId);
        }
    }

    @Override
    public void requestNotificationPermission() {
        HeytapPushManager.requestNotificationPermission();
    }

}
