/*
 * Launch screen that decides whether the bundled web assets must be unpacked before MainActivity
 * opens. If WWWUtil reports no release WWW, or the stored version code differs from the installed
 * one, the assets zip is copied first. Otherwise MainActivity opens after SPLASH_DISPLAY_LENGTH.
 * It also joins the ActivityUtil stack and registers a NetworkReceiver, like BaseActivity.
 */
package com.zalrevio.ydgcxt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalrevio.plugin.MUpload;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MyAppUtil;
import com.zalrevio.util.SpfUtil;
import com.zalrevio.util.WWWUtil;
import com.zalrevio.util.ZipUtil;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import org.apache.cordova.CordovaActivity;

public class SplashActivity extends CordovaActivity {
  private final int SPLASH_DISPLAY_LENGTH = 2000; // 延迟

  private NetworkReceiver networkReceiver = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    XGPushManager.registerPush(this);
    XGPushClickedResult click = XGPushManager.onActivityStarted(this);

    // A non-null result means a push notification launched this. If other activities sit below it
    // in the task, finishing shows them instead of a second splash.
    if (click != null) { // 判断是否来自信鸽的打开方式
      if (!this.isTaskRoot()) {
        // 应用已在运行时关闭此启动页
        finish();
        return;
      }
    }

    ActivityUtil.getActivityManager().pushActivity(this);

    setContentView(R.layout.activity_splash);

    if (!WWWUtil.isReleaseWWWAvailable()) {
      copyAssetsAndJump2Main();
    } else {
      // Defaults to -1 when nothing is stored, so a first run always unpacks. Cached 5 with
      // installed 6 also unpacks; cached 6 with installed 6 takes the delayed path.
      int cache_version_code = (Integer)SpfUtil.getValue("cache_version_code",-1);
      int current_version_code = MyAppUtil.getVersionCode();
      LogUtil.i(getClass(), "cache_version_code=" + cache_version_code + " current_version_code="
          + current_version_code);
      if (current_version_code != cache_version_code) {
        // 直接更新版本
        copyAssetsAndJump2Main();
      } else {
        // 延迟跳转
        new Handler().postDelayed(new Runnable() {
          public void run() {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(mainIntent);
            SplashActivity.this.finish();
          }
        }, SPLASH_DISPLAY_LENGTH);
      }
    }
    // 覆盖缓存的版本号
    SpfUtil.setValue("cache_version_code",MyAppUtil.getVersionCode());
    
    networkReceiver = new NetworkReceiver();
    NetworkReceiver.registerReceiver(this,networkReceiver);
  }

  private void copyAssetsAndJump2Main() {
    LogUtil.i(getClass(), "copyAssetsAndJump2Main");
    // The copy runs off the main thread. MainActivity is started through runOnUiThread only after
    // copyAssetsZip2Release returns.
    new Thread(new Runnable() {
      @Override
      public void run() {
        ZipUtil.copyAssetsZip2Release(SplashActivity.this.getApplicationContext());

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(mainIntent);
            SplashActivity.this.finish();
          }
        });
      }
    }).start();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (!ActivityUtil.isAppOnForeground(this))
      MUpload.startUploadService();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ActivityUtil.getActivityManager().popActivity(this);
    NetworkReceiver.unRegisterReceiver(this,networkReceiver);
  }
}
