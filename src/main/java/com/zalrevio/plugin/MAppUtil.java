/*
 * Cordova plugin that serves five page actions: zipping the app's databases directory and sharing
 * the archive, registering a long-lived callback for returns to the foreground, setting the shared
 * HTTPS flag, switching WebView remote debugging, and opening an SMS composer. Foreground events
 * come from lifecycle hooks: onStop records whether the app left the foreground, and the next
 * onResume calls onBackToFront, which reports through the callback saved by listenFrontBackSwitch.
 * Unknown actions return false, which Cordova reports to the page as an invalid action.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.Constant;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.WebViewUtil;
import com.zalrevio.util.ZipUtil;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAppUtil extends CordovaPlugin {

    /**
     * Saved by listenFrontBackSwitch and reused for every later foreground event; a new
     * registration replaces the previous one.
     */
    CallbackContext frontBackSwitchCallbackContext = null;

    /**
     * Set in onStop when the app is no longer in front and cleared in onResume, pairing each
     * background period with one event.
     */
    boolean inBackground = false;

    /**
     * Kept from initialize for use in the exportDbFile runnables and in sendMsg.
     */
    CordovaInterface cordovaInterface;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaInterface = cordova;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("exportDbFile")) {
            String externalStoragePath = FileUtil.getExternalStoragePath(cordova.getActivity());
            String internalStoragePath = FileUtil.getInternalStoragePath(cordova.getActivity());
            LogUtil.i(this.getClass(), "externalStoragePath:" + externalStoragePath);
            LogUtil.i(this.getClass(), "internalStoragePath:" + internalStoragePath);
            File file = new File(internalStoragePath);
            if (file != null) {
                // The databases directory is taken as a sibling of the internal storage path; for
                // example an internal path of /data/data/pkg/files gives /data/data/pkg/databases.
                String databasePath = file.getParentFile().getAbsolutePath() + File.separator + "databases";
                // The archive goes to the root of the external storage path under this fixed name.
                final String targetZipFile = externalStoragePath + File.separator + "dadabase.zip";
                LogUtil.i(this.getClass(), "databasePath:" + databasePath);
                if (!TextUtils.isEmpty(databasePath) && !TextUtils.isEmpty(externalStoragePath)) {
                    // Zipping runs on a new thread so execute returns true at once; this action
                    // never sends a result to callbackContext.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ZipUtil.zipDir(databasePath,targetZipFile);
                            // The share step is queued on Cordova's thread pool only after zipDir
                            // returns, so the intent refers to the archive once it has been
                            // written.
                            cordovaInterface.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {

                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    //添加附件
                                    share.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(cordovaInterface.getActivity(), new File(targetZipFile)));
                                    // Read permission on the content URI from FileManager lets the
                                    // receiving app open the archive.
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    share.setType("*/*");//此处可发送多种文件

                                    // Lists activities that accept this send intent; the loop
                                    // picks the first whose lower-cased package name contains the
                                    // fixed substring, adds a subject and text, and pins the
                                    // intent to that package.
                                    List<ResolveInfo> resInfo = cordovaInterface.getActivity().getPackageManager().queryIntentActivities(share, 0);

                                    boolean hasTarget = false;
                                    if (!resInfo.isEmpty()) {
                                        for (ResolveInfo info : resInfo) {
                                            if (info.activityInfo.packageName.toLowerCase().contains("qq")) {
                                                share.putExtra(android.content.Intent.EXTRA_SUBJECT, "导出离线数据");
                                                share.putExtra(android.content.Intent.EXTRA_TEXT, "将离线数据通过QQ导出，以便查看");
                                                share.setPackage(info.activityInfo.packageName);
                                                hasTarget = true;
                                                break;
                                            }
                                        }
                                    }

                                    // With a match a chooser around the pinned intent is started
                                    // with request code 100; without one a short toast is shown,
                                    // posted to the UI thread because this runnable runs on a pool
                                    // thread.
                                    if (hasTarget) {
                                        cordovaInterface.startActivityForResult(MAppUtil.this, Intent.createChooser(share, "导出离线数据"), 100);
                                    } else {
                                        cordovaInterface.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(cordovaInterface.getActivity(), "请先安装QQ，再导出数据", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            return true;
        } else if (action.equals("listenFrontBackSwitch")) {
            // The callback is answered with NO_RESULT kept open, so the page gets nothing now
            // while onBackToFront can send repeated results later.
            frontBackSwitchCallbackContext = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        } else if (action.equals("enableHttps")) {
            JSONObject paramObj = args.optJSONObject(0);
            // HTTPS defaults to on: a missing first argument or an object without enable leaves
            // the flag true, and only an enable value that reads as false turns it off.
            Constant.isEnableHttps = true;
            if (paramObj != null) {
                Constant.isEnableHttps = paramObj.optBoolean("enable", true);
            }

            // The reply carries code 0, an empty message and the resulting flag in data.
            if (callbackContext != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    jsonObject.put("message", "");
                    jsonObject.put("data", Constant.isEnableHttps);
                } catch (JSONException e) {
                }
                callbackContext.success(jsonObject);
            }
            return true;
        } else if (action.equals("enableDebug")) {
            JSONObject paramObj = args.optJSONObject(0);
            boolean enable = true;
            if (paramObj != null) {
                enable = paramObj.optBoolean("enable", true);
            }

            // Copied to a final local so the UI-thread runnable can capture it; debugging is
            // switched on the UI thread later, while the reply is sent right away with the
            // requested value.
            final boolean debugEnabled = enable;

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewUtil.enableRemoteDebugging(debugEnabled);
                }
            });

            if (callbackContext != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", 0);
                    jsonObject.put("message", "");
                    jsonObject.put("data", enable);
                } catch (JSONException e) {
                }
                callbackContext.success(jsonObject);
            }
            return true;
        } else if (action.equals("sendMsg")) {
            JSONObject paramObj = args.optJSONObject(0);
            // Missing parameters fall back to empty strings, so the composer still opens, with no
            // recipient or body.
            String to = "";
            String content = "";
            if (paramObj != null) {
                to = paramObj.optString("to", "");
                content = paramObj.optString("content", "");
            }


            // The recipient is appended to an smsto: URI and the text goes in the sms_body extra;
            // for example to 12345 gives smsto:12345.
            Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+to));
            intent.putExtra("sms_body",content);


            // No result is sent for sendMsg; execute returns true once startActivity returns.
            cordovaInterface.getActivity().startActivity(intent);


            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Foreground state is checked at stop time, so a stop that leaves the app still in front
        // is not counted as going to the background.
        inBackground = !ActivityUtil.isAppOnForeground(cordova.getActivity());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The flag is cleared before notifying, so each background period yields at most one
        // BackToFront event.
        if (inBackground) {
            inBackground = false;
            onBackToFront();
        }
    }

    /**
     * Sends code 0 with message BackToFront as an OK result kept open so the same callback
     * receives later events; nothing is sent if no callback has been registered.
     */
    public void onBackToFront() {
        if (frontBackSwitchCallbackContext != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("message", "BackToFront");
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                LogUtil.i(this.getClass(),jsonObject.toString());
                result.setKeepCallback(true);
                frontBackSwitchCallbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                LogUtil.i(this.getClass(), e);
            }
        }
    }
}
