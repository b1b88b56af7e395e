/*
 * Cordova plugin that connects the page to the `FastMgr` logging library. Through it the page can
 * set configuration and extras, choose capture types, write event or record logs, tune size and
 * archive limits, send ANR heartbeats and trigger uploads. Lifecycle hooks feed the library too:
 * `initialize` records a start timestamp on a new single-thread executor, pause calls `removeANR`,
 * each resume triggers an upload, and destroy notifies the library. Most actions check their
 * arguments, call one `FastMgr` method and then report success.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.fastlib.CrashTestActivity;
import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;

import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MFastLog extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // A new single-thread executor is created on each `initialize` call.
        FastMgr.initStartTimestamp(activity,
                Executors.newSingleThreadExecutor());
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        FastMgr.removeANR();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Uploads on every resume, without the network and config checks made in `startUploadLog`.
        FastMgr.upload();
    }

    @Override
    public void onDestroy() {
        FastMgr.onDestroy();
        super.onDestroy();
    }


    @Override
    protected boolean onExecute(String action, JSONArray jsonArray, CallbackWrapper callback) {
        // Every action returns true; unknown ones get an error callback. "test_crash_83jd9zPvM1"
        // only starts `CrashTestActivity` and never calls the callback.
        switch (action) {
            case "setFastConfig":
                setFastConfig(jsonArray, callback);
                break;
            case "getBasicInformation":
                getBasicInformation(callback);
                break;
            case "setLogLevelByJson":
                setLogLevelByJson(jsonArray, callback);
                break;
            case "writeToFile":
                writeToFile(jsonArray, callback);
                break;
            case "setExtraLogs":
                setExtraLogs(jsonArray, callback);
                break;
            case "startUploadLog":
                startUploadLog(callback);
                break;
            case "sendHeart":
                sendHeart(jsonArray, callback);
                break;
            case "setLogMaxSize":
                setLogMaxSize(jsonArray, callback);
                break;
            case "setCompressionNumber":
                setCompressionNumber(jsonArray, callback);
                break;
            case "test_crash_83jd9zPvM1":
                activity.startActivity(new Intent(activity, CrashTestActivity.class));
                break;
            default:
                callback.defError("invalid action, action is " + action);
                break;
        }
        return true;
    }

    /**
     * 设置日志配置参数
     *
     * @param jsonArray config 配置参数
     * @param callback setFastConfig执行状态返回
     */
    private void setFastConfig(JSONArray jsonArray, CallbackWrapper callback) {
        // The config object is required and is passed to `FastMgr` unchanged.
        JSONObject jsonObject = jsonArray.optJSONObject(0);
        if (jsonObject == null) {
            callback.paramsError("config不能为空");
            return;
        }
        FastMgr.setFastConfig(activity, jsonObject);
        callback.success();
    }

    /**
     * 获取当前手机基本信息
     * @param callback 获取手机信息
     */
    private void getBasicInformation(CallbackWrapper callback) {
        try {
            // The device info from `FastMgr` is the success payload; a `JSONException` is reported
            // by its `toString`.
            callback.success(FastMgr.getDeviceInfo(activity));
        } catch (JSONException ex) {
            ex.printStackTrace();
            callback.defError(ex.toString());
        }
    }

    /**
     * 设置当前日志采集类型
     *
     * @param jsonArray 第一项为日志类型数组，为空时清除采集类型
     * @param callback 设置结果
     */
    private void setLogLevelByJson(JSONArray jsonArray, CallbackWrapper callback) {
        // A missing or empty array stores "" as the capture level, which clears all types.
        JSONArray levels = jsonArray.optJSONArray(0);
        if (levels == null || levels.length() == 0) {
            FastMgr.setLogCaptureLevel(activity, "");
            callback.success();
            return;
        }
        StringBuilder builder = new StringBuilder();
        try {
            // Each entry is lowercased and checked, and the first unsupported type aborts with
            // nothing stored. Example: ["Event","RECORD"] stores "event,record," with a trailing
            // comma.
            for (int i = 0; i < levels.length(); i++) {
                String level = levels.getString(i).toLowerCase();
                if (!FastMgr.isSupportLevel(level)) {
                    callback.defError("不支持此日志类型：" + level);
                    return;
                }
                builder.append(level).append(",");
            }
        } catch (Exception e) {
            callback.defError(e.getMessage());
            return;
        }
        FastMgr.setLogCaptureLevel(activity, builder.toString());
        callback.success();
    }

    /**
     * 日志写入
     *
     * 如果没有开启该类型日志的采集，无法写入
     *
     * @param jsonArray 第一项为日志内容，第二项为日志类型，值为：
     *                  event 普通日志
     *                  record 内容为JSON数组的日志
     * @param callback 写入结果
     */
    private void writeToFile(JSONArray jsonArray, CallbackWrapper callback) {
        // Missing items default to "", so an absent log fails at once and an absent type fails the
        // type check.
        String log = jsonArray.optString(0, "");
        String type = jsonArray.optString(1, "");
        if (StrUtils.isEmpty(log)) {
            callback.paramsError("log不能为空");
            return;
        }
        if (!StrUtils.isEmpty(type)
                && (type.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase())
                || type.equals(PrefsMgr.CaptureType.RECORD.name().toLowerCase()))) {
            // Each type also needs its own capture switch in preferences, which
            // `setLogLevelByJson` sets.
            if (type.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase()) && !PrefsMgr.isOpenEventLog(activity)) {
                callback.defError("未打开普通日志写入类型");
                return;
            }
            if (type.equals(PrefsMgr.CaptureType.RECORD.name().toLowerCase()) && !PrefsMgr.isOpenRecordLog(activity)) {
                callback.defError("需要使用setLogLevelByJson打开普通日志写入类型或者崩溃日志类型其中一种");
                return;
            }
            try {
                if (type.equals(PrefsMgr.CaptureType.EVENT.name().toLowerCase())) {
                    FastMgr.writeLog(log);
                } else {
                    // Record content must parse as a JSON array; otherwise the `JSONException`
                    // becomes an error callback.
                    FastMgr.writeLog(new JSONArray(log));
                }
                callback.success();
            } catch (JSONException | InterruptedException e) {
                e.printStackTrace();
                // Restores the thread's interrupt flag before reporting, so callers further up can
                // still see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread()
                            .interrupt();
                }
                callback.defError(e.toString());
            }
        } else {
            callback.paramsError("采集的日志类型出错");
        }
    }

    /**
     * 发送ANR检测心跳
     * @param jsonArray 第一项为心跳间隔，默认2500
     * @param callback ANR日志开关未开启时返回错误
     */
    private void sendHeart(JSONArray jsonArray, CallbackWrapper callback) {
        // The interval defaults to 2500 when the first item is missing or not a number.
        int time = jsonArray.optInt(0, 2500);
        // The heartbeat is tied to the web view's view, and `heart` returns false when ANR logging
        // is switched off.
        if (FastMgr.heart(activity, webView.getView(), time)) {
            Timber.d("LogRunner receiver anr heart");
            callback.success();
        } else {
            callback.defError("ANR日志开关未开启");
        }
    }

    /**
     * 设置最大采集日志存储限制
     * @param jsonArray maxLogSize
     * @param callback 回调
     */
    private void setLogMaxSize(JSONArray jsonArray, CallbackWrapper callback) {
        // Defaults to 200 when no number is given.
        long maxSize = jsonArray.optLong(0, 200);
        FastMgr.setMaxLogSize(activity, maxSize);
        callback.success();
    }

    /**
     * 配置压缩文件个数
     * @param jsonArray 第一项为包含event和record个数的对象
     * @param callback 回调
     */
    private void setCompressionNumber(JSONArray jsonArray, CallbackWrapper callback) {
        JSONObject jsonObject = jsonArray.optJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        // A missing object or key falls back to 10 event archives and 5 record archives.
        int eventMax = jsonObject.optInt("event", 10);
        int recordMax = jsonObject.optInt("record", 5);
        FastMgr.setMaxZipCount(activity, eventMax, recordMax);
        callback.success();
    }

    /**
     * 设置log的Extra信息
     *
     * @param jsonArray extra信息
     * @param callback 设置完成或异常信息返回
     */
    private void setExtraLogs(JSONArray jsonArray, CallbackWrapper callback) {
        // Like `setFastConfig`, this needs an object as its first argument.
        JSONObject jsonObject = jsonArray.optJSONObject(0);
        if (jsonObject == null) {
            callback.paramsError("config不能为空");
            return;
        }
        FastMgr.setExtraLogs(activity, jsonObject);
        callback.success();
    }

    /**
     * 使用此方法，可立即上传日志
     *
     * @param callback 日志上传结果
     */
    private void startUploadLog(CallbackWrapper callback) {
        // Needs a usable network and a non-empty "fast_config" preference. Success is sent as soon
        // as `FastMgr.upload` returns.
        if (!SystemHelper.isNetworkValid(activity)) {
            callback.defError("网络不可用，上传失败");
            return;
        }
        String fastConfig = PrefsMgr.get(activity)
                .getString("fast_config", "");
        if (TextUtils.isEmpty(fastConfig)) {
            callback.defError("请先使用setFastConfig配置必要参数");
            return;
        }
        FastMgr.upload();
        callback.success();
    }

}
