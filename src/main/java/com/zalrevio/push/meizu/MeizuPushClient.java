/*
 * Decides whether Meizu push can run on this device and then registers with it. isSupport loads
 * the app id and key from manifest metadata into fields, and init registers with those fields.
 * isSupport must therefore run first, or init passes empty strings.
 */
package com.zalrevio.push.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushUtils;

/**
 * @描述 魅族推送客户端
 */
public class MeizuPushClient extends BasePushClient {

    /**
     * Filled only by isSupport. Both fields stay empty until it runs.
     */
    private String appId = "";
    private String appKey = "";

    public MeizuPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        appId = PushUtils.getMetaDataValue(context, "meizu_app_id");
        appKey = PushUtils.getMetaDataValue(context, "meizu_app_key");
        // If either value is missing, the short-circuit skips the brand check and returns false.
        return !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) && MzSystemUtils.isBrandMeizu(context);
    }

    @Override
    public void init() {
        // Nothing is returned here; the registration outcome reaches
        // MeizuPushReceiver.onRegisterStatus.
        PushManager.register(context, appId, appKey);
    }
}
