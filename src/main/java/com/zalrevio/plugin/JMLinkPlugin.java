/*
 * Passes links that launch the app to the H5 page through the plugin's callback, using JMLinkAPI.
 * A link whose scheme equals the jmlink_scheme string resource is sent as its URI string, and a
 * launch without data triggers checkYYB instead. Links are delivered when H5 calls
 * registerCallback and in onNewIntent, and each time the activity intent is then set to null.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.jmlinksdk.api.JMLinkAPI;
import cn.jiguang.jmlinksdk.api.YYBCallback;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * 极光JMLink服务，将唤起应用的链接传给H5
 */
public class JMLinkPlugin extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Debug mode is on whenever SystemHelper does not report a release build.
        JMLinkAPI.getInstance().setDebugMode(!SystemHelper.isRelease(this.activity));
        JMLinkAPI.getInstance().init(activity.getApplication());
    }

    @Override
    protected boolean onExecute(final String actionStr, final JSONArray params, final CallbackWrapper callback) throws JSONException {
        // 注册H5中使用
        if ("registerCallback".equalsIgnoreCase(actionStr)) {
            // The launch intent may carry a link that arrived before H5 registered. It is
            // delivered now and then cleared so it is not sent twice. A launch without data goes to
            // the app-store check instead.
            Intent intent = activity.getIntent();
            // && binds before ||, so this passes for a JMLink link or for a non-null intent
            // without data; an intent whose data has another scheme is left alone.
            if (isJMLinkScheme(intent) || intent != null && intent.getData() == null) {
                dispatchIntent(intent);
                activity.setIntent(null);
            }
            return true;
        }
        // Any other action name is not handled here.
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only JMLink links are handled on a new intent; an intent without data does not trigger
        // checkYYB here.
        if (isJMLinkScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    /**
     * 判断是否为 JMLink scheme协议
     *
     * @param intent
     * @return
     */
    private boolean isJMLinkScheme(Intent intent) {
        String jmLinkScheme;
        try {
            // If the resource lookup throws, no scheme is configured and no intent matches.
            jmLinkScheme = ResFinder.string(activity, "jmlink_scheme");
        } catch (Exception e) {
            jmLinkScheme = "";
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(jmLinkScheme) || intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // The scheme must match exactly, including case.
        return jmLinkScheme.equals(scheme);
    }

    private void dispatchIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // Without a callback the link is dropped, and the caller still clears the intent.
            if (callback != null) {
                callback.keep(true).success(uri.toString());
            }
        } else {//应用宝命中处理
            // The check answers asynchronously; on failure it is only logged and H5 receives
            // nothing.
            JMLinkAPI.getInstance().checkYYB(new YYBCallback() {
                @Override
                public void onFailed() {
                    Timber.d("JMLink checkYYB onFailed");
                }

                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.keep(true).success("应用宝打开");
                    }
                }
            });
        }
    }
}
