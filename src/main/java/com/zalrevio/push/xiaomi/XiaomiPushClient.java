/*
 * Checks whether Xiaomi push should be used, then sends the SDK's log output to Timber and
 * registers. isSupport strips the "appid=" and "appkey=" prefixes from the metadata and stores the
 * results for init, so it must run before init.
 */
package com.zalrevio.push.xiaomi;

import android.content.Context;
import android.text.TextUtils;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import timber.log.Timber;

/**
 * @描述 小米推送客户端
 */
public class XiaomiPushClient extends BasePushClient {

    private String appId = "";
    private String appKey = "";

    public XiaomiPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        // For example, metadata "appid=123" becomes "123", and a value without the prefix passes
        // through unchanged. replace removes every occurrence, not only a leading one.
        appId = PushUtils.getMetaDataValue(context, "xiaomi_app_id").replace("appid=", "");
        appKey = PushUtils.getMetaDataValue(context, "xiaomi_app_key").replace("appkey=", "");
        return !(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) && MiPushClient.shouldUseMIUIPush(context);
    }

    @Override
    public void init() {
        // The logger is installed before registerPush, so log lines written during registration go
        // to Timber.
        Logger.setLogger(context, new LoggerInterface() {
            // Tags are discarded; every SDK log line goes to Timber at debug level, including
            // lines with a throwable.
            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content, Throwable t) {
                Timber.d(t, content);
            }

            @Override
            public void log(String content) {
                Timber.d(content);
            }
        });
        MiPushClient.registerPush(context, appId, appKey);
        // Push is enabled after the registration request. The resulting id is reported by
        // XiaomiPushReceiver.
        MiPushClient.enablePush(context);
    }
}
