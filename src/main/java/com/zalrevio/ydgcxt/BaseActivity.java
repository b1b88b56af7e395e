/*
 * Base for activities that stay on the ActivityUtil stack and keep a NetworkReceiver registered
 * for their whole lifetime. onCreate pushes and registers, and onDestroy pops and unregisters.
 * When a stop leaves the app out of the foreground, onStop starts the MUpload upload service.
 */
package com.zalrevio.ydgcxt;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.plugin.MUpload;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;

public class BaseActivity extends Activity {
  private NetworkReceiver networkReceiver = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActivityUtil.getActivityManager().pushActivity(this);
      networkReceiver = new NetworkReceiver();
      NetworkReceiver.registerReceiver(this, networkReceiver);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    if(!ActivityUtil.isAppOnForeground(this))
      MUpload.startUploadService();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ActivityUtil.getActivityManager().popActivity(this);
    NetworkReceiver.unRegisterReceiver(this, networkReceiver);
  }
}
