/*
 * Opens a URL in a separate WebViewActivity on behalf of JavaScript, allowing only one open page
 * at a time. open resolves local paths to file URIs and builds options from the second argument.
 * It reports code 1 right after launching and code 2 with the returned string when the activity
 * finishes. isOpen and openCallback are shared state, set by open and cleared in onActivityResult.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libwebview.WebUtils;
import com.zalrevio.libwebview.WebViewActivity;
import com.zalrevio.libwebview.WebViewOptions;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WebViewPlusPlugin extends BaseCordovaPlugin {
    private boolean isOpen = false;
    private CallbackWrapper openCallback;
    /**
     * CODE_SUCCESS is both the activity request code and the event code of the first success
     * message.
     */
    private static final int CODE_SUCCESS = 1;
    private static final int CODE_CLOSE = 2;

    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        if ("open".equals(action)) {
            open(data, callback);
            return true;
        }
        return super.onExecute(action, data, callback);
    }

    private void open(JSONArray data, CallbackWrapper callback) {
        // A second open before the first page returns is rejected, because isOpen is only reset in
        // onActivityResult.
        if (isOpen) {
            callback.defError("重复打开");
            return;
        }
        String url = data.optString(0);
        JSONObject options = data.optJSONObject(1);
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }
        url = transformUrl(url);
        if (TextUtils.isEmpty(url)) {
            callback.paramsError("本地页面不存在");
            return;
        }
        // Null options become an empty JSON object, so Gson builds a WebViewOptions with its
        // defaults.
        WebViewOptions webViewOptions = GsonInit.fromJson(options == null ? new JSONObject() : options, WebViewOptions.class);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_OPTIONS, webViewOptions);
        cordova.startActivityForResult(this, intent, CODE_SUCCESS);
        isOpen = true;
        openCallback = callback;
        callback
                .keep(true)
                .success(CODE_SUCCESS, "onSuccess");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CODE_SUCCESS) {
            if (openCallback != null) {
                // With no result intent or an empty extra, the close event carries an empty
                // string.
                String data = "";
                if (intent != null) {
                    String rawdata = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);
                    if (!StrUtils.isEmpty(rawdata)) {
                        data = rawdata;
                    }
                }
                openCallback
                        .keep(false)
                        .success(CODE_CLOSE, data);
            }
            // State is reset even when no callback is stored, so a later open is allowed.
            isOpen = false;
            openCallback = null;
        }
    }


    private String transformUrl(String url) {
        // Any value not starting with "http" (this includes https) is treated as a local page.
        if (!url.startsWith("http")) {
            // 特殊处理本地文件
            String search = "";
            // Text after ".html" is split off and appended again after resolution. For example,
            // "pages/a.html?id=3#top" resolves "pages/a.html" under the www directory and adds
            // "?id=3#top" to the file URI. A path without ".html" is resolved whole.
            int htmlEnd = url.indexOf(".html");
            if (htmlEnd > 0) {
                htmlEnd += ".html".length();
                search = url.substring(htmlEnd);
                url = url.substring(0, htmlEnd);
            }
            Timber.d("path: %s, search: %s", url, search);
            File file = url.startsWith("file") ? new File(FileManager.getAbsolutePath(url)) : new File(WebUtils.getWwwDir(
                    activity), url);
            // Returning null makes open report that the local page does not exist.
            if (!file.isFile()) {
                return null;
            }
            url = Uri.fromFile(file).toString();
            url += search;
        }
        return url;
    }
}
