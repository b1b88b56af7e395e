/*
 * Cordova plugin whose getDeviceInfo action gathers the device id from DeviceUtil, package name,
 * OS release, model, brand, manufacturer, screen size and app version into one JSON object and
 * returns it through the callback. Two static helpers look up a package's info and report whether
 * a named package is installed.
 */
package com.zalrevio.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.DeviceUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MyAppUtil;
import com.zalrevio.util.MySoftDataManager;
import com.zalrevio.util.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDeviceInfo extends CordovaPlugin {
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("getDeviceInfo")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", DeviceUtil.getDeviceIdWithMD5(MySoftDataManager.getInstance().getContext()));
                jsonObject.put("appId", MyAppUtil.getPackageName(MySoftDataManager.getInstance().getContext()));
                jsonObject.put("osVersion", Build.VERSION.RELEASE);
                // phoneType is the fixed literal android on this platform.
                jsonObject.put("phoneType", "android");
                jsonObject.put("deviceName", Build.MODEL);
                jsonObject.put("brand", Build.BRAND);
                jsonObject.put("manufacturer", Build.MANUFACTURER);
                // Width and height from DensityUtils joined by an asterisk, for example 1080*1920.
                jsonObject.put("resolution", DensityUtils.getScreenWidth() + "*" + DensityUtils.getScreenHeight());
                jsonObject.put("appVersionName", MyAppUtil.getVersionName());
                jsonObject.put("appVersionCode", MyAppUtil.getVersionCode());
                LogUtil.i(this.getClass(),jsonObject.toString());
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                // A JSONException from any put is returned to the page as its string form through
                // the error callback.
                callbackContext.error(e.toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Overridden with an empty body, so the base onDestroy is not called.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * 获取应用程序信息
     *
     * @param packageManager
     * @param packageName
     * @return the package info, or null if it is not found
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName) {
        // Also returns null when packageManager is null; the lookup uses flags 0 and the name
        // passed through StringUtils.getNoneNullString.
        PackageInfo pinfo = null;
        try {
            if (packageManager != null) {
                pinfo = packageManager.getPackageInfo(
                        StringUtils.getNoneNullString(packageName), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pinfo;
    }

    /**
     * 检查应用是否安装了
     */
    public static boolean isInstalled(String packageName) {
        // Relies on MySoftDataManager already holding a context; the package counts as installed
        // exactly when getPackageInfo returns non-null.
        PackageManager packageManager = MySoftDataManager.getInstance().getContext().getPackageManager();
        PackageInfo pinfo = getPackageInfo(packageManager, packageName);
        return pinfo != null;
    }


}
