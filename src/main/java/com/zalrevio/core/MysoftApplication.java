package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;
import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.MySoftDataManager;
import com.zalrevio.util.WWWUtil;

import java.io.File;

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
        // The released web content (<files>/www) and a downloaded update waiting to be deployed.
        WWWUtil.RELEASE_WWW_PATH = getFilesDir().getPath();
        WWWUtil.TEMP_WWW_PATH = new File(getFilesDir(), "temp_www").getPath();
        // The database of the upload queue (the com.zalrevio.db entities, see the manifest's meta-data).
        SugarContext.init(this);
        MysoftMgr.onCreate(this);
    }

}
