package com.zalrevio.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.magicwindow.MLink;
import cn.magicwindow.MWConfiguration;
import cn.magicwindow.MagicWindowSDK;
import cn.magicwindow.Session;
import cn.magicwindow.mlink.YYBCallback;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * 对接魔窗Plugin
 */
public class MagicWindowPlugin extends BaseCordovaPlugin {

    //注册的回调，通过魔窗唤起应用时回调链接内容
    private CallbackWrapper registerCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        MWConfiguration configuration = new MWConfiguration(activity);
        configuration.setLogEnable(!SystemHelper.isRelease(activity));
        configuration.setChannel(SystemHelper.getChannel(activity));
        MagicWindowSDK.initSDK(configuration);
        Session.setAutoSession(APPContext.get());
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        // Unknown actions are ignored yet still reported as handled, because the method returns
        // true.
        switch (action) {
            case "registerCallback":
                registerCallback(callback);
                break;
            case "getData":
                getData(callback);
                break;
        }
        return true;
    }

    /**
     * 注册接口，注册后如果通过MagicWindow唤起应用则通过此接口回调
     */
    private void registerCallback(CallbackWrapper callback) {
        registerCallback = callback;
        //检查当前启动Intent是否由魔窗唤起
        Intent intent = activity.getIntent();
        // A launch without data goes to the app-store check in dispatchIntent.
        if (isMagicWindowScheme(intent) || intent != null && intent.getData() == null) {
            // && binds tighter than ||, so this runs for a matching scheme or for any non-null
            // intent without data; dispatchIntent tells those two cases apart by the null URI.
            dispatchIntent(intent);
            // Clearing the intent means a later registerCallback or getData call will not see this
            // launch again.
            activity.setIntent(null);
        }
    }

    private void getData(CallbackWrapper callback) {
        Intent intent = activity.getIntent();
        if (isMagicWindowScheme(intent)) {
            Uri uri = intent.getData();
            callback.success(uri.toString().replace(uri.getScheme() + "://", ""));
            activity.setIntent(null);
        } else {
            callback.success("");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isMagicWindowScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    private boolean isMagicWindowScheme(Intent intent) {
        String scheme = ResFinder.string(activity, "magicwindow_scheme");
        if (!StrUtils.isEmpty(scheme)) {
            // The resource holds one scheme or four colon-separated ones, chosen by
            // BuildEnv.index(); any other count is logged, and the whole string, colons included,
            // is compared as is.
            String[] schemes = scheme.split(":");
            if (schemes.length == 1) {
                scheme = schemes[0];
            } else if (schemes.length == 4) {
                scheme = schemes[BuildEnv.index()];
            } else {
                Timber.e("scheme is invalid");
            }
        }
        return !TextUtils.isEmpty(scheme) && intent != null && (intent.getData() != null && (scheme.equals(intent.getData().getScheme())));
    }

    private void dispatchIntent(Intent intent) {
        // Without a registered callback the intent is dropped, though callers still clear it
        // afterwards.
        if (registerCallback == null) return;
        Uri uri = intent.getData();
        if (uri != null) {
            registerCallback.keep(true).success(uri.toString().replace(uri.getScheme() + "://", ""));
        } else {
            //如果uri为null 说明是拉起了应用宝
            MLink mLink = MLink.getInstance(activity);
            // Only success sends a fixed text; failure is just logged, so JavaScript hears
            // nothing.
            mLink.checkYYB(new YYBCallback() {
                @Override
                public void onFailed(Context context) {
                    Timber.d("MLink checkYYB onFailed");

                }

                @Override
                public void onSuccess() {
                    registerCallback.keep(true).success("应用宝打开");
                }
            });
        }
    }
}
