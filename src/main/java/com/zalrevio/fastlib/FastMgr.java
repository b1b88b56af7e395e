package com.zalrevio.fastlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.log.ANRRunner;
import com.zalrevio.fastlib.log.LogRunner;
import com.zalrevio.fastlib.log.LogTask;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.Utils;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastMgr {

    public static Context context;

    public static ExecutorService executorService;

    /**
     * Handler() with no arguments binds to the Looper of the thread that first loads this class,
     * so that thread must have one.
     */
    public static final Handler handler = new Handler();

    private FastMgr() {
        // 私有构造方法，防止外部实例化
    }


    /**
     * Stores the start timestamp in the SharedPreferences object for the given context
     * and keeps the context and executorService for later tasks.
     * @param context   The context to use.
     * @param executorService  The executorService to use.
     */
    public static void initStartTimestamp(Context context, ExecutorService executorService) {
        // Stored as a string; getDeviceInfo reads it back and yields an empty string if this has
        // not run yet.
        long startTimestamp = System.currentTimeMillis();
        SharedPreferences.Editor prefs = PrefsMgr.get(context).edit();
        prefs.putString("start_timestamp", String.valueOf(startTimestamp));
        prefs.apply();
        FastMgr.context = context;
        FastMgr.executorService = executorService;
        // The list is also cleared in onDestroy, so each init/destroy cycle starts empty.
        FileMgr.upZipFilesCopyOnWriteList.clear();
    }

    /**
     * 上传日志文件
     */
    public static void upload() {
        FastMgr.addTask(new LogTask(1));
    }

    /**
     * 执行任务
     *
     * @param logTask 日志任务实体
     */
    public static void addTask(LogTask logTask) {
        // Tasks are dropped silently before initStartTimestamp or after onDestroy.
        if (executorService != null && context != null) {
            executorService.submit(new LogRunner(context, logTask));
        }
    }

    /**
     * 写日志
     *
     * @param content 日志内容
     * @throws InterruptedException 中断异常
     */
    public static void writeLog(String content) throws InterruptedException {
        // Null or empty content writes nothing.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        LogTask logTask = new LogTask(0);
        logTask.setContent(content);
        addTask(logTask);
    }

    /**
     * 添加日志记录任务。
     *
     * @param fileContentArray 由包含文件名和文件内容信息的 JSONObjects 组成的 JSONArray。
     * @throws InterruptedException 当线程在等待期间被中断时抛出异常。
     */
    public static void writeLog(JSONArray fileContentArray) throws InterruptedException {
        if (fileContentArray == null) {
            return;
        }
        // One task per element; a malformed element is skipped and the rest still go out. Missing
        // keys become empty strings through optString.
        for (int i = 0; i < fileContentArray.length(); i++) {
            LogTask logTask = new LogTask(0);
            logTask.setEventType(2);
            try {
                JSONObject item = fileContentArray.getJSONObject(i);
                logTask.setFilename(item.optString("filename"));
                logTask.setContent(item.optString("filecontent"));
                FastMgr.addTask(logTask);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置额外的日志信息。
     *
     * @param extraLogs 扩展信息json
     */
    public static void setExtraLogs(Context context, JSONObject extraLogs) {
        SharedPreferences.Editor prefs = PrefsMgr.get(context).edit();
        prefs.putString("extra_log", extraLogs.toString());
        prefs.apply();
    }

    /**
     * 设置上报到fast的log参数
     *
     * @param params log参数
     */
    public static void setFastConfig(Context context, JSONObject params) {
        SharedPreferences.Editor prefs = PrefsMgr.get(context).edit();
        prefs.putString("fast_config", params.toString());
        prefs.apply();
    }


    /**
     * 获取设备信息。
     *
     * @return 包含设备信息的 JSONObject。
     * @throws JSONException 当出现 JSON 处理错误时抛出异常。
     */
    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        DeviceInfo deviceInfo = DataProvider.getDeviceInfo(context);
        JSONObject object = new JSONObject();
        object.put("m_is_root", deviceInfo.getIsRoot());
        object.put("m_cpu_architectures", deviceInfo.getCpu());
        object.put("m_app_channel", deviceInfo.getChannel());
        object.put("m_app_id", deviceInfo.getApplicationId());
        object.put("m_app_version", deviceInfo.getVersion());
        object.put("device_orientation", deviceInfo.getOrientation());
        object.put("network", deviceInfo.getNetwork());
        object.put("m_available_ram", deviceInfo.getAvailableRam());
        object.put("m_available_rom", deviceInfo.getAvailableRom());
        object.put("device_manufacturer", deviceInfo.getManufacturer());
        object.put("device_model", deviceInfo.getModel());
        object.put("user_id", deviceInfo.getDeviceId());
        object.put("os_name", Utils.getOsName());
        object.put("os_version", Utils.getOsVersion());
        object.put("start_timestamp",
                PrefsMgr.get(context).getString("start_timestamp", ""));
        return object;
    }

    /**
     * 设置日志捕获等级。
     *
     * @param level 日志等级
     */
    public static void setLogCaptureLevel(Context context, String level) {
        // apply() updates the in-memory preferences at once, so the check that follows reads the
        // new level and cancels any pending ANR check when ANR logging is off.
        PrefsMgr.get(context).edit().putString("capture_level_string", level).apply();
        if (!PrefsMgr.isOpenANRLog(context)) {
            removeANR();
        }
    }


    /**
     * 设置最大日志文件大小。
     *
     * @param maxLogSize 最大日志文件大小，不大于 0 时使用默认值 200。
     */
    public static void setMaxLogSize(Context context, long maxLogSize) {
        // Zero or negative sizes fall back to 200.
        maxLogSize = maxLogSize <= 0 ? 200L : maxLogSize;
        PrefsMgr.get(context).edit().putLong("max_log_size", maxLogSize).apply();
    }

    /**
     * 判断是否是支持的日志等级。
     *
     * @param level 日志等级。
     * @return 如果是支持的日志等级，则返回 true，否则返回 false。
     */
    public static boolean isSupportLevel(String level) {
        if (!TextUtils.isEmpty(level)) {
            for (String s : PrefsMgr.LEVEL_LIST) {
                // Exact, case-sensitive match against PrefsMgr.LEVEL_LIST; a null or empty level
                // is never supported.
                if (TextUtils.equals(s, level)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the maximum zip counts for events and records; non-positive values fall back to 10.
     * @param context  The context to use.
     * @param maxEventCount  The maximum event zip count.
     * @param maxRecordCount  The maximum record zip count.
     */
    public static void setMaxZipCount(Context context, int maxEventCount, int maxRecordCount) {
        // Each count is checked and stored on its own, so one bad value does not affect the other.
        maxEventCount = maxEventCount <= 0 ? 10 : maxEventCount;
        PrefsMgr.get(context).edit().putInt("max_zip_event_count", maxEventCount).apply();
        maxRecordCount = maxRecordCount <= 0 ? 10 : maxRecordCount;
        PrefsMgr.get(context).edit().putInt("max_zip_record_count", maxRecordCount).apply();
    }

    /**
     * Schedules the ANR check after twice the heartbeat timeout.
     *
     * @param context  The context object.
     * @param decorView     The decor view of the activity.
     * @param heartBeatTimeout  The heartbeat timeout in milliseconds.
     * @return false if ANR logging is not enabled, otherwise true.
     */
    public static boolean heart(Context context, View decorView, int heartBeatTimeout) {
        if (!PrefsMgr.isOpenANRLog(context)) {
            return false;
        }
        ANRRunner.getInstance().setView(decorView);
        // 删除上一次消息，检测卡顿情况
        handler.removeCallbacks(ANRRunner.getInstance());
        // Each heartbeat pushes the check back, so ANRRunner runs only when no heartbeat arrives
        // for twice the timeout: a 3000 ms timeout gives 6000 ms. The 2L keeps the product in long
        // so a large int cannot overflow.
        handler.postDelayed(ANRRunner.getInstance(), heartBeatTimeout * 2L);
        return true;
    }

    /**
     * Removes the ANR runnable from the handler.
     *
     * @see Handler
     */
    public static void removeANR() {
        handler.removeCallbacks(ANRRunner.getInstance());
    }


    /**
     * Called when the app is destroyed.
     */
    public static void onDestroy() {
        // shutdown() lets already submitted tasks finish but accepts no new ones; clearing the
        // fields afterwards makes addTask a no-op.
        if (executorService != null) {
            executorService.shutdown();
        }
        FileMgr.upZipFilesCopyOnWriteList.clear();
        executorService = null;
        context = null;
    }
}
