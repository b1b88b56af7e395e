package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.MySoftDataManager;

/**
 * The app's Application: hands the start to MysoftMgr, which runs the AppInit hooks.
 */
public class MysoftApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        APPContext.set(this);
        MySoftDataManager.getInstance().setContext(this);
        DensityUtils.init(this);
        MysoftMgr.attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MysoftMgr.onCreate(this);
    }

}
