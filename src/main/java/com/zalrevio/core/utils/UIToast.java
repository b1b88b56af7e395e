/*
 * Shows short toasts from any thread, posting to the main looper when called off it.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
public class UIToast {

    public static void show(Context context, String text) {
        // Using the application context keeps a finishing activity from being held by a queued
        // toast.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A null text is shown as "null" rather than throwing.
        final String message = String.valueOf(text);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
