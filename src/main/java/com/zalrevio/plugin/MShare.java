/*
 * Exposes share actions to the web layer through Cordova: registering share keys, sharing a link
 * to QQ, WeChat Moments or WeChat friends, and opening a link in a browser. execute picks a branch
 * by action name. The register and share actions hand their work to the Cordova thread pool and
 * leave the reply to ShareUtil. The browser action runs on the calling thread and answers directly
 * with a JSON object holding code and message. Share payloads are built from the first argument by
 * generateShareContent.
 */
package com.zalrevio.plugin;

import android.app.Activity;

import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.IntentUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.ydgcxt.share.ShareContent;
import com.zalrevio.ydgcxt.share.ShareUtil;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MShare extends CordovaPlugin {
 
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean handled = true;
		if (action.equals("regist")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<String>keyArray=new ArrayList<>();
					// Blank entries are dropped, so a key list like ["a", ""] registers just "a";
					// if the first argument is not an array, an empty list is registered.
					JSONArray paramArray=args.optJSONArray(0);
					if(paramArray!=null){
						for(int i=0;i<paramArray.length();i++){
							String key = StringUtils.getNoneNullString(paramArray.optString(i));
							if (!StringUtils.isNull(key)) {
								keyArray.add(key);
							}
						}
					}
					ShareUtil.getInstance().regist(keyArray,callbackContext);
				}
				
			});
		}else if(action.equals("shareToQQ")){
			JSONObject paramObj = args.optJSONObject(0);
			// The payload is read on the calling thread before the task is queued, so the runnable
			// only touches the final ShareContent.
			final ShareContent shareContent = generateShareContent(paramObj);
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ShareUtil.getInstance().shareToQQ(callbackContext,shareContent);
				}
				
			});
		}else if(action.equals("shareToWechatMoments")){
			JSONObject paramObj = args.optJSONObject(0);
			final ShareContent shareContent = generateShareContent(paramObj);
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ShareUtil.getInstance().shareToWechatMoments(callbackContext,shareContent);
				}
				
			});
		}else if(action.equals("shareToWechatFriends")){
			JSONObject paramObj = args.optJSONObject(0);
			final ShareContent shareContent = generateShareContent(paramObj);
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					ShareUtil.getInstance().shareToWechatFriends(callbackContext,shareContent);
				}
				
			});
		}else if(action.equals("openByBrowser")){
			JSONObject paramObj = args.optJSONObject(0);
			final ShareContent shareContent = generateShareContent(paramObj);
			// The browser is started from the activity that peek returns on the app's activity
			// collection; with none, the call fails with code -1.
			Activity activity=ActivityUtil.getActivityManager().getActivities().peek();
			JSONObject result=new JSONObject();
			if(activity==null||shareContent==null){
				if(callbackContext!=null){
					
					result.put("code", -1);
					result.put("message", "未知错误");
					callbackContext.error(result);
				}
				return true;
			}
			if(StringUtils.isNull(shareContent.url)){
				if(callbackContext!=null){
					result.put("code", -1);
					result.put("message", "参数不合法");
					callbackContext.error(result);
				}
				return true;
			}
			// A true result from openBrowser is answered with code 0 through success, a false one
			// with code -1 through error.
			boolean success=IntentUtil.openBrowser(activity, shareContent.url);
			if(success){
				if(callbackContext!=null){
					result.put("code", 0);
					result.put("message", "打开成功");
					callbackContext.success(result);
				}
			}else{
				if(callbackContext!=null){
					result.put("code", -1);
					result.put("message", "没有可以打开的应用程序");
					callbackContext.error(result);
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	private ShareContent generateShareContent(JSONObject paramObj){
		// Missing keys become empty strings, and a null object yields a ShareContent with only its
		// default field values.
		ShareContent shareContent =new ShareContent();
		if(paramObj!=null){
			shareContent.url = StringUtils.getNoneNullString(paramObj.optString("url"));
			shareContent.title = StringUtils.getNoneNullString(paramObj.optString("title"));
			shareContent.description = StringUtils.getNoneNullString(paramObj.optString("description"));
			shareContent.previewImageURL = StringUtils.getNoneNullString(paramObj.optString("previewImageURL"));
		}
		return shareContent;
	}

	@Override
	public void onDestroy() {

	}



}
