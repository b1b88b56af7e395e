/*
 * Cordova plugin that opens pages in a separate `LocalCordovaWebViewActivity` and passes messages
 * between web views over EventBus. `open` turns a relative path into a file URI under the app's
 * www directory, keeps any query, and starts the activity with optional Gson-mapped params.
 * `close` and `postEvent` post `WebEvent`s, and `registerEvent` stores a callback. `onWebEvent`
 * uses that callback to forward events that cross between a `DaemonActivity` host and the other
 * side. The plugin registers with EventBus in `initialize` and unregisters in `onDestroy`.
 */
package com.zalrevio.plugin;

import android.net.Uri;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.local_cordova_webview.LocalCordovaWebViewActivity;
import com.zalrevio.plugin.local_cordova_webview.LocalParams;
import com.zalrevio.plugin.local_cordova_webview.WebEvent;

import java.io.File;
import java.net.URLDecoder;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LocalCordovaWebViewPlugin extends BaseCordovaPlugin {

    /**
     * Constant names must equal the action strings exactly, because `valueOf` is case-sensitive.
     */
    private enum Action {
        open, close, show, hide,
        postEvent,registerEvent
    }

    private CallbackWrapper registerCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String actionName, JSONArray data, CallbackWrapper callbackWrapper) throws JSONException {
        Action action ;
        try {
            // An unknown name makes `onExecute` return false instead of sending an error callback.
            action = Action.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        switch (action) {
            case open:
                try {
                    String path = data.optString(0);
                    if (StrUtils.isEmpty(path)) {
                        callbackWrapper.paramsError("路径不能为空");
                        return true;
                    }
                    // Paths starting with "file" or "http" (which also covers "https") are used
                    // unchanged.
                    if (!(path.startsWith("file")) && !path.startsWith("http")) {
                        // Example: "pages/a.html?id=1" becomes a file URI for www/pages/a.html
                        // with "?id=1" appended again. The query is re-attached only when the
                        // split gives exactly two parts.
                        String[] pathPair = path.split("\\?");
                        path = URLDecoder.decode(Uri.fromFile(new File(FileManager.getWwwDir(activity), pathPair[0])).toString(), "utf-8");
                        if (pathPair.length == 2) {
                            path += "?" + pathPair[1];
                        }
                    }
                    // The second argument is optional; without it Gson maps an empty object, so
                    // `LocalParams` keeps its defaults.
                    JSONObject params = data.optJSONObject(1);
                    if (params == null) {
                        params = new JSONObject();
                    }
                    LocalParams localParams = GsonInit.fromJson(params.toString(), LocalParams.class);
                    // Only the escapes added by Uri.fromFile are decoded; the query and a given URL
                    // are kept as they are.
                    localParams.setPath(path);
                    LocalCordovaWebViewActivity.start(activity, localParams);
                    callbackWrapper.success();
                } catch (Exception e) {
                    callbackWrapper.defError(e.getMessage());
                }
                break;
            case close:
                // The optional first argument supplies "storage", false by default, which is
                // posted with the "close" event.
                JSONObject params = data.optJSONObject(0);
                if (params == null) {
                    params = new JSONObject();
                }
                WebEvent.post("close", params.optBoolean("storage", false));
                callbackWrapper.success();
                break;
            case postEvent:
                // The first event argument records whether this plugin's host is a
                // `DaemonActivity`; the first call argument is sent as the event data.
                WebEvent.post(activity instanceof DaemonActivity, data.optString(0));
                callbackWrapper.success("发送成功");
                break;
            case registerEvent:
                // No result is sent now; the callback is kept for `onWebEvent`, and a later
                // `registerEvent` replaces it.
                registerCallback = callbackWrapper;
                break;
            // `show` falls through to `hide`; both return true without calling the callback.
            case show:

            case hide:
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs on the main thread. Events that carry `args` are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent webEvent) {
        if (webEvent.args != null) {
            return;
        }
        boolean currentIsDaemon = activity instanceof DaemonActivity;
        boolean sourceIsWeb = webEvent.sourceAppWeb;
        // Forwards only when exactly one of the two flags is true. Example: a `DaemonActivity`
        // host receives events with `sourceAppWeb` false, and any other host receives events with
        // `sourceAppWeb` true.
        if (currentIsDaemon && !sourceIsWeb || (!currentIsDaemon && sourceIsWeb)) {
            if (registerCallback == null) {
                Timber.d("registerCallback为空，无法响应事件");
                return;
            }
            try {
                // The event's params are parsed as a JSON object; a parse failure is sent as an
                // error on the same kept callback.
                registerCallback.keep(true).success(new JSONObject(webEvent.params));
            } catch (JSONException e) {
                registerCallback.keep(true).error(e.getMessage());
            }
        }
    }
}
