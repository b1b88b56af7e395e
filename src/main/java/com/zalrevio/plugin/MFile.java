/*
 * A Cordova plugin that gives the web layer three file actions: downloading a URL into a local
 * file with throttled progress reports, opening a local file given its resource id, and choosing
 * files through a picker activity. Download and open run on Cordova's thread pool. Download uses a
 * synchronous HTTP client, so the whole transfer blocks that pool thread. Replies share a JSON
 * shape of code, message and an optional data node, built by the helper methods. chooseFile stores
 * its callback in a field that onActivityResult completes later, so a second chooseFile before the
 * picker returns replaces the first caller's callback.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.UrlUtil;
import com.zalrevio.ydgcxt.file.FileChooseActivity;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件相关插件
 */
public class MFile extends CordovaPlugin {

    /**
     * Carries the request URL and the progress throttle interval from execute to download, which
     * runs on a pool thread.
     */
    public static class DownloadEntity
    {
        public String url          = "";
        /**
         * Minimum gap between progress messages. execute raises any value below 1000 to 1000
         * before building the entity.
         */
        public int    interval     = 0;          //毫秒

        public DownloadEntity(String url, int interval)
        {
            this.url = url;
            this.interval = interval;
        }
    }

    /**
     * Request code given to startActivityForResult and matched again in onActivityResult to route
     * the picker result.
     */
    public final static int CHOOSE_FILE = 1;      //选择文件

