/*
 * Registers the device with the XG push service and reports its device id and token to the page.
 * It also stores the page's callbacks for notification clicks and notification arrivals in public
 * static fields. Every action, known or not, receives a NO_RESULT with keep-callback, so each
 * callback stays open for later results.
 */
package com.zalrevio.plugin;

import com.zalrevio.util.DeviceUtil;
import com.zalrevio.util.LogUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class MPush extends CordovaPlugin {

    /**
     * Being static, it outlives this plugin instance. Each listenNotificationClicked call replaces
     * the previous callback.
     */
    public static CallbackContext NotificationClickCallbackContext = null;//点击通知回调函数
    
    /**
     * Set by listenNotificationArrived, and likewise replaced by each new call.
     */
    public static CallbackContext NotificationArriveCallbackContext = null;//消息到达回调函数

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (action.equals("startWork")) {

            // Registration is started from Cordova's thread pool. Its outcome arrives later
            // through the XGIOperateCallback.
            cordova.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    // 注册推送
            		XGPushManager.registerPush(cordova.getActivity().getApplicationContext(), new XGIOperateCallback() {

            			@Override
            			public void onSuccess(Object data, int flag) {
            				// The token is read from XGPushConfig at the moment registration
            				// succeeds and is sent again in the result below.
            				LogUtil.i(this.getClass(), "+++ register push sucess. token:" + XGPushConfig.getToken(cordova.getActivity()));
            				
            				try {
            					JSONObject result = new JSONObject();
            					
								result.put("code", 0);
								result.put("deviceType", "Android");
								result.put("deviceId", DeviceUtil.getDeviceIdWithMD5(cordova.getActivity()));
								result.put("deviceToken", XGPushConfig.getToken(cordova.getActivity()));
								
								PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
	                            // Keeping the callback lets the same JS callback receive further
	                            // results after this one.
	                            pluginResult.setKeepCallback(true);
	                            callbackContext.sendPluginResult(pluginResult);
							} catch (Exception e) {
								LogUtil.i(this.getClass(), e);
							}
            			}

            			@Override
            			public void onFail(Object data, int errCode, String msg) {
            				LogUtil.i(this.getClass(), "+++ register push fail errCode:" + errCode + ",msg:" + msg);
            				
                            try {
                            	JSONObject result = new JSONObject();
            					
								result.put("code", errCode);
								result.put("message", msg);
								
								// Failures carry the service's error code and message, and also
								// keep the callback open.
								PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
	                            pluginResult.setKeepCallback(true);
	                            callbackContext.sendPluginResult(pluginResult);
							} catch (Exception e) {
								LogUtil.i(this.getClass(), e);
							}
            			}
            		});
                    
                }
            });

        } else if (action.equals("listenNotificationClicked")) {
            NotificationClickCallbackContext = callbackContext;
        }else if (action.equals("listenNotificationArrived")) {
        	NotificationArriveCallbackContext = callbackContext;
        }
        
        // Sent for every action, including startWork before registration finishes. For startWork
        // the kept callback later receives the OK or ERROR result.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true); // 必须要执行，否则后续不能回调
        callbackContext.sendPluginResult(pluginResult);
        
        // Always true, so Cordova never reports an unknown action as invalid.
        return true;
    }

    @Override
    public void onDestroy() {
    }

}
