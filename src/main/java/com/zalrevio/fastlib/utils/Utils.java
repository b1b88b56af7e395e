package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Facts about the system and the app for the logs.
 */
public class Utils {

    private Utils() {
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The supported ABIs, comma-joined, the preferred first.
     */
    public static String getCpu() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /**
     * The type of the connected network (WIFI, MOBILE, …), NONE when offline.
     */
    public static String getNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    /**
     * The web plugins and their versions, the "module.exports.metadata" object of the page's
     * www/cordova_plugins.js; empty when there is none.
     */
    public static String getPluginsInfo(Context context) {
        try (InputStream in = context.getAssets().open("www/cordova_plugins.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            String js = out.toString("UTF-8");
            int start = js.indexOf("module.exports.metadata");
            start = start < 0 ? -1 : js.indexOf('{', start);
            int end = js.indexOf('}', start);
            return start < 0 || end < 0 ? "" : js.substring(start, end + 1);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
