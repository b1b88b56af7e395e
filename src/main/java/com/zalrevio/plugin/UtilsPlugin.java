/*
 * Bridges calls from the Cordova web layer to a broad set of Android device utilities, with each
 * call answered through a CallbackWrapper. onExecute maps the action string to a private handler,
 * and each handler reads positional arguments from the JSONArray. Handlers then reply inline, on
 * the UI thread via runOnUiThread, or on the Cordova thread pool for disk, network and crypto
 * work. Some handlers keep a callback or helper in a field so that later lifecycle events can use
 * it: onResume, onActivityResult and onDestroy finish or release what screenshot monitoring, video
 * capture, battery polling, sharing and install-permission requests left behind. The proxy choice
 * saved by skipProxy is stored in SharedPreferences, and initialize re-applies it to OkGo's global
 * client on the next start.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;
import com.zalrevio.plugin.utils.AESHelper;
import com.zalrevio.plugin.utils.CalendarReminderUtils;
import com.zalrevio.plugin.utils.CallLogReader;
import com.zalrevio.plugin.utils.DeviceHelper;
import com.zalrevio.plugin.utils.MediaService;
import com.zalrevio.plugin.utils.MediaStoreUtils;
import com.zalrevio.plugin.utils.MessageDialogActivity;
import com.zalrevio.plugin.utils.PermissionChecker;
import com.zalrevio.plugin.utils.RSAHelper;
import com.zalrevio.plugin.utils.RealScreenSize;
import com.zalrevio.plugin.utils.ScreenshotMgr;
import com.zalrevio.plugin.utils.ScreenshotVideoHelper;
import com.snail.antifake.jni.EmulatorDetectUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * description：杂七杂八的功能放在一起
 *
 */
public class UtilsPlugin extends BaseCordovaPlugin {

    private static final String key = "YOUR_KEY";
    /**
     * Created lazily the first time monitorScreenshot is granted, then reused;
     * removeMonitorScreenshot and onDestroy unregister it but keep the object, so a later
     * monitorScreenshot registers the same instance again.
     */
    private ScreenshotMgr screenshotMgr;
    /**
     * Only used on the pre-Lollipop branch of getBatteryLevel; each call unregisters the previous
     * receiver before replacing it, and onDestroy unregisters whichever one is left, so at most
     * one is registered at a time.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Built on the first screenshotForVideo call and reused; onActivityResult forwards every
     * activity result to it and onDestroy calls destroy on it.
     */
    private ScreenshotVideoHelper screenshotVideoHelper;
    /**
     * Holds the shareFile callback after the chooser has opened; the next onResume answers it with
     * status 2 "onClose" and clears it, so each share produces one close event.
     */
    private CallbackWrapper shareCallback;

