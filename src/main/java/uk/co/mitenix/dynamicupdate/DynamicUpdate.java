/*
 * Cordova plugin that downloads a zip of web assets, unpacks it into a temporary www directory and
 * copies that directory over the release www directory, either on its own or when the page calls
 * the "deploy" action. The "updateH5" action reads its settings and starts download(). The HTTP
 * callbacks report throttled progress, then unzip the file and check the result, and then either
 * report or call deploy(). Every result reaches the page as a JSON object with a "code" and a
 * "message" or "progress". 0 means done, 1 means progress, and negative values are failures from
 * -1 to -6.
 */
package uk.co.mitenix.dynamicupdate;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.WWWUtil;
import com.zalrevio.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DynamicUpdate extends CordovaPlugin {

	/**
	 * Application context, set in initialize; download() uses its files directory as the location
	 * of update.zip.
	 */
	Context context;
	/**
	 * Kept from initialize so that results can be posted through Cordova's thread pool, which is
	 * how this class delivers every asynchronous result.
	 */
	CordovaInterface cordovaInterface;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	super.initialize(cordova, webView);
    	cordovaInterface = cordova;
    	context = cordova.getActivity().getApplicationContext();
    }
    
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("updateH5")) {
			try {
				// Settings come as one object in args[0]; a missing or non-object first argument
				// falls through to code -5.
				JSONObject obj = args.optJSONObject(0);
				if (obj != null) {
					String url = StringUtils.getNoneNullString(obj.optString("url", ""));
					// The interval is the minimum gap in milliseconds between progress messages;
					// values under 1000 are raised, so 200 becomes 1000.
					int interval = obj.optInt("interval", 1000);
					boolean autoDeploy = obj.optBoolean("autoDeploy", false);
					if (interval < 1000) {
						interval = 1000;
					}
					// An empty URL is reported as code -4, but the action still returns true
					// because it was recognised.
					if (!TextUtils.isEmpty(url)) {
						download(url, interval, autoDeploy, callbackContext);
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", -4);
						jsonObject.put("message", "url参数不能为空");
						PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
						callbackContext.sendPluginResult(pluginResult);
					}
					return true;
				} else {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", -5);
					jsonObject.put("message", "其他异常");
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
					callbackContext.sendPluginResult(pluginResult);
					return false;
				}
			} catch (Exception e) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", -5);
				jsonObject.put("message", "其他异常");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
				callbackContext.sendPluginResult(pluginResult);
				return false;
			}
			
		} else if (action.equals("deploy")) {
			// Deploying on demand needs an unpacked temp directory that passes the same check used
			// after unzipping; otherwise it reports code -3.
			if (WWWUtil.isTempWWWAvailable()) {
				deploy(callbackContext);
				return true;
			} else {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", -3);
				jsonObject.put("message", "缺少index.html文件");
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
				callbackContext.sendPluginResult(pluginResult);
				return false;
			}
		} else {
			// Unknown actions are answered with code -6 as well as returning false.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", -6);
			jsonObject.put("message", "无法识别的命令 action");
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
			callbackContext.sendPluginResult(pluginResult);
			return false;
		}
	}
	
	/**
	 * Marks the result keepCallback so the page's callback stays registered, which lets progress
	 * messages be followed by a final result; the final results elsewhere omit this flag and so
	 * close the callback.
	 */
	private void sendKeepCallBackPluginResult(final CallbackContext callbackContext, final PluginResult.Status status, final JSONObject message) {
		cordovaInterface.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				PluginResult pluginResult = new PluginResult(status, message);
				pluginResult.setKeepCallback(true);
				
				callbackContext.sendPluginResult(pluginResult);
				LogUtil.i(getClass(), "callBackId:" + callbackContext.getCallbackId() + " message:" + pluginResult.getMessage());
			}
		});
	}
	
	/**
	 * Copies the temp directory onto the release directory on a new thread, then posts code 0
	 * through the thread pool.
	 */
	private void deploy(final CallbackContext callbackContext) {
		// 复制temp_www到www
		new Thread(new Runnable() { // 使用Thread，防止堵塞UI
					public void run() {
						try {
							// copyDirectory overwrites matching files and creates missing ones;
							// files that exist only in the release directory are left in place.
							FileUtils.copyDirectory(new File(WWWUtil.TEMP_WWW_PATH),
									new File(WWWUtil.RELEASE_WWW_PATH));
							DynamicUpdate.this.cordovaInterface.getThreadPool().execute(new Runnable() {
								
								@Override
								public void run() {
									JSONObject jsonObject = new JSONObject();
									try {
										jsonObject.put("code", 0);
										jsonObject.put("message", "发布成功");
									} catch (JSONException e) {
									}
									PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
									callbackContext.sendPluginResult(pluginResult);
								}
							});
							
						} catch (IOException e) {
							// On a copy IOException the error is only logged and no result reaches
							// the callback.
							LogUtil.i(getClass(), e);
						}
					}
				}).start();
	}
	
	/**
	 * Starts an asynchronous GET that writes the response to update.zip in the app's files
	 * directory, then reports through the callbacks below.
	 */
	private void download(String url, final int interval, final boolean autoDeploy, final CallbackContext callbackContext) {
		AsyncHttpClient client = new AsyncHttpClient();

		// A one-element list holds the last send time so the anonymous handler can change it; the
		// starting -1 lets the first progress call pass the interval check.
		final ArrayList<Long> lastTimeStamps = new ArrayList<Long>();// 为了下面使用final
		// 保存最后一次发送数据的时间戳
		lastTimeStamps.add((long) -1);
		try {
			client.get(
					url,
					new FileAsyncHttpResponseHandler(new File(this.context.getFilesDir().getPath() + File.separator
							+ "update.zip"), false, false) {
						@Override
						public void onProgress(long bytesWritten, long totalSize) {
							// Percent of bytes received, truncated: 512 of 2048 bytes gives 0.25 ×
							// 100 = 25.
							final int progress = (int) (((float) bytesWritten / totalSize) * 100);
							try {

								if (callbackContext != null) {
									if (progress <= 100) {
										// 控制更新界面的频率，每interval毫秒最多更新一次
										long lastTimeStamp = lastTimeStamps.get(0);
										long currentTimeStamp = System
												.currentTimeMillis();
										// With interval 1000, a call 400 ms after the last send is
										// dropped, and one 1000 ms or more after it is sent and
										// resets the timestamp.
										if (currentTimeStamp - lastTimeStamp >= interval) {
											lastTimeStamps.set(0, currentTimeStamp);
											JSONObject jsonData = new JSONObject();
											jsonData.put("code", 1);
											jsonData.put("progress", progress);
											sendKeepCallBackPluginResult(callbackContext, PluginResult.Status.OK, jsonData);
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, File response) {
							LogUtil.i(getClass(), "下载成功");
							// 请求成功了
							// 进行解压
							try {
								// The old temp directory is removed first so files from an earlier
								// update cannot mix with the new one.
								File path = new File(WWWUtil.TEMP_WWW_PATH);
								boolean result = FileUtil.deleteFile(path);
								LogUtil.i(getClass(), "解压之前先删除之前的临时temp_www目录 result：" + result);
								// Unpacks the same update.zip file the handler wrote; a false
								// result or an exception both end in onUnzipFail.
								boolean unzipResult = ZipUtil.unzip(DynamicUpdate.this.context.getFilesDir().getPath() + File.separator
										+ "update.zip", WWWUtil.TEMP_WWW_PATH);
								if (unzipResult) {
									LogUtil.i(getClass(), "解压成功");
									// 验证一下index.html文件是否存在，存在则认为解压成功
									if (WWWUtil.isTempWWWAvailable()) {
										// 解压成功并且工程有效
										if (autoDeploy) {
											// With autoDeploy, deploy() sends the final result, so
											// no "upgrade" message is sent here.
											deploy(callbackContext);
										} else {
											// Without autoDeploy the update stays in the temp
											// directory until the page calls the "deploy" action.
											final JSONObject jsonObject = new JSONObject();
											try {
												jsonObject.put("code", 0);
												jsonObject.put("message", "升级成功");
											} catch (JSONException e) {
												LogUtil.i(getClass(), "e=" + e);
											}
											
											cordovaInterface.getThreadPool().execute(new Runnable() {
												
												@Override
												public void run() {
													PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
													callbackContext.sendPluginResult(pluginResult);
												}
											});
										}
									} else {
										// 解压成功但临时工程无效（index.html不存在）
										final JSONObject jsonObject = new JSONObject();
										try {
											// The zip unpacked, but the temp directory failed the
											// availability check, so nothing is deployed.
											jsonObject.put("code", -3);
											jsonObject.put("message", "缺少index.html文件");
										} catch (JSONException e) {
											LogUtil.i(getClass(), "e=" + e);
										}
										
										cordovaInterface.getThreadPool().execute(new Runnable() {
											
											@Override
											public void run() {
												PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
												callbackContext.sendPluginResult(pluginResult);
											}
										});
									}
								} else {
									// 解压失败
									LogUtil.i(getClass(), "解压失败");
									onUnzipFail(callbackContext);
								}
							} catch (Exception e) {
								// 解压失败
								LogUtil.i(getClass(), "解压失败 e=" + e);
								onUnzipFail(callbackContext);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								File file) {
							LogUtil.i(getClass(), "下载失败.statusCode=" + statusCode);
							// Removes any partly written update.zip so a failed download leaves no
							// file behind.
							if (file != null && file.exists()) {
								file.delete();
							}
							
							final JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("code", -1);
								jsonObject.put("message", "下载失败");
							} catch (JSONException e) {
								LogUtil.i(getClass(), "e=" + e);
							}
							cordovaInterface.getThreadPool().execute(new Runnable() {
								
								@Override
								public void run() {
									PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
									callbackContext.sendPluginResult(pluginResult);
								}
							});
						}
					});
		} catch (java.lang.Error e) {
			// Only Errors thrown while the request is being set up land here; they are reported as
			// code -1 with the error's text as the message.
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("code", -1);
				jsonObject.put("message", e.toString());
			} catch (JSONException e1) {
			}
			cordovaInterface.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		}
	}
	
	/**
	 * Shared by both unzip failure paths in onSuccess: a false result from unzip and an exception
	 * during unpacking or checking. It always reports code -2.
	 */
	private void onUnzipFail(final CallbackContext callbackContext) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", -2);
			jsonObject.put("message", "解压失败");
		} catch (JSONException e1) {
			LogUtil.i(getClass(), "e1=" + e1);
		}
		cordovaInterface.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
				callbackContext.sendPluginResult(pluginResult);
			}
		});
	}
	
}
