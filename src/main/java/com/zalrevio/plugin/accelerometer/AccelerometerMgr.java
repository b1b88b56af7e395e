/*
 * Wraps the system SensorManager and Vibrator: start() registers this object for the default
 * accelerometer and hands each sample's x, y and z to a single listener until stop(), and
 * vibrate() runs one buzz. Only one listener is held at a time, and a new start() replaces the old
 * one.
 */
package com.zalrevio.plugin.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The accelerometer's samples for one listener, and the vibrator.
 */
public class AccelerometerMgr implements SensorEventListener {

    public interface OnAccelerometerChanged {
        void onChanged(float x, float y, float z);
    }

    private final SensorManager sensorManager;
    private final Vibrator vibrator;
    private OnAccelerometerChanged listener;

    public AccelerometerMgr(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void start(OnAccelerometerChanged listener) {
        // Unregistering first keeps a repeated start() from leaving a second registration, and the
        // old listener gets no more samples.
        stop();
        this.listener = listener;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, and the listener is simply never called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        listener = null;
    }

    public void vibrate(long milliseconds) {
        // VibrationEffect exists from API 26; older versions take the duration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener != null) {
            // The values hold acceleration in m/s² along the device's x, y and z axes.
            listener.onChanged(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
