/*
 * Listens to accelerometer readings from AccelerometerMgr and forwards them to the web page
 * through one kept callback, in one of two modes chosen by shakeThreshold. "start" sets the
 * threshold to 0, so every reading is sent as x, y and z. "startEvent" sets a threshold, 3000
 * unless the page gives one, so only fast enough changes fire an empty success. Both actions store
 * the callback before starting the manager, because onChanged reports through it. "stop" and
 * "vibration" act on the same manager, which initialize creates.
 */
package com.zalrevio.plugin;

import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.accelerometer.AccelerometerMgr;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加速度传感器
 */
public class AccelerometerPlugin extends BaseCordovaPlugin implements AccelerometerMgr.OnAccelerometerChanged {

    private AccelerometerMgr accelerometerMgr;

    /**
     * 摇一摇阈值，速度达到该值时回调；为0时回传原始加速度数据
     */
    private long shakeThreshold;
    /**
     * Time of the last sample used for shake detection, in milliseconds; it is read and updated
     * only in threshold mode.
     */
    private long lastUpdateTime = 3000;

    /**
     * The previous reading, so each shake check compares against the sample that last passed the
     * 70 ms gate.
     */
    private float lastX, lastY, lastZ;
    private CallbackWrapper eventCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        accelerometerMgr = new AccelerometerMgr(activity);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "start":
                eventCallback = callback;
                shakeThreshold = 0;
                if (accelerometerMgr != null) {
                    accelerometerMgr.start(this);
                }
                break;
            case "startEvent":
                eventCallback = callback;
                JSONObject data = args.optJSONObject(0);
                if (data == null) {
                    data = new JSONObject();
                }
                // A missing or non-object first argument becomes an empty object, so the threshold
                // falls back to 3000.
                shakeThreshold = data.optLong("shakeThreshold", 3000);
                if (accelerometerMgr != null) {
                    accelerometerMgr.start(this);
                }
                break;
            case "stop":
                if (accelerometerMgr != null) {
                    accelerometerMgr.stop();
                    callback.success();
                }
                break;
            case "vibration":
                if (accelerometerMgr != null) {
                    accelerometerMgr.vibrate(300);
                    callback.success();
                }
                break;
            default:
                callback.defError("not support " + action);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Only the threshold is saved; the callback and the previous sample are not kept
            // across a restore.
            state.putLong("shakeThreshold", shakeThreshold);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state != null) {
            shakeThreshold = state.getLong("shakeThreshold");
        }
    }

    @Override
    public void onChanged(float x, float y, float z) {
        // A positive threshold selects shake mode, and zero selects raw mode.
        if (shakeThreshold > 0) {
            long currentUpdateTime = System.currentTimeMillis();
            long timeInterval = currentUpdateTime - lastUpdateTime;
            // 设定间隔时间，太频繁没有意义
            if (timeInterval < 70) {
                return;
            }
            lastUpdateTime = currentUpdateTime;

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            lastX = x;
            lastY = y;
            lastZ = z;
            // 根据两次采样的加速度变化量和时间间隔计算摇动速度
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
            if (speed >= shakeThreshold) {
                // keep(true) leaves the callback open, so later shakes and readings can report
                // through it again.
                eventCallback.keep(true).success();
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("x", x);
                json.put("y", y);
                json.put("z", z);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventCallback.keep(true).success(json);
        }
    }
}
