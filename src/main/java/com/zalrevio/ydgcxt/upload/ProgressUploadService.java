/*
 * Runs one photo upload through UploadClient.upload on the caller's thread, reporting to a single
 * Cordova callback. Progress results keep the callback open, and the final success or failure
 * result closes it. lastTimeStamp throttles progress so updates are at least entity.interval ms
 * apart, and the first one passes because the field starts at -1.
 */
package com.zalrevio.ydgcxt.upload;

import android.app.Application;

import com.loopj.android.http.RequestParams;
import com.zalrevio.plugin.MUpload;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one photo at once for syncUploadData, on the calling thread (the request of
 * PhotoUploadService, with no business record). Sends {code:0, data:{progress}} as it goes, at
 * most once per interval, then {code:0, data:{localResourceId, picId, url}}, or an error
 * {code:-1, message}.
 */
public class ProgressUploadService {

	private Application application;
	private CallbackContext callbackContext;
	private MUpload.SyncUploadEntity entity;
	private long lastTimeStamp = -1;

	public ProgressUploadService(Application application, CallbackContext callbackContext, MUpload.SyncUploadEntity entity) {
		this.application = application;
		this.callbackContext = callbackContext;
		this.entity = entity;
	}

	public void upload() {
		RequestParams params = new RequestParams();
		params.put("picId", entity.picId);
		params.put("tenantId", entity.tenantId);
		// The boolean is sent as 1 or 0.
		params.put("isOriginal", entity.isOriginal ? 1 : 0);
		params.put("remark", entity.remark);
		String url = UploadClient.upload(application, "photo", entity.localResourceId, params, new UploadClient.ProgressListener() {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// E.g. 512 of 2048 bytes gives 25; a totalSize of 0 yields 0 or Integer.MAX_VALUE
				// after the cast, and neither 100 nor more is sent.
				int progress = (int) ((float) bytesWritten / (float) totalSize * 100);
				long currentTimeStamp = System.currentTimeMillis();
				// 100 is not sent here: the result follows.
				if (progress < 100 && currentTimeStamp - lastTimeStamp >= entity.interval) {
					lastTimeStamp = currentTimeStamp;
					JSONObject data = new JSONObject();
					try {
						data.put("progress", progress);
					} catch (JSONException e) {
					}
					send(PluginResult.Status.OK, 0, "", data, true);
				}
			}
		});
		// A null url means the upload failed; this error result closes the callback.
		if (url == null) {
			send(PluginResult.Status.ERROR, -1, "上传失败", null, false);
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("localResourceId", entity.localResourceId);
			data.put("picId", entity.picId);
			data.put("url", url);
		} catch (JSONException e) {
		}
		send(PluginResult.Status.OK, 0, "", data, false);
	}

	private void send(PluginResult.Status status, int code, String message, JSONObject data, boolean keepCallback) {
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("message", message);
			// putOpt skips a null data, so the error result carries only code and message.
			result.putOpt("data", data);
		} catch (JSONException e) {
		}
		PluginResult pluginResult = new PluginResult(status, result);
		// Keeping the callback lets the later progress updates and the final result reach the same
		// JavaScript callback.
		pluginResult.setKeepCallback(keepCallback);
		callbackContext.sendPluginResult(pluginResult);
	}
}
