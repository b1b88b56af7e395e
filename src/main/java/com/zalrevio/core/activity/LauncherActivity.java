/*
 * Starts DaemonActivity on the next main-looper pass after creation, with no transition animation,
 * then finishes itself so it does not stay on the back stack.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Launcher
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LauncherActivity.this, DaemonActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

}
