/*
 * Reads facts about the running app and device from the package manager and system services, and
 * adjusts Cordova's WebView: it picks an engine that exists, sets text zoom and logs page console
 * output. Lookups that fail on missing package info return an empty string rather than throwing.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.io.File;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

/**
 * Facts about the app and the device, and WebView set-up.
 */
public class SystemHelper {

    public static String getProcessName(Context context) {
        // From API 28 the name is available directly. Before that, the running processes are
        // scanned for this pid, falling back to the package name, which is the main process's
        // default name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static boolean isDebug(Context context) {
        // Reads the debuggable flag of the installed build, not a build-time constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRelease(Context context) {
        return !isDebug(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The channel from the manifest's meta-data "CHANNEL", empty when none is set.
     */
    public static String getChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // Meta-data values keep their parsed type, so a numeric value such as 123 comes back
            // as an Integer and String.valueOf turns it into "123".
            Object channel = metaData == null ? null : metaData.get("CHANNEL");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void installApk(Context context, File file) {
        Uri uri = FileManager.getUriForFile(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer gets read access to the content URI only through this grant, and NEW_TASK
        // lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Falls back to the system engine when the configured "webview" engine class is not present.
     */
    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        String engine = preferences.getString("webview", null);
        if (engine == null) {
            return;
        }
        try {
            // Class.forName only checks that the engine class can be loaded; the replacement
            // affects only reads of the preference made after this call.
            Class.forName(engine);
        } catch (ClassNotFoundException e) {
            preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
        }
    }

    /**
     * Text zoom is a percentage, with 100 as normal; a view that is not a WebView throws
     * ClassCastException.
     */
    public static void setWebTextZoom(View webView, int textZoom) {
        ((WebView) webView).getSettings().setTextZoom(textZoom);
    }

    /**
     * Cordova's chrome client, with the page's console written to the log.
     */
    public static void setWebChromeClient(View webView) {
        if (!(webView instanceof SystemWebView)) {
            return;
        }
        SystemWebView view = (SystemWebView) webView;
        // The new client replaces any existing one and is built on the view's own engine. The
        // override logs each console line and then defers to super, so the default handling stays
        // in place.
        view.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) view.getCordovaWebView().getEngine()) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Timber.d("console: %s (%s:%d)", message.message(), message.sourceId(), message.lineNumber());
                return super.onConsoleMessage(message);
            }
        });
    }

    public static boolean isNetworkValid(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return info != null && info.isConnected();
    }

}
