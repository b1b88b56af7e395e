/*
 * Keeps one shared IWXAPI handle: regist creates and registers it with the first key, and both
 * WeChat shares refuse to run until it exists. The QQ path builds a text/plain ACTION_SEND aimed
 * at QQ's package, with title, description and url joined by newlines, and starts it from the top
 * activity of the app's stack. Every path ends in exactly one answer call.
 */
package com.zalrevio.ydgcxt.share;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.core.APPContext;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.ShareHandler;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.StringUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares a web page to WeChat (through its SDK, with the app id regist was given) or to QQ (an
 * ACTION_SEND to QQ's app). Each call answers {code, message}: 0 once the share is handed over,
 * -1 otherwise.
 */
public class ShareUtil {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final ShareUtil INSTANCE = new ShareUtil();

    private IWXAPI wxapi;

    public static ShareUtil getInstance() {
        return INSTANCE;
    }

    /**
     * keys: the WeChat app id first; QQ's app takes a plain send and needs no key.
     */
    public void regist(ArrayList<String> keys, CallbackContext callbackContext) {
        // An empty list answers -1 and leaves any earlier registration in place.
        if (keys.isEmpty()) {
            answer(callbackContext, -1, "参数不合法");
            return;
        }
        // The same id goes to WeixinPlugin as well as to the API handle created below.
        WeixinPlugin.setWxAppId(keys.get(0));
        wxapi = WXAPIFactory.createWXAPI(APPContext.get(), keys.get(0));
        wxapi.registerApp(keys.get(0));
        answer(callbackContext, 0, "注册成功");
    }

    public void shareToQQ(CallbackContext callbackContext, ShareContent content) {
        Activity activity = ActivityUtil.getActivityManager().getTopActivity();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(QQ_PACKAGE)
                .putExtra(Intent.EXTRA_SUBJECT, content.title)
                .putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.description + "\n" + content.url);
        // The Intent is built before the checks but only started when a top activity exists, url
        // is non-empty and an activity in QQ's package accepts it.
        if (activity == null || StringUtils.isNull(content.url)) {
            answer(callbackContext, -1, "参数不合法");
        } else if (intent.resolveActivity(activity.getPackageManager()) == null) {
            answer(callbackContext, -1, "未安装QQ");
        } else {
            activity.startActivity(intent);
            answer(callbackContext, 0, "分享成功");
        }
    }

    public void shareToWechatMoments(CallbackContext callbackContext, ShareContent content) {
        shareToWechat(callbackContext, content, true);
    }

    public void shareToWechatFriends(CallbackContext callbackContext, ShareContent content) {
        shareToWechat(callbackContext, content, false);
    }

    private void shareToWechat(CallbackContext callbackContext, ShareContent content, boolean moments) {
        Activity activity = ActivityUtil.getActivityManager().getTopActivity();
        // Checked in order: registration, WeChat installed, then a top activity and a share
        // ShareHandler accepts; a missing activity or a false from shareWebPage is answered as bad
        // parameters.
        if (wxapi == null) {
            answer(callbackContext, -1, "请先注册(regist)");
        } else if (!wxapi.isWXAppInstalled()) {
            answer(callbackContext, -1, "未安装微信");
        } else if (activity != null && new ShareHandler(activity).shareWebPage(moments, content.title,
                content.description, content.previewImageURL, content.url)) {
            answer(callbackContext, 0, "分享成功");
        } else {
            answer(callbackContext, -1, "参数不合法");
        }
    }

    private static void answer(CallbackContext callbackContext, int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException ignored) {
            // Only a non-finite number can fail here.
        }
        // Code 0 goes to success and every other code to error, with the same {code, message}
        // shape either way.
        if (code == 0) {
            callbackContext.success(result);
        } else {
            callbackContext.error(result);
        }
    }
}
