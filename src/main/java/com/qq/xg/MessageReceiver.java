/*
 * Receives push-service callbacks and logs the outcome of each one. For notifications that are
 * shown, or clicked from the notification bar, it builds a JSON object with title, content and
 * customContent. It sends that object to the matching static callback context on MPush, either
 * NotificationArriveCallbackContext or NotificationClickCallbackContext. If that context is null,
 * the event is only logged. Registration, unregistration, tag and text-message callbacks only
 * write log lines.
 */
package com.qq.xg;

import android.content.Context;

import com.zalrevio.plugin.MPush;
import com.zalrevio.util.LogUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onNotifactionShowedResult(Context context,XGPushShowedResult notifiShowedRlt) {
		// A null context or result ends the callback before anything is logged or sent.
		if(context == null || notifiShowedRlt == null){
			return;
		}
		LogUtil.i(this.getClass(), "msgId:"+notifiShowedRlt.getMsgId());
		LogUtil.i(this.getClass(), "title:"+notifiShowedRlt.getTitle());
		LogUtil.i(this.getClass(), "content:"+notifiShowedRlt.getContent());
		LogUtil.i(this.getClass(), "customContent:"+notifiShowedRlt.getCustomContent());
		try{
			JSONObject  obj = new JSONObject();
			obj.put("title", notifiShowedRlt.getTitle());
			obj.put("content", notifiShowedRlt.getContent());
			obj.put("customContent", notifiShowedRlt.getCustomContent());
			PluginResult tPluginResult = new PluginResult(PluginResult.Status.OK, obj);
			LogUtil.i(this.getClass(), obj.toString());
			// Keeping the Cordova callback alive lets every later notification reuse the same
			// JavaScript callback instead of consuming it after the first result.
			tPluginResult.setKeepCallback(true);
			if(MPush.NotificationArriveCallbackContext != null){
				MPush.NotificationArriveCallbackContext.sendPluginResult(tPluginResult);
			}
		}catch(JSONException e){
			LogUtil.i(this.getClass(), e);
		}
	}

	@Override
	public void onUnregisterResult(Context context,int errorCode) {
		if(context == null){
			return;
		}
		String text = "";
		// An error code of 0 means success; any other code is appended to the failure text.
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		
		LogUtil.i(this.getClass(), text);
	}

	@Override
	public void onSetTagResult(Context context,int errorCode, String tagName) {
		if(context == null){
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		LogUtil.i(this.getClass(), text);
	}

	@Override
	public void onDeleteTagResult(Context context,int errorCode, String tagName) {
		if(context == null){
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		LogUtil.i(this.getClass(), text);

	}
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if(context == null || message == null){
			return;
		}
		String text = "";
		// Only action type 0 (clicked) sends a result; type 2 (cleared) is only logged, and any
		// other type logs an empty string.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + message;
			try{
				JSONObject  obj = new JSONObject();
				obj.put("title", message.getTitle());
				obj.put("content", message.getContent());
				obj.put("customContent", message.getCustomContent());
				PluginResult tPluginResult = new PluginResult(PluginResult.Status.OK, obj);
				LogUtil.i(this.getClass(), obj.toString());
				tPluginResult.setKeepCallback(true);
				if(MPush.NotificationClickCallbackContext != null){
					MPush.NotificationClickCallbackContext.sendPluginResult(tPluginResult);
				}
			}catch(JSONException e){
				LogUtil.i(this.getClass(), e);
			}
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}
		LogUtil.i(this.getClass(), text);
	}

	@Override
	public void onRegisterResult(Context context,
			int errorCode, XGPushRegisterResult message) {
		if(context == null || message == null){
			return;
		}
		String text = "";
		// On success the registration result and the success text are logged; on failure the error
		// code is added.
		if (errorCode == 0) {
			text = message + "注册成功";
			// 在这里拿token
			message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		LogUtil.i(this.getClass(), text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Custom content is parsed only when it is present and non-empty, so plain messages skip
		// JSON parsing.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// key为前台配置的key
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					LogUtil.i(this.getClass(), "get custom value:" + value);
				}
			} catch (JSONException e) {
				// A malformed custom payload prints its stack trace, and the message text below is
				// still logged.
				e.printStackTrace();
			}
		}
		LogUtil.i(this.getClass(), text);
	}
}
