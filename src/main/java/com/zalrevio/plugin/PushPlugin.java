/*
 * Bridges a push-notification library to JavaScript through Cordova actions. On startup it runs
 * the library's one-time init, then registers itself as the pass-through listener until destroy.
 * JavaScript calls addEventListener once to store a callback, and two kinds of event go out
 * through it: code 2 for a tapped push link that reopens the activity (from the launch intent or a
 * new intent), and code 3 for pass-through message content. The other actions cover bind info,
 * badge count, notification permission and the system notification settings screen.
 */
package com.zalrevio.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.push.VoiceHelper;
import com.zalrevio.push.OnPassThroughListener;
import com.zalrevio.push.OnTokenListener;
import com.zalrevio.push.Push;
import com.zalrevio.push.common.PushChannel;

import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushPlugin extends BaseCordovaPlugin implements OnPassThroughListener {
    private CallbackWrapper eventCallback;
    public static final String PREFS_NAME = "push_config";
    public static final String KEY_ALLOW_INIT = "allow_init";


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The allow_init flag defaults to false, so Push init runs only on the first launch after
        // install or data clear; later launches skip it. The listener is still added on every
        // start.
        final SharedPreferences prefs = PrefsHelper.getSharePrefs(PREFS_NAME);
        boolean allowInit = prefs.getBoolean(KEY_ALLOW_INIT, false);
        if (!allowInit) {
            Push.getInstance()
                    .init(cordova.getContext());
            prefs.edit().putBoolean(KEY_ALLOW_INIT, true).apply();
        }

        Push.getInstance()
                .addOnPassThroughListener(this);

        VoiceHelper.initChannel(cordova.getContext());
    }

    @Override
    public void onDestroy() {
        // Removing the listener here pairs with the add in initialize, so Push stops calling
        // onPassThrough on this plugin.
        Push.getInstance()
                .removeOnPassThroughListener(this);
        super.onDestroy();
    }


    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        // Unmatched actions fall through, and true is still returned without any callback being
        // invoked.
        switch (action) {
            case "getBindInfo":
                getBindInfo(callback);
                break;
            case "addEventListener":
                addEventListener(callback);
                break;
            case "clearPushBadgeNumber":
                clearPushBadgeNumber();
                break;
            case "setPushBadgeNumber":
                setPushBadgeNumber(data);
                break;
            case "requestNotificationPermission":
                requestNotificationPermission(callback);
                break;
            case "isNotificationEnabled":
                isNotificationEnabled(callback);
                break;
            case "openNotificationSetting":
                openNotificationSetting();
                break;
        }
        return true;
    }

    /**
     * The success payload holds the package name, the manufacturer and the channel-to-token map
     * converted to JSON. On error, only the map, serialized as a JSON string, is returned.
     */
    private void getBindInfo(final CallbackWrapper callback) {
        Push.getInstance().getBindInfo(new OnTokenListener() {
            @Override
            public void onTokenSuccess(Map<PushChannel, String> result) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("applicationId", cordova.getContext().getPackageName());
                    jsonObject.put("manufacturer", Push.getInstance().getPushManufacturer());
                    jsonObject.put("pushChannel", GsonInit.toJSONObject(result));
                    callback.success(jsonObject);
                } catch (JSONException e) {
                    callback.defError(e);
                }
            }

            @Override
            public void onTokenError(Map<PushChannel, String> result) {
                callback.defError(GsonInit.toJson(result));
            }
        });
    }

    /**
     * The event callback is stored before the launch intent is checked, so a push link that
     * started the app can be dispatched at once. Clearing the intent afterwards stops a later
     * addEventListener call from sending the same link again.
     */
    private void addEventListener(CallbackWrapper callback) {
        eventCallback = callback;
        Intent intent = activity.getIntent();
        if (isPushScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }

    }

    /**
     * Besides zeroing the badge, this cancels every notification currently shown by the app.
     */
    private void clearPushBadgeNumber() {
        Push.getInstance().setBadgeCount(0);
        NotificationManager notificationManager = (NotificationManager) cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void setPushBadgeNumber(JSONArray data) {
        // optInt returns 0 when the first element is missing or not numeric, so such a call sets
        // the badge to zero.
        int count = data.optInt(0);
        Push.getInstance().setBadgeCount(count);
    }

    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS permission is requested, and success is
     * sent only from granted. Below that there is no runtime permission. The enabled state is read
     * right after asking Push, so the result reflects the state at call time.
     */
    private void requestNotificationPermission(final CallbackWrapper callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(callback, new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    callback.success();
                }
            }, "android.permission.POST_NOTIFICATIONS");
        } else {
            Push.getInstance().requestNotificationPermission();

            boolean isEnabled = NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled();
            if (isEnabled) {
                callback.success();
            } else {
                callback.error();
            }
        }
    }

    private void isNotificationEnabled(CallbackWrapper callback) {
        boolean enabled = NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled();
        callback.success(enabled);
    }

    /**
     * 打开通知设置页面
     */
    private void openNotificationSetting() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getContext().getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Below API 26 the package and uid are also passed under the plain keys "app_package"
            // and "app_uid".
            intent.putExtra("app_package", cordova.getContext().getPackageName());
            intent.putExtra("app_uid", cordova.getContext().getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handled like the launch intent in addEventListener, and the activity intent is cleared
        // after dispatch.
        if (isPushScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }


    private boolean isPushScheme(Intent intent) {
        if (intent == null) return false;
        Uri uri = intent.getData();
        if (uri == null) return false;
        // A match needs both parts; for example, a mic_scheme URI whose path is /push matches,
        // while the same scheme with path /open does not.
        return "mic_scheme".equals(uri.getScheme()) && "/push".equals(uri.getPath());
    }

    private void dispatchIntent(Intent data) {
        // Links that arrive before JavaScript registers a listener are only logged and dropped.
        if (eventCallback == null) {
            Timber.e("eventCallback is null");
            return;
        }
        Uri uri = data.getData();
        if (uri == null) return;

        try {
            String content = uri.toString();
            int left = content.indexOf("$");
            int right = content.lastIndexOf("$");
            if (left > 0 && right > left) {
                content = content.substring(left + 1, right);
            }
            JSONObject result = new JSONObject(content);
            eventCallback
                    .keep(true)
                    .success(2, result);
        } catch (Exception e) {
            try {
                JSONObject result = new JSONObject();
                // In the fallback, each query parameter with a non-empty value becomes a string
                // field. For example, ?id=7&t= gives {"id":"7"}.
                Set<String> keys = uri.getQueryParameterNames();
                for (String k : keys) {
                    String v = uri.getQueryParameter(k);
                    if (!TextUtils.isEmpty(v)) {
                        result.put(k, v);
                    }
                }
                eventCallback
                        .keep(true)
                        .success(2, result);
            } catch (JSONException je) {
                eventCallback
                        .defError(je.toString());
            }
        }
    }

    @Override
    public void onPassThrough(String content) {
        // VoiceHelper receives the content whether or not JavaScript is listening, but the code 3
        // event is sent only when a callback is stored.
        VoiceHelper.sendNotice(cordova.getContext(), content);

        if (eventCallback != null) {
            eventCallback
                    .keep(true)
                    .success(3, content);
        }
    }
}
