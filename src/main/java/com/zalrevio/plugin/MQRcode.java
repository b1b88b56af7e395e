/*
 * Starts ScanActivity for scan mode 0 or 1 and keeps the caller's callback. The decoded text comes
 * back through onActivityResult on the thread pool, always with code 0. Any other mode is rejected
 * at once with code -1.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.zxing.ScanActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码插件
 *
 */
public class MQRcode extends CordovaPlugin {

	/**
	 * Used both as the JSON parameter name and as the Intent extra key read by ScanActivity.
	 */
	public static final String SCAN_MODE = "scanMode";// 扫描模式
	public static final String CALL_BACK = "call_back";
	
	/**
	 * Checked in onActivityResult, where any other request code is ignored.
	 */
	private final int REQUEST_CODE_SCAN = 256;// 二维码扫描页
	
	/**
	 * Used as the default when the parameter object lacks scanMode, so the check below rejects it.
	 * With no parameter object at all, scanMode stays 0 and scanning starts.
	 */
	private final int INVALID_SCAN_MODE = -1;//参数错误模式
	
    private CallbackContext scanCallBack;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean ok = true;
        if (action.equals("scan")) {
        	// Kept in a field because the answer arrives in onActivityResult. A later scan call
        	// replaces it.
        	scanCallBack = callbackContext;
        	
        	//缺省参数
            int scanMode = 0;
            
            JSONObject paramObj = args.optJSONObject(0);
            if(paramObj!=null){
            	scanMode = paramObj.optInt(SCAN_MODE, INVALID_SCAN_MODE);
            }
            
            //校验参数，仅支持模式0和1
            if(scanMode == 0 || scanMode == 1){
            	Intent intent = new Intent();
            	intent.setClass(cordova.getActivity(), ScanActivity.class);
            	intent.putExtra(SCAN_MODE, scanMode);
            	cordova.startActivityForResult(this, intent, REQUEST_CODE_SCAN);
            	
            }else{
            	JSONObject result = new JSONObject();
				
				result.put("code", -1);
				result.put("message", "参数不合法");
					
				if(callbackContext!=null){
					callbackContext.error(result);
				}
            }
        }else{
        	ok = false;
        }

        return ok;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The thread-pool task is started for every result, but only request code 256 produces an
        // answer.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {
            	try {
                	if(requestCode == REQUEST_CODE_SCAN){
                		JSONObject result = new JSONObject();
                		
                		result.put("code", 0);
						result.put("message", "");
                	
						// A cancel or a missing Intent still succeeds with code 0 and an empty
						// data string, so the page cannot tell it apart from an empty scan.
						if (resultCode == Activity.RESULT_OK && data != null) {
							String qrResult = data.getStringExtra("result");// 二维码内容
							
							result.put("data", qrResult);
							
						}else{//未扫描到内容，返回空数据
							result.put("data", "");
						}
						
						if(scanCallBack!=null){
						
							scanCallBack.success(result);
						}
    					
                	}
				} catch (JSONException e) {
					// A JSON failure is sent as a plain string through the error channel.
					if(scanCallBack!=null){
						scanCallBack.error(e.toString());	
					}
				}
            }
        });
    }

    @Override
    public void onDestroy() {
    }

}
