/*
 * Receives Meizu push SDK status callbacks and acts only on registration results. A "200" code
 * reports the push id as a token success for the meizu channel. Any other code reports the whole
 * status as a token error. The switch, alias, tag and unregister callbacks have empty bodies, so
 * those events are ignored.
 */
package com.zalrevio.push.meizu;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;

import timber.log.Timber;

/**
 * @描述 魅族推送数据接收
 */
public class MeizuPushReceiver extends MzPushMessageReceiver {
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // The code is compared as a string. Calling equals on the literal means a null code falls
        // to the error branch instead of throwing.
        if ("200".equals(registerStatus.code)) {
            String pushId = registerStatus.getPushId();
            Timber.d("获取成功: %s", pushId);
            PushCallbackHandler.onTokenSuccess(PushChannel.meizu, pushId);
        } else {
            Timber.e("获取失败: %s", registerStatus);
            // The error text is the status object's toString, so its content depends on how
            // RegisterStatus formats itself.
            PushCallbackHandler.onTokenError(PushChannel.meizu, registerStatus.toString());
        }
    }

    /**
     * Push on/off switch results are ignored: no log and no callback.
     */
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

    }
}