    /**
     * 获取app图标
     */
    private void getAppIcon(CallbackWrapper callback) {
        // Target path inside the app's www directory; every call overwrites the same file, so the
        // returned path is always the same.
        String icon = FileManager.getWwwDir(activity) + "/app_icon.png";
        FileOutputStream fos = null;
        try {
            //获取包管理器
            PackageManager pm = activity.getPackageManager();
            //获取应用信息
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), 0);
            //获取应用logo
            Drawable drawable = info.loadIcon(pm);
            // Stays null only for an icon that is neither a BitmapDrawable nor an
            // AdaptiveIconDrawable on Android 8.0+; the exception raised at compress then lands in
            // the catch branch and is reported as "logo获取失败".
            Bitmap bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // android 8.0之前
                callback.error("暂不支持此机型获取应用logo");
                return;
            } else if (drawable instanceof android.graphics.drawable.AdaptiveIconDrawable) {
                // android 8.0 adaptiveIcon
                Drawable[] layers = new Drawable[]{
                        ((AdaptiveIconDrawable) drawable).getBackground(),
                        ((AdaptiveIconDrawable) drawable).getForeground(),
                };
                // Layers draw in array order, so the background must come first and the foreground
                // is painted over it; the LayerDrawable's intrinsic size is taken from its layers
                // and sets the bitmap size.
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                bitmap = Bitmap.createBitmap(
                        layerDrawable.getIntrinsicWidth(),
                        layerDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(bitmap);
                // Bounds must match the canvas before draw, otherwise the layers would draw at
                // their default zero-sized bounds and the bitmap would stay empty.
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
            }

            File iconFile = new File(icon);
            IOUtils.createFolder(iconFile.getParent());
            // Deleting first ensures an icon from an earlier run is replaced rather than partly
            // overwritten.
            if (iconFile.exists())
                iconFile.delete();
            iconFile.createNewFile();
            fos = new FileOutputStream(iconFile);
            // PNG is lossless, so Android ignores the quality value of 80 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();
            callback.success(iconFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // The success path closes the stream itself, so closeQuietly is only needed when an
            // exception interrupts the write.
            IOUtils.closeQuietly(fos);
            callback.error("logo获取失败:" + e.getMessage());
        }
    }

    /**
     * 关闭app
     */
    private void exitApp(CallbackWrapper callback) {
        // The reply is sent before the process ends, because nothing can be delivered after
        // System.exit; the "exit" message lets other plugins react first.
        callback.success();
        webView.getPluginManager().postMessage("exit", null);
        System.exit(0);
    }

    /**
     * app前台展示后触发
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Returning to the app after shareFile's chooser is the only signal that the share screen
        // closed, so the pending share callback is completed here with status 2.
        if (shareCallback != null) {
            shareCallback.success(2, "onClose");
            shareCallback = null;
        }
        // PermissionChecker is notified on every resume, not only after a share.
        PermissionChecker.onResume();
    }

    /**
     * 关闭app
     */
    @Override
    public void onDestroy() {
        // Each helper is released only if it was created, so onDestroy is harmless for features
        // the page never used.
        if (screenshotMgr != null)
            screenshotMgr.unregister();
        if (batteryReceiver != null)
            activity.unregisterReceiver(batteryReceiver);
        if (screenshotVideoHelper != null)
            screenshotVideoHelper.destroy();
        super.onDestroy();
    }

    /**
     * 页面初始化
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // 初始化设置okGo网络代理
        SharedPreferences shared = activity.getSharedPreferences("DetworkProxy", Context.MODE_PRIVATE);
        boolean isSkip = shared.getBoolean("isSkip", false);
        if (isSkip)
            setOkGoProxy(isSkip);
    }

    /**
     * Always returns true, so Cordova never treats an action as unknown; unmatched actions are
     * answered instead through defError with "android not support <action>".
     */
    @Override
    protected boolean onExecute(final String action, final JSONArray params, final CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "openUrlInBrowser":
                openUrlInBrowser(params, callback);
                break;
            case "saveTextToClipboard":
                saveTextToClipboard(params, callback);
                break;
            case "getTextOfClipboard":
                getTextOfClipboard(callback);
                break;
            case "getAppVersion":
                getAppVersion(callback);
                break;
            case "getDeviceScreenResolution":
                getDeviceScreenResolution(callback);
                break;
            case "encryptFile":
                encryptAndDecryptFile(params, callback, true);
                break;
            case "decryptFile":
                encryptAndDecryptFile(params, callback, false);
                break;
            case "encryptStringWithRSA":
                encryptAndDecryptStringWithRSA(params, callback, true);
                break;
            case "decryptStringWithRSA":
                encryptAndDecryptStringWithRSA(params, callback, false);
                break;
            case "digestStringWithHMACSha256":
                digestStringWithHMACSha256(params, callback);
                break;
            case "getAppID":
                getAppID(callback);
                break;
            case "getFileList":
                getFileList(params, callback);
                break;
            case "setKeyboardModel":
                setKeyboardModel(params);
                break;
            case "openPdf":
                openPdf(params, callback);
                break;
            case "monitorScreenshot":
                monitorScreenshot(callback);
                break;
            case "removeMonitorScreenshot":
                removeMonitorScreenshot(callback);
                break;
            case "screenshot":
                screenshot(params, callback);
                break;
            case "screenshotForVideo":
                // The video screenshot starts MediaService, so FOREGROUND_SERVICE is requested
                // first and screenshotForVideo runs only from granted; denied only delegates to
                // the base callback.
                requestPermission(new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        screenshotForVideo(params, callback);
                    }

                    @Override
                    public void denied(String[] permissions) {
                        super.denied(permissions);
                    }
                }, Manifest.permission.FOREGROUND_SERVICE);
                break;
            case "openPrefsSettings":
                openPrefsSettings(callback);
                break;
            case "imageWithBase64String":
                imageWithBase64String(params, callback);
                break;
            case "imageToBase64String":
                imageToBase64String(params, callback);
                break;
            case "getStorageSize":
                getStorageSize(callback);
                break;
            // Pictures and videos take the same path, because saveMediaToAlbum does not look at
            // the media type.
            case "savePicToAlbum":
            case "saveVideoToPhotosAlbum":
                saveMediaToAlbum(params, callback);
                break;
            case "downloadApp":
                downloadApp(params, callback);
                break;
            case "hasInstallPermission":
                hasInstallPermission(callback);
                break;
            case "toInstallPermissionSetting":
                toInstallPermissionSetting(callback);
                break;
            case "installApp":
                installApp(params, callback);
                break;
            case "startPing":
                startPing(params, callback);
                break;
            case "setCookiesEnabled":
                setCookiesEnabled(params, callback);
                break;
            case "setCookie":
                setCookie(params, callback);
                break;
            case "getCookie":
                getCookie(params, callback);
                break;
            case "clearCookies":
                clearCookies(callback);
                break;
            case "clearWebViewCache":
                clearWebViewCache(callback);
                break;
            // The web side must send the exact action string "roateImg" to reach rotateImage.
            case "roateImg":
                rotateImage(params, callback);
                break;
            case "appScore":
                appScore(callback);
                break;
            case "checkPermission":
                // checkPermission is delegated whole, including parsing params and replying.
                PermissionChecker.execute(this, params, callback);
                break;
            case "getBatteryLevel":
                getBatteryLevel(callback);
                break;
            case "sendLocalNotification":
                sendLocalNotification(params, callback);
                break;
            case "removeLocalNotification":
                removeLocalNotification(params, callback);
                break;
            case "toast":
                toast(params, callback);
                break;
            case "goHome":
                goHome(callback);
                break;
            case "isBluetoothEnable":
                isBluetoothEnable(callback);
                break;
            case "getChannel":
                getChannel(callback);
                break;
            case "getDeviceInfo":
                getDeviceInfo(callback);
                break;
            case "getCallLogInfo":
                getCallLogInfo(params, callback);
                break;
            case "setDeviceOrientation":
                setDeviceOrientation(params, callback);
                break;
            case "appStore":
                appStore(params, callback);
                break;
            case "isWifiEnabled":
                isWifiEnabled(callback);
                break;
            case "toWifiSetting":
                toWifiSetting(callback);
                break;
            case "isDarkMode":
                isDarkMode(callback);
                break;
            case "toWhiteListSetting":
                toWhiteListSetting(callback);
                break;
            case "addScheduleEvent":
                addScheduleEvent(params, callback);
                break;
            case "removeScheduleEvent":
                removeScheduleEvent(params, callback);
                break;
            case "hasNetworkProxy":
                hasNetworkProxy(callback);
                break;
            case "skipProxy":
                skipProxy(params, callback);
                break;
            case "shareFile":
                shareFile(params, callback);
                break;
            case "isVirtualMachine":
                isVirtualMachine(callback);
                break;
            case "disableScreenShot":
                disableScreenShot(callback);
                break;
            case "enableScreenShot":
                enableScreenShot(callback);
                break;
            case "showAlert":
                showAlert(callback, params);
                break;
            case "exitApp":
                exitApp(callback);
                break;
            case "getAppIcon":
                getAppIcon(callback);
                break;
            default:
                callback.defError("android not support " +
                        action);
                break;
        }
        return true;
    }

    /**
     * 弹出提示框
     *
     * @param callback
     */
    private void showAlert(CallbackWrapper callback, JSONArray params) {
        // params[0] is an object with "title", "message" and an "actions" string array; the
        // confirm listener replies with whatever value the dialog passes as which.
        JSONObject obj = params.optJSONObject(0);
        new MessageDialogActivity.Builder(activity)
                .setTitle(obj.optString("title"))
                .setMessage(obj.optString("message"))
                .setOnConfirmClickListener(GsonInit.toList(obj.optJSONArray("actions"), String.class), which -> callback.success(which))
                .show();
    }

    /**
     * 跳转到各品牌手机的自启动/白名单设置界面
     *
     * @param callback
     */
    private void toWhiteListSetting(CallbackWrapper callback) {
        // An empty Build.BRAND cannot be matched to any vendor screen, so it fails early.
        if (TextUtils.isEmpty(Build.BRAND)) {
            callback.error("获取平台信息失败");
            return;
        }
        try {
            // The brand is lowercased before comparing, so "HUAWEI" and "Huawei" both match
            // "huawei".
            if (Build.BRAND.toLowerCase().equals("huawei")
                    || Build.BRAND.toLowerCase().equals("honor")) {
                // Vendor screens differ between system versions: when showActivity throws for one
                // candidate, the nested catch tries the next, and an exception from the last
                // candidate goes to the outer catch.
                try {
                    showActivity("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } catch (Exception e) {
                    showActivity("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                }
            } else if (Build.BRAND.toLowerCase().equals("xiaomi")) {
                showActivity("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (Build.BRAND.toLowerCase().equals("oppo")) {
                try {
                    showActivity("com.coloros.phonemanager");
                } catch (Exception e) {
                    try {
                        showActivity("com.oppo.safe");
                    } catch (Exception e1) {
                        try {
                            showActivity("com.coloros.oppoguardelf");
                        } catch (Exception e2) {
                            showActivity("com.coloros.safecenter");
                        }
                    }
                }
            } else if (Build.BRAND.toLowerCase().equals("vivo")) {
                showActivity("com.iqoo.secure");
            } else if (Build.BRAND.toLowerCase().equals("meizu")) {
                showActivity("com.meizu.safe");
            } else if (Build.BRAND.toLowerCase().equals("samsung")) {
                try {
                    showActivity("com.samsung.android.sm_cn");
                } catch (Exception e) {
                    showActivity("com.samsung.android.sm");
                }
            } else if (Build.BRAND.toLowerCase().equals("letv")) {
                showActivity("com.letv.android.letvsafe",
                        "com.letv.android.letvsafe.AutobootManageActivity");
            } else if (Build.BRAND.toLowerCase().equals("smartisan")) {
                showActivity("com.smartisanos.security");
            } else {
                // Brands not listed return an error here, skipping the success call at the end.
                callback.error("不支持此机型");
                return;
            }
            // Reached only when one of the showActivity calls started an activity without
            // throwing.
            callback.success();
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
    }

    /**
     * getLaunchIntentForPackage gives null when the package is missing or has no launch activity;
     * startActivity then throws, and that exception is what moves toWhiteListSetting on to its
     * next candidate package.
     */
    private void showActivity(String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        activity.startActivity(intent);
    }

    /**
     * Opens a named activity inside another package directly; an unknown component throws
     * ActivityNotFoundException to the caller.
     */
    private void showActivity(String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 是否为深色模式
     *
     * @param callback
     */
    private void isDarkMode(CallbackWrapper callback) {
        Configuration configuration = APPContext.get().getResources().getConfiguration();
        // The mask keeps only the night bits of uiMode; UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both give false.
        int ui = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean mode = ui == Configuration.UI_MODE_NIGHT_YES;
        callback.success(mode);
    }

    /**
     * 跳转wifi设置
     *
     * @param callback
     */
    private void toWifiSetting(CallbackWrapper callback) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.error(e.toString());
        }
    }

    /**
     * 判断wifi是否开启
     *
     * @param callback
     */
    private void isWifiEnabled(CallbackWrapper callback) {
        // A missing WifiManager is reported as Wi-Fi disabled instead of failing.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifiManager != null && wifiManager.isWifiEnabled();
        callback.success(enabled);
    }

    /**
     * 去商店
     *
     * @param arr
     * @param callback
     */
    private void appStore(JSONArray arr, CallbackWrapper callback) {
        // schema may be any URI a store app handles; when no app can open it, startActivity throws
        // and defError carries the exception text.
        String schema = arr.optString(0);
        if (StrUtils.isEmpty(schema)) {
            callback.paramsError("schema不能为空");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 设置Activity的显示方向
     *
     * @param params
     * @param callback
     */
    private void setDeviceOrientation(final JSONArray params, final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the exact string "landscape" selects landscape; a missing, empty or
                    // other value falls through to portrait.
                    String orientation = params.optString(0);
                    if ("landscape".equals(orientation)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        //portrait
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    callback.success();
                } catch (Exception e) {
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * 获取通话记录信息
     *
     * @param params
     * @param callback
     */
    private void getCallLogInfo(JSONArray params, CallbackWrapper callback) {
        // params[0] is the array of phone numbers and must be present; params[1] caps the entries
        // read per number and defaults to 5 when absent.
        JSONArray phoneArray = params.optJSONArray(0);
        int limit = params.optInt(1, 5);
        if (phoneArray == null) {
            callback.paramsError("phones不能为空");
            return;
        }
        // Both call log and contacts permissions must be granted before reading; the read itself
        // runs on the thread pool to keep it off the calling thread.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        List<String> phones = GsonInit.toList(phoneArray, String.class);
                        Map<String, List<CallLogReader.CallLogInfo>> infoMap = CallLogReader.execute(activity, phones.toArray(new String[0]), limit);
                        // An empty map from CallLogReader is treated as failure rather than
                        // answered with an empty object.
                        if (infoMap.isEmpty())
                            callback.defError("无通话记录");
                        else
                            callback.success(GsonInit.toJson(infoMap));
                    }
                });
            }

            @Override
            public void denied(String[] permissions) {
                super.denied(permissions);
                // The reply lists the permissions that were refused, formatted like
                // "[android.permission.READ_CALL_LOG]".
                callback.defError(Arrays.toString(permissions));
            }
        }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
    }

    /**
     * 获取设备信息
     *
     * @param callback
     */
    private void getDeviceInfo(CallbackWrapper callback) {
        // All fields go into one try block, so an exception stops the remaining puts while the
        // fields already added are still returned by the success call below.
        JSONObject data = new JSONObject();
        try {
            // 内存
            Pair<Long, Long> pair = DeviceHelper.getMemoryPair(activity);
            data.put("availableMemorySize", pair.first);
            data.put("memorySize", pair.second);
            // 存储
            Pair<Long, Long> storagePair = DeviceHelper.getStoragePair();
            data.put("availableStorageSize", storagePair.first);
            data.put("totalStorageSize", storagePair.second);

            //cpu
            data.put("cpuType", DeviceHelper.getCpuType());

            //root
            data.put("isRoot", DeviceHelper.isRoot());
            // app 包名
            data.put("applicationId", activity.getPackageName());

            // 设备品牌和型号
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("brand", Build.BRAND);
            data.put("model", Build.MODEL);

            data.put("channel", SystemHelper.getChannel(activity));

            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // labelRes is 0 when the label is not a string resource; getString then throws, and
            // since appName is the last field, only that field is missing from the reply.
            int stringId = packageInfo.applicationInfo.labelRes;
            data.put("appName", activity.getResources().getString(stringId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.success(data);
    }

    /**
     * 获取渠道
     */
    private void getChannel(CallbackWrapper callback) {
        // The channel comes from SystemHelper.getChannel, the same value getDeviceInfo puts under
        // "channel".
        callback.success(SystemHelper.getChannel(activity));
    }

    /**
     * 判断蓝牙是否打开
     *
     * @param callback
     */
    private void isBluetoothEnable(CallbackWrapper callback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter.
        boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        // Always replies with success and a boolean, even on devices without Bluetooth.
        callback.success(enabled);
    }

    /**
     * 返回桌面
     *
     * @param callback
     */
    private void goHome(CallbackWrapper callback) {
        try {
            // An ACTION_MAIN intent with CATEGORY_HOME brings the launcher to the front; the app
            // is only sent to the background, not finished.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 显示Toast
     *
     * @param params
     */
    private void toast(JSONArray params, CallbackWrapper callback) {
        String text = params.optString(0);
        // Empty text is rejected before anything is posted to the UI thread.
        if (StrUtils.isEmpty(text)) {
            callback.paramsError("text不能为空");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIToast.show(activity, text);
                callback.success();
            }
        });
    }

    /**
     * 取消推送通知
     *
     * @param params
     * @param callback
     */
    private void removeLocalNotification(JSONArray params, CallbackWrapper callback) {
        // optInt gives 0 when the argument is missing, so a missing id cancels notification 0;
        // only an explicit -1 selects the overload without an id.
        int id = params.optInt(0);
        if (id == -1) {
            NotificationController.cancel(activity);
        } else {
            NotificationController.cancel(activity, id);
        }
        callback.success();
    }

    /**
     * 发送通知
     *
     * @param params
     * @param callback
     */
    private void sendLocalNotification(JSONArray params, CallbackWrapper callback) {
        JSONObject obj = params.optJSONObject(0);
        if (obj == null) {
            callback.paramsError("推送信息不能为空");
            return;
        }

        // Missing fields default to id 0 and empty strings, so repeated sends without an id reuse
        // id 0.
        int id = obj.optInt("id", 0);
        String title = obj.optString("title", "");
        String body = obj.optString("body", "");
        try {
            // The intent URI is built around this app's package name, so tapping the notification
            // targets this app.
            String uri = String.format(Locale.getDefault(), "mic_scheme://%s/notify#Intent;launchFlags=0x24000000;end", activity.getPackageName());
            // title is passed twice, filling both of NotificationController.send's title-like
            // parameters.
            NotificationController.send(activity, uri, id, title, title, body);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 获取电池电量
     *
     * @param callback
     */
    private void getBatteryLevel(final CallbackWrapper callback) {
        // On Lollipop and above, BATTERY_PROPERTY_CAPACITY is read directly and answered once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            callback.success(level);
        } else {
            // The older path registers a receiver for ACTION_BATTERY_CHANGED; because that
            // broadcast is sticky, onReceive fires right after registration and again on every
            // battery change, each time calling success with the "level" extra.
            if (batteryReceiver != null)
                activity.unregisterReceiver(batteryReceiver);

            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int level = intent.getIntExtra("level", 0);
                    callback.success(level);
                }
            };
            activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * 去应用商店评论
     *
     * @param callback
     */
    private void appScore(CallbackWrapper callback) {
        try {
            // The market: scheme is resolved by an installed store app; when none can handle it,
            // the exception is sent through defError.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * 旋转图片
     *
     * @param callback
     */
    private void rotateImage(final JSONArray params, CallbackWrapper callback) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // params are source path, destination path and angle in degrees, with the angle
                // defaulting to 90; checking happens on the worker thread, so failures arrive
                // asynchronously.
                String sourcePath = params.optString(0);
                String rotatePath = params.optString(1);
                int rotate = params.optInt(2, 90);
                if (StrUtils.isEmpty(sourcePath) || StrUtils.isEmpty(rotatePath)) {
                    callback.paramsError("sourcePath或rotatePath不能为空");
                    return;
                }

                File sourceFile = new File(FileManager.getAbsolutePath(sourcePath));
                File rotateFile = new File(FileManager.getAbsolutePath(rotatePath));
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    callback.paramsError("图片不存在");
                    return;
                }

                Bitmap sourceBmp = null;
                Bitmap rotateBmp = null;
                try {
                    sourceBmp = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                    Matrix matrix = new Matrix();        //创建操作图片用的矩阵对象
                    matrix.postRotate(rotate);          //执行图片的旋转动作
                    // The matrix rotates the whole bitmap and createBitmap sizes the result to
                    // fit, so a 400x300 source rotated by 90 becomes 300x400; true enables
                    // filtering for smoother edges.
                    rotateBmp = Bitmap.createBitmap(sourceBmp, 0, 0, sourceBmp.getWidth(), sourceBmp.getHeight(), matrix, true);
                    // When source and destination are the same path, the original file is deleted
                    // before writing; this works because the pixels are already decoded in memory.
                    if (sourceFile.getAbsolutePath().equals(rotateFile.getAbsolutePath())) {
                        IOUtils.delFileOrFolder(sourceFile);
                    } else {
                        IOUtils.createFolder(rotateFile.getParent());
                    }
                    // Output is always PNG at full quality, whatever extension rotatePath has.
                    rotateBmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(rotateFile));
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    // Both bitmaps are recycled in finally so their pixel memory is freed on
                    // success and on failure.
                    if (sourceBmp != null)
                        sourceBmp.recycle();
                    if (rotateBmp != null)
                        rotateBmp.recycle();
                }
            }
        });
    }

    /**
     * 清除webView的缓存
     *
     * @param callback
     */
    private void clearWebViewCache(CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls must run on the UI thread, hence runOnUiThread; history is cleared
                // along with the cache.
                webView.clearCache();
                webView.clearHistory();
                callback.success();
            }
        });
    }

    /**
     * 清理到转发cooke
     *
     * @param callback
     */
    private void clearCookies(CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // flush writes the cleared state to storage so it survives a process restart.
                webView.getCookieManager().clearCookies();
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * 获取转发cookie
     *
     * @param params
     * @param callback
     */
    private void getCookie(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty or null cookie string is reported as an error rather than as an empty
                // success.
                String cookie = webView.getCookieManager().getCookie(url);
                if (TextUtils.isEmpty(cookie))
                    callback.defError("cookie is null");
                else
                    callback.success(cookie);
            }
        });
    }

    /**
     * 设置转发cookie
     *
     * @param params
     * @param callback
     */
    private void setCookie(JSONArray params, CallbackWrapper callback) {
        final String url = params.optString(0);
        final String value = params.optString(1);
        // Both the URL and the raw cookie value are required; value is passed to the cookie
        // manager unchanged.
        if (StrUtils.isEmpty(url) || StrUtils.isEmpty(value)) {
            callback.paramsError("url或value不能为空");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getCookieManager().setCookie(url, value);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * 启用或禁用转发cookie使用
     *
     * @param params
     * @param callback
     */
    private void setCookiesEnabled(final JSONArray params, CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing argument defaults to true, so calling without params turns cookies on.
                boolean enabled = params.optBoolean(0, true);
                webView.getCookieManager().setCookiesEnabled(enabled);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * ping主机
     *
     * @param params
     * @param callback
     */
    private void startPing(final JSONArray params, CallbackWrapper callback) {
        // The default host applies only when params[0] is missing or null; an explicit empty
        // string passes through and is rejected by the check below. The count defaults to 4 and
        // becomes ping's -c value.
        final String host = params.optString(0, "www.baidu.com");
        final int num = params.optInt(1, 4);
        if (StrUtils.isEmpty(host)) {
            callback.paramsError("host不能为空");
            return;
        }

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    // 以参数数组传入，避免host被拆分成多个命令参数
                    Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(num), host});
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // For a summary line like "4 packets transmitted, 4 received, 0% packet
                        // loss", indexOf("received") plus 10 skips "received, ", and end + 1 keeps
                        // the percent sign, so "0%" is returned.
                        if (line.contains("packet loss")) {
                            int start = line.indexOf("received");
                            int end = line.indexOf("%");
                            String lostStr = line.substring(start + 10, end + 1);
                            callback.success(lostStr);
                            return;
                        }
                    }
                    // Reached when ping ends without printing a packet-loss summary line.
                    callback.defError("ping失败");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
        });
    }

    /**
     * 下载app
     */
    private void downloadApp(final JSONArray params, final CallbackWrapper callback) {
        // Progress is reported through success with a status code: 0 start, 1 progress, 2 finished
        // with the file path, 3 failure with a message; failures use keep(false) so the callback
        // is released.
        final String url = params.optString(0);
        if (TextUtils.isEmpty(url)) {
            callback.keep(false).success(3, "url不能为空");
            return;
        }
        // A HEAD request checks the server's ETag first; convertResponse turns it into a cached
        // file, and only when no matching file exists does realDownloadApp fetch the body.
        OkGo.<File>head(url).execute(new AbsCallback<File>() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                File file = response.body();
                if (file == null) {
                    realDownloadApp(url, callback);
                } else {
                    callback.keep(true).success(2, file.getAbsolutePath());
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                String errorMsg = "code: " + response.code() + ", message: " + response.getException();
                callback.keep(false).success(3, errorMsg);
            }

            // Runs before onSuccess and builds the same "<ETag hash>.apk" name in the APK
            // directory that realDownloadApp renames completed downloads to; the hash can be
            // negative, giving names like "-123.apk".
            @Override
            public File convertResponse(okhttp3.Response response) throws Throwable {
                String eTag = response.header("ETag");
                if (!TextUtils.isEmpty(eTag)) {
                    File file = new File(getApkDir(), eTag.hashCode() + ".apk");
                    if (file.exists() && file.isFile())
                        return file;
                }
                return null;
            }
        });
    }

    /**
     * getExternalCacheDir returns null when external storage is unavailable, so the internal cache
     * directory is used instead.
     */
    private File getApkDir() {
        File dir = activity.getExternalCacheDir();
        if (dir == null)
            dir = activity.getCacheDir();
        return dir;
    }

    private void realDownloadApp(String url, final CallbackWrapper callback) {
        // Passing null as the file name leaves the name of the downloaded file to OkGo's
        // FileCallback.
        OkGo.<File>get(url).execute(new FileCallback(getApkDir().getAbsolutePath(), null) {
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                callback.keep(true).success(0, "onDownloadStart");
            }

            @Override
            public void downloadProgress(Progress progress) {
                // Status 1 carries the bytes received so far and the total size as two extra
                // values.
                callback.keep(true).success(1, progress.currentSize, progress.totalSize);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                Headers headers = response.headers();
                File file = response.body();
                if (file.exists() && file.isFile()) {
                    if (headers != null) {
                        String eTag = headers.get("ETag");
                        if (!TextUtils.isEmpty(eTag)) {
                            // The finished file is renamed to the ETag-based name so the next
                            // downloadApp HEAD request finds it; any old file with that name is
                            // deleted first so the rename can take its place.
                            File newFile = new File(getApkDir(), eTag.hashCode() + ".apk");
                            newFile.delete();
                            if (file.renameTo(newFile)) {
                                callback.keep(true).success(2, newFile.getAbsolutePath());
                                return;
                            }
                        }
                    }
                    // Used when there is no ETag or the rename fails; the file is then reported
                    // under the name OkGo gave it.
                    callback.keep(true).success(2, file.getAbsolutePath());
                } else {
                    callback.keep(false).success(3, "文件下载失败");
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                String errorMsg = "code: " + response.code() + ", message: " + response.getException();
                callback.keep(false).success(3, errorMsg);
            }
        });
    }

    /**
     * 是否有安装权限
     *
     * @param callback
     */
    private void hasInstallPermission(CallbackWrapper callback) {
        // Before Android 8.0 there is no per-app install-from-unknown-sources permission, so true
        // is returned.
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            has = activity.getPackageManager().canRequestPackageInstalls();
        }
        callback.success(has);
    }

    /**
     * Set when the install-sources settings screen is opened and answered in onActivityResult for
     * request code 1000; it is not cleared after use.
     */
    private CallbackWrapper installPermissionSettingCallback;

    /**
     * 跳转到安装权限设置界面
     * android 8.0 需要权限
     *
     * @param callback
     */
    private void toInstallPermissionSetting(CallbackWrapper callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            // The settings result arrives asynchronously, so assigning the callback just after
            // startActivityForResult is still in time for onActivityResult.
            cordova.startActivityForResult(this, intent, 1000);
            this.installPermissionSettingCallback = callback;
        } else {
            callback.defError("only support android o");
        }
    }

    /**
     * 安装app
     *
     * @param params
     * @param callback
     */
    private void installApp(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        File file = new File(FileManager.getAbsolutePath(path));
        // Relative paths are first resolved by FileManager.getAbsolutePath, and directories are
        // rejected along with missing files.
        if (!file.isFile() || !file.exists()) {
            callback.paramsError("apk不存在");
            return;
        }
        SystemHelper.installApk(activity, file);
        // Success is reported right after the file is handed to SystemHelper.installApk, without
        // waiting for an install result.
        callback.success();
    }

    /**
     * 保存视频或者图片到相册
     */
    private void saveMediaToAlbum(final JSONArray params, final CallbackWrapper callback) {
        final String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File file;
                    // The "http" prefix also covers https; the download runs synchronously, which
                    // is why the whole method sits on the thread pool.
                    if (path.startsWith("http")) {
                        okhttp3.Response response = OkGo.<File>get(path).execute();
                        try {
                            File dirFile = new File(activity.getExternalCacheDir(), "mysoft");
                            String fileName = HttpUtils.getNetFileName(response, path);
                            // A server file name without an extension gets ".png", so "photo"
                            // becomes "photo.png"; a name that already contains a dot is kept as
                            // it is.
                            if (!TextUtils.isEmpty(fileName) && !fileName.contains("."))
                                fileName = fileName + ".png";
                            file = new FileConvert(dirFile.getAbsolutePath(), fileName).convertResponse(response);
                        } catch (Throwable throwable) {
                            // convertResponse declares Throwable, so it is wrapped in an Exception
                            // to reach the single catch below.
                            throw new Exception(throwable);
                        }
                    } else {
                        file = new File(FileManager.getAbsolutePath(path));
                    }
                    // Covers both a local path that does not exist and a download that produced no
                    // file.
                    if (!file.exists() || !file.isFile()) {
                        callback.paramsError("文件不存在");
                        return;
                    }
                    MediaStoreUtils.storeToMedia(activity, Uri.fromFile(file));
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * 获取磁盘空间
     * @param callback
     */
    private void getStorageSize(CallbackWrapper callback) {
        JSONObject data = new JSONObject();
        try {
            // 外部存储
            Pair<Long, Long> storagePair = DeviceHelper.getStoragePair();
            // Uses the same DeviceHelper.getStoragePair values as getDeviceInfo, here named
            // freeSize and totalSize.
            data.put("freeSize", storagePair.first);
            data.put("totalSize", storagePair.second);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(data);
    }

    /**
     * 图片转成Base64的字符串
     * @param params
     * @param callback
     */
    private void imageToBase64String(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        File image = new File(FileManager.getAbsolutePath(path));
        // Existence is checked on the calling thread so a bad path is rejected before any work is
        // queued.
        if (image.exists() && image.isFile()) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        // The image is decoded and re-encoded as PNG, so the Base64 output is PNG
                        // data whatever the source format; a file that is not an image decodes to
                        // null and ends in defError.
                        bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        // NO_WRAP yields one line with no line breaks and no "data:" prefix.
                        String content = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                        callback.success(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.defError(e.toString());
                    } finally {
                        if (bitmap != null)
                            bitmap.recycle();
                    }
                }
            });
        } else {
            callback.paramsError("图片不存在");
        }
    }

    /**
     * Base64的字符串保存为图片
     * @param params
     * @param callback
     */
    private void imageWithBase64String(JSONArray params, final CallbackWrapper callback) {
        final String content = params.optString(0);
        String path = params.optString(1);
        if (StrUtils.isEmpty(content) || StrUtils.isEmpty(path)) {
            callback.paramsError("path或content不能为空");
            return;
        }
        // The parent folder is created on the calling thread before the write is queued.
        final File destFile = new File(FileManager.getAbsolutePath(path));
        IOUtils.createFolder(destFile.getParent());
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    // Only the exact PNG data-URL prefix is removed; any other prefix stays in the
                    // string and Base64.decode rejects it.
                    String base64 = content.replace("data:image/png;base64,", "");
                    byte[] bitmapArray = Base64.decode(base64, Base64.NO_WRAP);
                    fos = new FileOutputStream(destFile);
                    // The decoded bytes are written unchanged, so the file holds whatever image
                    // format the Base64 carried.
                    fos.write(bitmapArray);
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        });
    }

    /**
     * 跳转app设置界面
     * @param callback
     */
    private void openPrefsSettings(CallbackWrapper callback) {
        try {
            // A "package:" URI with this app's name opens this app's own details page in system
            // settings.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }
    }

    /**
     * 对webView截屏
     * @param params
     * @param callback
     */
    private void screenshot(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        FileOutputStream fos = null;
        Bitmap bitmap = null;
        Bitmap resized = null;
        // params[1] is optional; its "width" and "height" default to the WebView's size, and
        // "ratio" is used as the JPEG quality, default 80.
        JSONObject size = params.optJSONObject(1);
        if (size == null)
            size = new JSONObject();

        try {
            int width = webView.getView().getWidth();
            int height = webView.getView().getHeight();
            int rzWidth = size.optInt("width", width);
            int rzHeight = size.optInt("height", height);
            int quality = size.optInt("ratio", 80);

            File file = new File(FileManager.getAbsolutePath(path));
            IOUtils.createFolder(file.getParent());

            // Drawing and scaling run on the calling thread; a view with zero width or height
            // makes createBitmap throw, and the exception message goes to defError.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.getView().draw(canvas);
            resized = Bitmap.createScaledBitmap(bitmap, rzWidth, rzHeight, true);
            fos = new FileOutputStream(file);
            // Output is always JPEG, whatever extension path has.
            resized.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            // Replies with the path argument as passed, not the resolved absolute path.
            callback.success(path);
        } catch (Exception e) {
            callback.defError(e.getMessage());
        } finally {
            IOUtils.closeQuietly(fos);
            if (bitmap != null)
                bitmap.recycle();
            if (resized != null)
                resized.recycle();
        }
    }

    /**
     * web和视频的截屏
     * @param params
     * @param callback
     */
    private void screenshotForVideo(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        JSONObject imgLocation = params.optJSONObject(1);
        if (imgLocation == null) {
            callback.paramsError("imgLocation不能为空");
            return;
        }

        // imgLocation is mapped by Gson onto ScreenshotVideoHelper.Params, then path is replaced
        // with the resolved absolute path, so a "path" key inside imgLocation is ignored.
        ScreenshotVideoHelper.Params screenshotParams = GsonInit.fromJson(imgLocation.toString(), ScreenshotVideoHelper.Params.class);
        screenshotParams.path = FileManager.getAbsolutePath(path);

        // MediaService is started before capturing, and serviceIntent is passed to the helper
        // along with the callback.
        Intent serviceIntent = new Intent(cordova.getActivity(), MediaService.class);
        cordova.getActivity().startService(serviceIntent);
        if (screenshotVideoHelper == null)
            screenshotVideoHelper = new ScreenshotVideoHelper(webView.getView(), cordova);
        screenshotVideoHelper.startCapture(this, screenshotParams, callback, serviceIntent);
    }

    /**
     * 取消截屏监听
     *
     * @param callback
     */
    private void removeMonitorScreenshot(CallbackWrapper callback) {
        // Replies with success even when monitoring was never started.
        if (screenshotMgr != null)
            screenshotMgr.unregister();
        callback.success();
    }

    /**
     * 开启截屏监听
     *
     * @param callback
     */
    private void monitorScreenshot(final CallbackWrapper callback) {
        // Android 13及以上读取图片使用READ_MEDIA_IMAGES权限
        String[] permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // Screenshots are found through stored images, so the read permission chosen above must be
        // granted before the manager is registered.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                if (screenshotMgr == null)
                    screenshotMgr = new ScreenshotMgr(activity);
                // keep(true) keeps the callback alive so that each detected screenshot path is
                // delivered to the same JavaScript callback.
                screenshotMgr.register(path -> callback.keep(true).success(path));
            }
        }, permission);
    }

    /**
     * 打開系統自帶pdf
     *
     * @param params 参数
     * @param callback 回调
     */
    private void openPdf(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }

        File file = new File(FileManager.getAbsolutePath(path));
        if (!file.isFile() || !file.exists()) {
            callback.paramsError("文件不存在");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FileManager.getUriForFile provides the URI given to the viewer, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
            Uri fileUri = FileManager.getUriForFile(activity, file);
            intent.setDataAndType(fileUri, "application/pdf");
            // A chooser is always shown, titled with "打开" followed by the file name, and the app
            // picker is not skipped.
            Intent chooserIntent = Intent.createChooser(intent, "打开" + file.getName());
            activity.startActivity(chooserIntent);
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }
    }

    /**
     * 设置软件盘样式
     * @param params
     */
    private void setKeyboardModel(final JSONArray params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 1 selects ADJUST_RESIZE; the default 2 and any other value select
                // ADJUST_PAN.
                int type = params.optInt(0, 2);
                if (type == 1)
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                else
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
    }

    /**
     * 获取某个目录下面的文件列表
     * @param params
     * @param callback
     */
    private void getFileList(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        File file = new File(FileManager.getAbsolutePath(path));
        if (!file.exists() || !file.isDirectory()) {
            callback.paramsError("无效的path");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray data = new JSONArray();
                    // listFiles can still return null on an I/O error after the directory check,
                    // so that case is answered as an invalid path too.
                    File[] files = file.listFiles();
                    if (files == null) {
                        callback.paramsError("无效的path");
                        return;
                    }
                    for (File item : files) {
                        JSONObject obj = new JSONObject();
                        obj.put("path", item.getAbsolutePath());
                        obj.put("name", item.getName());
                        obj.put("isFile", item.isFile());
                        obj.put("isHidden", item.isHidden());
                        obj.put("isDirectory", item.isDirectory());
                        obj.put("lastModified", item.lastModified());
                        // For a directory, "length" is the total size of every file below it, not
                        // the size of the directory entry itself.
                        if (item.isDirectory())
                            obj.put("length", getDirectorySize(item));
                        else
                            obj.put("length", item.length());
                        data.put(obj);
                    }
                    callback.success(data);
                } catch (JSONException e) {
                    callback.error(StrUtils.transformThrowable(e));
                }
            }

            /**递归计算目录大小*/
            private long getDirectorySize(File f){
                long size=0;
                File flist[]=f.listFiles();
                if (flist == null || flist.length <= 0)
                    return size;
                for(File item:flist){
                    if(item.isFile()){
                        size = size + item.length();
                    }else if (item.isDirectory()) {
                        size=size+getDirectorySize(item);
                    }
                }
                return size;
            }
        });
    }

    /**
     * 获取app唯一标识
     * @param callback
     */
    private void getAppID(CallbackWrapper callback) {
        callback.success(activity.getPackageName());
    }

    /**
     * HMACSha256加密
     * @param params
     * @param callback
     */
    private void digestStringWithHMACSha256(final JSONArray params, final CallbackWrapper callback) {
        // params[0] is the secret and params[1] the text; both are turned into bytes with
        // String.getBytes, which uses Android's default charset, UTF-8.
        final String secret = params.optString(0);
        final String content = params.optString(1);
        if (StrUtils.isEmpty(secret) || StrUtils.isEmpty(content)) {
            callback.paramsError("secret或content不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    /** 密钥 */
                    SecretKeySpec sk = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
                    /** 生成一个指定 Mac 算法 的 Mac 对象 */
                    Mac mac = Mac.getInstance("HmacSHA256");
                    /** 用给定密钥初始化 Mac 对象 */
                    mac.init(sk);
                    /** 完成 Mac 操作 */
                    byte[] rawHmac = mac.doFinal(content.getBytes());
                    StringBuilder sb = new StringBuilder();
                    for (byte b : rawHmac) {
                        // b & 0xff turns the signed byte into 0 to 255, so -1 becomes "ff"; a
                        // single hex digit is padded, so 10 becomes "0a".
                        String hex = Integer.toHexString(b & 0xff);
                        if (hex.length() == 1) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    }
                    String result = sb.toString();
                    // The 32-byte HMAC becomes 64 uppercase hex characters.
                    result = result.toUpperCase();
                    callback.success(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * RSA非对称加解密
     * @param params
     * @param callback
     */
    private void encryptAndDecryptStringWithRSA(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        // params[0] is the key given to RSAHelper and params[1] the text; the boolean chosen in
        // onExecute selects encrypt or decrypt.
        final String key = params.optString(0);
        final String content = params.optString(1);
        if (StrUtils.isEmpty(key) || StrUtils.isEmpty(content)) {
            callback.paramsError("key或content不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String result;
                    if (isEncrypt)
                        result = RSAHelper.encrypt(content, key);
                    else
                        result = RSAHelper.decrypt(content, key);
                    callback.success(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * 加解密文件
     * @param params
     * @param callback
     */
    private void encryptAndDecryptFile(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        String srcPath = params.optString(0);
        String destPath = params.optString(1);
        if (StrUtils.isEmpty(srcPath) || StrUtils.isEmpty(destPath)) {
            callback.paramsError("srcFile或destFile不能为空");
            return;
        }

        final File srcFile = new File(FileManager.getAbsolutePath(srcPath));
        if (!srcFile.exists() || !srcFile.isFile()) {
            callback.paramsError("srcFile不存在");
            return;
        }

        final File destFile = new File(FileManager.getAbsolutePath(destPath));
        // The destination folder is created before the work is queued, so the helper can write
        // straight into destFile.
        IOUtils.createFolder(destFile.getParent());

        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isEncrypt)
                        AESHelper.encryptFile(srcFile, destFile);
                    else
                        AESHelper.decryptFile(srcFile, destFile);
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * 获取设备屏幕分辨率
     * @param callback
     */
    private void getDeviceScreenResolution(CallbackWrapper callback) {
        // init is called every time before reading the static region, so the value reflects the
        // current display.
        RealScreenSize.init(activity);
        Point region = RealScreenSize.region;

        JSONObject obj = new JSONObject();
        try {
            // region.x is reported as width and region.y as height.
            obj.put("width", region.x);
            obj.put("height", region.y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(obj);
    }

    /**
     * 获取app版本号
     * @param callback
     */
    private void getAppVersion(CallbackWrapper callback) {
        String versionName = SystemHelper.getVersionName(activity);
        // An empty version name is reported as an error instead of returning an empty string.
        if (TextUtils.isEmpty(versionName))
            callback.defError("无版本号");
        else
            callback.success(versionName);
    }

    /**
     * 获取剪贴板内容
     * @param callback
     */
    private void getTextOfClipboard(CallbackWrapper callback) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // getPrimaryClip can return null, for example when newer Android versions block
            // reading while the app lacks input focus; that case falls through to the error below.
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                // Takes the last item of the clip, so a clip with several items returns only the
                // final one.
                ClipData.Item item = clipData.getItemAt(clipData.getItemCount() - 1);
                if (item != null) {
                    CharSequence textItem = item.getText();
                    if (!TextUtils.isEmpty(textItem)) {
                        callback.success(textItem.toString());
                        return;
                    }
                }
            }
        }
        callback.defError("获取剪切板内容失败");
    }

    /**
     * 保存文本到剪贴板
     * @param params
     * @param callback
     */
    private void saveTextToClipboard(JSONArray params, CallbackWrapper callback) {
        String text = params.optString(0, "");

        if (StrUtils.isEmpty(text)) {
            callback.paramsError("text不能为空");
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text is used both as the clip label and as its content.
            ClipData clipData = ClipData.newPlainText(text, text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, params[1] (default true) marks the clip as sensitive through
                // EXTRA_IS_SENSITIVE, so the system hides it in its clipboard preview unless the
                // caller passes false.
                boolean isSensitive = params.optBoolean(1, true);
                ClipDescription description = clipData.getDescription();
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, isSensitive);
                description.setExtras(bundle);
            }
            clipboard.setPrimaryClip(clipData);
            callback.success();
        } else {
            callback.defError("复制失败");
        }
    }

    /**
     * 在外部浏览器中打开
     * @param params
     * @param callback
     */
    private void openUrlInBrowser(JSONArray params, CallbackWrapper callback) {
        String url = params.optString(0, "");

        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            // Every launch failure is reported as "未安装浏览器", including a URL that no app can open.
            callback.defError("未安装浏览器");
        }
    }

    /**
     * 添加日程
     * @param params
     * @param callback
     */
    private void addScheduleEvent(final JSONArray params, CallbackWrapper callback) {
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(() -> {
                    try {
                        // getJSONObject, getString, getInt and getLong throw when a field is
                        // missing or mistyped, so any absent field ends in defError.
                        JSONObject obj = params.getJSONObject(0);
                        String title = obj.getString("title");
                        String notes = obj.getString("notes");
                        int alarmMinutes = obj.getInt("alarmMinutes");
                        long startDate = obj.getLong("startDate");
                        long endDate = obj.getLong("endDate");
                        // CalendarReminderUtils returns null on success or an error message, which
                        // is passed to defError unchanged.
                        String error = CalendarReminderUtils.addCalendarEvent(activity, title, notes, startDate, endDate, alarmMinutes);
                        if (error != null) {
                            callback.defError(error);
                        } else {
                            callback.success();
                        }
                    } catch (Exception e) {
                        callback.defError(e);
                    }
                });
            }
        }, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * 删除日程
     * @param params
     * @param callback
     */
    private void removeScheduleEvent(final JSONArray params, CallbackWrapper callback) {
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(() -> {
                    try {
                        JSONObject obj = params.getJSONObject(0);
                        String title = obj.getString("title");
                        // The event is looked up by title alone.
                        String error = CalendarReminderUtils.deleteCalendarEvent(activity, title);
                        if (error != null) {
                            callback.defError(error);
                        } else {
                            callback.success();
                        }
                    } catch (Exception e) {
                        callback.defError(e);
                    }
                });
            }
        }, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1000 matches toInstallPermissionSetting; resultCode is not used, and the
        // permission is read again because the current setting is what matters.
        if (requestCode == 1000 && installPermissionSettingCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean has = activity.getPackageManager().canRequestPackageInstalls();
            installPermissionSettingCallback.success(has);
        }
        // Every activity result is also handed to screenshotVideoHelper when it exists.
        if (screenshotVideoHelper != null)
            screenshotVideoHelper.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 检测安卓手机网络代理
     */
    private void hasNetworkProxy(CallbackWrapper callback) {
        try {
            // Reads the JVM proxy system properties; with host "proxy" and port "8888" the reply
            // is true, while a missing port becomes -1 and gives false.
            String host = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A port string that is not a number throws NumberFormatException, which is returned
            // through error.
            int port = Integer.parseInt(portStr != null ? portStr : "-1");
            callback.success(!TextUtils.isEmpty(host) && port != -1);
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
    }

    /**
     * 跳过代理，即使wifi上也不走代理
     *
     * @param params
     * @param callback
     */
    private void skipProxy(JSONArray params, CallbackWrapper callback) {
        // optBoolean gives false when the argument is missing, so calling without params turns
        // skipping off.
        boolean isSkip = params.optBoolean(0);
        SharedPreferences shared = activity.getSharedPreferences("DetworkProxy", Context.MODE_PRIVATE);
        boolean oldIsSkip = shared.getBoolean("isSkip", false);
        // The client is rebuilt and the flag saved only when the value changes; initialize applies
        // the saved value again on the next start.
        if (oldIsSkip != isSkip) {
            shared.edit().putBoolean("isSkip", isSkip).apply();
            setOkGoProxy(isSkip);
        }
        callback.success();
    }

    /**
     * Builds a new OkHttpClient and installs it as OkGo's global client, so every later OkGo
     * request, including downloadApp and saveMediaToAlbum, uses this logging and these timeouts.
     */
    private void setOkGoProxy(boolean isSkip) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");         //log打印拦截器
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);              //log打印级别，决定了log显示的详细程度
        loggingInterceptor.setColorLevel(Level.INFO);                               //log颜色级别，决定了log在控制台显示的颜色
        builder.addInterceptor(loggingInterceptor);

        builder.readTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);             //全局的读取超时时间
        builder.writeTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);            //全局的写入超时时间
        builder.connectTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);          //全局的连接超时时间

        if (isSkip) {
            // OkHttp uses an explicit proxy in preference to the selector, and the selector also
            // returns NO_PROXY, so no request is routed through a system proxy; with isSkip false
            // neither is set and OkHttp's default proxy handling applies.
            builder.proxy(Proxy.NO_PROXY);
            builder.proxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
        }
        OkGo.getInstance().setOkHttpClient(builder.build());
    }

    /**
     * 使用第三方分享文件
     *
     * @param params
     * @param callback
     */
    private void shareFile(JSONArray params, final CallbackWrapper callback) {
        String filePath = params.optString(0);
        if (TextUtils.isEmpty(filePath)) {
            callback.defError("path不能为空");
            return;
        }

        File file = new File(FileManager.getAbsolutePath(filePath));
        // Only existence is checked, so a directory path also passes here.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(activity, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            // setFlags replaces all flags, wiping the read grant added above, which is why
            // FLAG_GRANT_READ_URI_PERMISSION is added again right after.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "分享文件"));
            // Status 1 "onOpen" is sent with keep(true) and the callback is kept so that onResume
            // can later send status 2 "onClose".
            callback.keep(true).success(1, "onOpen");
            shareCallback = callback;
        } else {
            callback.defError("文件不存在");
        }
    }

    /**
     * 判断是否为虚拟机
     *
     * @param callback
     */
    private void isVirtualMachine(CallbackWrapper callback) {
        // Emulator detection runs on the thread pool and replies with the boolean from
        // EmulatorDetectUtil.
        cordova.getThreadPool().submit(() -> callback.success(EmulatorDetectUtil.isEmulator(cordova.getContext())));
    }

    /**
     * 禁止截屏
     *
     * @param callback
     */
    private void disableScreenShot(CallbackWrapper callback) {
        activity.runOnUiThread(() -> {
            try {
                // FLAG_SECURE stops screenshots and screen recording of this window; window flags
                // are changed on the UI thread.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(Log.getStackTraceString(e));
            }
        });
    }

    /**
     * 允许截屏
     *
     * @param callback
     */
    private void enableScreenShot(CallbackWrapper callback) {
        activity.runOnUiThread(() -> {
            try {
                // Clearing FLAG_SECURE allows screenshots again.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(Log.getStackTraceString(e));
            }
        });
    }
}
