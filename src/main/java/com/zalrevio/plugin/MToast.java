/*
 * Shows a native toast whose text comes from the web layer, through "toast", the only action this
 * plugin handles.
 */
package com.zalrevio.plugin;

import com.zalrevio.util.StringUtils;
import com.zalrevio.util.ToastUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MToast extends CordovaPlugin {
	/**
	 * 初始化函数
	 * @param cordova
	 * @param webView
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		boolean handled = false;
		if (action.equals("toast")){
			handled = true;
			boolean isParamValid=false;
			// A call counts as valid only when the first argument is an object with a non-empty
			// content string; the toast is then shown and no callback is sent.
			JSONObject paramObj = args.optJSONObject(0);
			if(paramObj!=null){
				String content=paramObj.optString("content");
				if(!StringUtils.isNull(content)){
					isParamValid=true;
					ToastUtil.showToastDefault(cordova.getActivity(), content);
				}
			}
			if(!isParamValid){
				if(callbackContext!=null){
					try {
						// Invalid input is answered with code -1; a JSON failure while building
						// that reply is ignored, leaving the call without an answer.
						callbackContext.error(buildCallBackNoDataNode(-1, "参数错误"));
					} catch (JSONException e) {
					}
				}
			}

		}
		
		return handled;
	}

	private JSONObject buildCallBackNoDataNode(int code,String message) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", code);
		jsonObject.put("message", message);
		return jsonObject;
	}
	@Override
    public void onDestroy() {
    }
}
