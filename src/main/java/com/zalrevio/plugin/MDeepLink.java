/*
 * Delivers the URI of an intent to a registered page callback when that URI's scheme equals the
 * `deep_link_scheme` string resource. The URI is sent when the callback registers, for the intent
 * that launched the activity, and again for each new intent. After a matching intent is
 * dispatched, the activity's intent is set to null so the same link is not delivered twice.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.ResFinder;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class MDeepLink extends BaseCordovaPlugin {

    private CallbackWrapper registerCallback;


    @Override
    protected boolean onExecute(String action, JSONArray jsonArray, CallbackWrapper callback) throws JSONException {
        // Only "registerCallback", compared without regard to case, is handled; other actions
        // return false.
        if (!"registerCallback".equalsIgnoreCase(action)) {
            return false;
        }
        this.registerCallback = callback;

        // 有可能一退出就是由deepLink打开的，因此在这注册时检查一遍
        Intent intent = activity.getIntent();
        // The callback is stored first, so a link that launched the activity before registration
        // is delivered here.
        if (isOwnScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isOwnScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    private boolean isOwnScheme(Intent intent) {
        // The scheme comparison is exact and case-sensitive; an empty resource turns matching off.
        String scheme = ResFinder.string(activity, "deep_link_scheme");
        if (TextUtils.isEmpty(scheme) || intent == null) {
            return false;
        }
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        return scheme.equals(data.getScheme());
    }

    private void dispatchIntent(Intent intent) {
        // Without a registered callback the link is only logged.
        if (registerCallback == null) {
            Timber.e("callback为空");
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            registerCallback.keep(true).success(data.toString());
        }
    }
}