    /**
     * Written by chooseFile on the calling thread and read later on a pool thread in
     * onActivityResult. Only the latest chooseFile caller receives the result.
     */
    private CallbackContext  chooseFileCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for the three known actions and false otherwise, which lets Cordova report an
     * unknown action. Bad input is reported through the callback rather than thrown.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        boolean processSuccess = false;
        //调用某个接口
        if (action.equals("downloadFile")) {
            try {
                JSONObject paramObj = args.optJSONObject(0);
                String url = "";
                // Used when no parameter object is passed. optInt also falls back to 1000 when the
                // key is missing.
                int interval = 1000;
                if (paramObj != null) {
                    url = StringUtils.getNoneNullString(paramObj.optString("url"));
                    interval = paramObj.optInt("interval", 1000);
                }
                // Clamps the throttle. For example, 200 becomes 1000 while 3000 is kept, so
                // progress is sent at most about once a second.
                if (interval < 1000)
                    interval = 1000;
                if (!TextUtils.isEmpty(url)) {
                    final DownloadEntity entity = new DownloadEntity(url,interval);
                    // The download is moved off the calling thread because SyncHttpClient blocks
                    // until the transfer ends.
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                download(entity, callbackContext);
                            } catch (JSONException e) {
                                if (callbackContext != null)
                                    sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, e.toString());
                            }
                        }
                    });
                } else {
                    // An empty url is answered with code -1 on a kept-open callback, the same
                    // channel that download results use.
                    if (callbackContext != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -1);
                        result.put("message", "参数不合法");
                        sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, result);
                    }
                }
            } catch (Exception e) {
                if (callbackContext != null) {
                    callbackContext.error(e.toString());
                }
            }
            // Set even after a parameter error, because the error has already been delivered
            // through the callback.
            processSuccess = true;
        } else if (action.equals("openFile")) {
            try {
                String filePath = "";
                JSONObject paramObj = args.optJSONObject(0);
                if (paramObj != null) {
                    // The resource id is mapped back to a path. getNoneNullString turns a missing
                    // path into an empty string, which the emptiness check below relies on.
                    filePath = StringUtils.getNoneNullString(FileUtil.localIdToPath(paramObj.optString("localResourceId")));
                }
                final String tempPath = filePath;
                // Checks run in order: an empty path gives -1 and a missing file gives -2. Only a
                // path that passes both is opened on the thread pool.
                if (TextUtils.isEmpty(tempPath)) {
                    if (callbackContext != null)
                        callbackContext.error(buildCallBackNoDataNode(-1, "参数不合法"));
                } else if (!FileUtil.isFileExists(tempPath)) {
                    if (callbackContext != null)
                        callbackContext.error(buildCallBackNoDataNode(-2, "找不到localId对应的文件"));
                } else
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            try {
                                // The boolean from IntentUtil.openFile chooses the reply: true
                                // sends code 0, false sends code -3.
                                if (IntentUtil.openFile(tempPath)) {
                                    if (callbackContext != null)
                                        callbackContext.success(buildCallBackNoDataNode(0, ""));
                                } else {
                                    if (callbackContext != null)
                                        callbackContext.error(buildCallBackNoDataNode(-3, "打开系统面板失败"));
                                }
                            } catch (JSONException e) {
                                if (callbackContext != null)
                                    callbackContext.error(e.toString());
                            }
                        }
                    });
            } catch (Exception e) {
                if (callbackContext != null)
                    callbackContext.error(e.toString());
            }

            processSuccess = true;
        } else if (action.equals("chooseFile")) {
            // No result is sent here. The JS side waits until the picker returns and
            // onActivityResult answers through this saved callback.
            chooseFileCallback = callbackContext;
            Intent intent = new Intent(cordova.getActivity(), FileChooseActivity.class);
            // Passing this plugin as the receiver makes Cordova deliver the activity result to
            // this class's onActivityResult with CHOOSE_FILE.
            cordova.startActivityForResult(this, intent, CHOOSE_FILE);
            processSuccess = true;
        }
        return processSuccess;
    }

    /**
     * 文件下载
     *
     * @param downloadEntity
     * @param callbackContext
     * @throws JSONException
     */

    private void download(final DownloadEntity downloadEntity, final CallbackContext callbackContext) throws JSONException {
        // The URL is decoded first, so the save path and the request URL both derive from the same
        // raw form. The encoded form is sent with client-side URL encoding turned off, so it is
        // not encoded a second time.
        String originalUrl = UrlUtil.decodeUrl(downloadEntity.url);
        final String fileSavePath = MUpload.appendFilePath(originalUrl);
        String encodeUrl = UrlUtil.encodeUrl(originalUrl);
        // Computed before the request so that the success handler can return the id of the file it
        // just wrote.
        final String localResourceId = FileUtil.pathToLocalId(fileSavePath);
        // A one-element list serves as a mutable holder for the last report time, because the
        // anonymous handler can only capture final locals. The start value of -1 means the first
        // progress check passes for any interval.
        final ArrayList<Long> lastTimeStamps = new ArrayList<Long>();
        final int interval = downloadEntity.interval;
        lastTimeStamps.add(-1l);
        SyncHttpClient httpClient = new SyncHttpClient();
        httpClient.setURLEncodingEnabled(false);
        try {
            //TODO 这里需要研究下是否有必要加参数
            httpClient.get(encodeUrl, new FileAsyncHttpResponseHandler(new File(fileSavePath), false, false) {
                @Override
                public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final File errorResponse) {
                    LogUtil.i(getClass(), "download onFailure  statusCode:" + statusCode + "  throwable:" + throwable.getMessage());
                    if (errorResponse != null) {
                        if (errorResponse.exists()) {
                            errorResponse.delete();
                        }
                    }
                    if (callbackContext != null) {
                        try {
                            sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, buildCallBackNoDataNode(statusCode, throwable.getMessage()));
                        } catch (JSONException e) {
                            sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, e.toString());
                        }
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final File response) {
                    LogUtil.i(getClass(), "download onSuccess");
                    if (callbackContext != null) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            // Only this final message carries the localResourceId together with
                            // progress 100. Progress messages send an empty id.
                            jsonData.put("localResourceId", localResourceId);
                            jsonData.put("progress", 100);
                            sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.OK, buildCallBackWithDataNode(0, "", jsonData));
                        } catch (JSONException e) {
                            sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, e.toString());
                        }
                    }
                }


                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Percentage of bytes written. For example, 512000 of 2048000 bytes gives 0.25
                    // × 100 = 25.
                    int progress = (int) ((float) bytesWritten / (float) totalSize * 100);
                    try {
                        //这里不要返回100% 100在成功回调中返回
                        if (callbackContext != null && progress < 100) {
                            long lastTimeStamp = lastTimeStamps.get(0);
                            long currentTimeStamp = System.currentTimeMillis();
                            // Throttle check. With an interval of 1000, a report sent at t=5000
                            // suppresses the next ones until t reaches at least 6000.
                            if (currentTimeStamp - lastTimeStamp >= interval) {
                                lastTimeStamps.set(0, currentTimeStamp);
                                JSONObject jsonData = new JSONObject();
                                jsonData.put("localResourceId", "");
                                jsonData.put("progress", progress);
                                sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.OK, buildCallBackWithDataNode(0, "", jsonData));
                            }
                        }
                    } catch (Exception e) { //onProgress什么异常都catch 不影响其他功能
                        e.printStackTrace();
                    }
                }
            });
        } catch (Error e) {
            if (callbackContext != null)
                sendKeepCallBackPluginResult(callbackContext, org.apache.cordova.PluginResult.Status.ERROR, e.toString());
        }
    }

    /**
     * 构造带data节点的json
     *
     * @param code
     * @param message
     * @param jsonData
     * @return
     * @throws JSONException
     */
    private JSONObject buildCallBackWithDataNode(int code, String message, JSONObject jsonData) throws JSONException {
        // Reuses the base object and adds data, giving code, message and a data object.
        JSONObject jsonObject = buildCallBackNoDataNode(code, message);
        jsonObject.put("data", jsonData);
        return jsonObject;
    }

    /**
     *  构造不带data的 json
     * @param code
     * @param message
     * @return
     * @throws JSONException
     */
    private JSONObject buildCallBackNoDataNode(int code, String message) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;

    }

    /**
     *  构造data节点是array格式的json
     * @param code
     * @param message
     * @param jsonArray
     * @return
     * @throws JSONException
     */
    private JSONObject buildCallBackWithDataArray(int code, String message, JSONArray jsonArray) throws JSONException {
        // Same shape as the other builders, but data is an array. It is used for chooseFile
        // replies, where the array may be empty.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        jsonObject.put("data", jsonArray);
        return jsonObject;

    }

    /**
     * message用JSONObject格式返回
     * @param callbackContext
     * @param status
     * @param message
     */
    private void sendKeepCallBackPluginResult(CallbackContext callbackContext, org.apache.cordova.PluginResult.Status status, JSONObject message) {
        // keepCallback keeps the JS callback registered, so the same callback can receive several
        // progress messages followed by a final result.
        org.apache.cordova.PluginResult pluginResult = new org.apache.cordova.PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        LogUtil.i(getClass(), "callBackId:" + callbackContext.getCallbackId() + " message:" + pluginResult.getMessage());
    }

    /**
     * Overload for plain text messages such as exception strings. It keeps the callback open in
     * the same way.
     */
    private void sendKeepCallBackPluginResult(CallbackContext callbackContext, org.apache.cordova.PluginResult.Status status, String message) {
        org.apache.cordova.PluginResult pluginResult = new org.apache.cordova.PluginResult(status, message);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        LogUtil.i(getClass(), "callBackId:" + callbackContext.getCallbackId() + " message:" + pluginResult.getMessage());
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only CHOOSE_FILE is handled. Results for any other request code are ignored.
        switch (requestCode) {
            case CHOOSE_FILE:
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // If anything throws while the reply is built, the empty catch below
                        // swallows it and chooseFileCallback receives nothing.
                        try {
                            // Cancelling, missing data or a missing bundle all reply with success
                            // and an empty array. The caller detects "nothing chosen" by an empty
                            // data list, not by an error.
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                Bundle bundle = data.getBundleExtra("result");
                                if (bundle == null) {
                                    if (chooseFileCallback != null)
                                        chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                                } else {
                                    // The chosen paths are read from the "paths" list inside the
                                    // "result" bundle extra. An empty or null list gives the same
                                    // empty-array reply.
                                    ArrayList<String> filePath = bundle.getStringArrayList("paths");
                                    if (ListUtil.isEmpty(filePath)) {
                                        if (chooseFileCallback != null)
                                            chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                                    } else {
                                        JSONArray array = new JSONArray();
                                        // Each path becomes an object with its localResourceId,
                                        // name, extension and size, in the order the picker
                                        // returned them.
                                        for (String path : filePath) {
                                            JSONObject object = new JSONObject();
                                            String localResourceId = FileUtil.pathToLocalId(path);
                                            FileUtil.FILE_INFO fileInfo = FileUtil.getFileInfo(path);
                                            object.put("localResourceId", localResourceId);
                                            object.put("fileName", fileInfo.fileName);
                                            object.put("fileExt", fileInfo.fileExt);
                                            object.put("fileSize", fileInfo.fileSize);
                                            array.put(object);
                                        }
                                        if (chooseFileCallback != null)
                                            chooseFileCallback.success(buildCallBackWithDataArray(0, "", array));
                                    }
                                }
                            } else {
                                if (chooseFileCallback != null)
                                    chooseFileCallback.success(buildCallBackWithDataArray(0, "", new JSONArray()));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                break;
        }
    }
}
