package com.zalrevio.ydgcxt;

import android.os.Bundle;

import com.zalrevio.plugin.MUpload;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.WWWUtil;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;

/**
 * Shows the released web app (WWWUtil.getReleaseIndexHtml()), once SplashActivity has put it in
 * place. Like SplashActivity it extends CordovaActivity, so it repeats the stack push/pop,
 * receiver registration and upload-on-stop of BaseActivity itself.
 */
public class MainActivity extends CordovaActivity {

  private NetworkReceiver networkReceiver = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityUtil.getActivityManager().pushActivity(this);
    loadUrl("file://" + WWWUtil.getReleaseIndexHtml());

    networkReceiver = new NetworkReceiver();
    NetworkReceiver.registerReceiver(this, networkReceiver);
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
    NetworkReceiver.unRegisterReceiver(this, networkReceiver);
  }

  @Override
  protected CordovaInterfaceImpl makeCordovaInterface() {
    return new CordovaInterfaceImplExtension(this) {
      @Override
      public Object onMessage(String id, Object data) {
        return MainActivity.this.onMessage(id, data);
      }
    };
  }

}
