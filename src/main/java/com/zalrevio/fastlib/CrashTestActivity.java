package com.zalrevio.fastlib;

import android.app.Activity;
import android.os.Bundle;

import xcrash.XCrash;

/**
 * Opened by MFastLog's hidden test action: it crashes as it opens, so that crash capture and the
 * report on the next start can be checked.
 */
public class CrashTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XCrash.testJavaCrash(false);
    }
}
