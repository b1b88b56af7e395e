/*
 * Checks whether other apps are installed, launches them, lists their names and versions, and
 * passes links that open this app through its own URL scheme back to the page. Incoming links
 * arrive either in the launching intent, which is read when the page calls "registerCallback", or
 * later through onNewIntent. Both paths go through isOwnScheme and dispatchIntent, then clear the
 * activity's intent so the same link is not delivered again. The page must call "registerCallback"
 * first, since dispatchIntent only logs and drops links while registerCallback is null.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.app_availability.OpenAppRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 判断某个应用是否安装，打开应用
 */
public class AppAvailabilityPlugin extends BaseCordovaPlugin {

    /**
     * Kept-open callback that receives each incoming scheme link; each later "registerCallback"
     * call replaces it.
     */
    private CallbackWrapper registerCallback;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "check":
                check(args, callback);
                break;
            case "openApp":
                openApp(args, callback);
                break;
            case "registerCallback":
                // Stored before the launch intent is checked, because dispatchIntent reports
                // through this field.
                registerCallback = callback;
                Intent intent = activity.getIntent();
                if (isOwnScheme(intent)) {
                    dispatchIntent(intent);
                    activity.setIntent(null);
                }
                break;
            case "getAppsInfo":
                getAppsInfo(args, callback);
                break;
        }
        return true;
    }

    /**
     * 检查是否为安装的应用
     *
     * @param args     <BR/>
     *                 0-URL //可以为链接，也可以为包名
     * @param callback callback
     */
    private void check(JSONArray args, CallbackWrapper callback) {
        String uriOrPackage = args.optString(0);
        if (StrUtils.isEmpty(uriOrPackage)) {
            callback.paramsError("params不能为空");
            return;
        }
        // A colon marks a URI such as a scheme link, and anything else is treated as a package
        // name. For a URI, the result is 1 if at least one activity can handle ACTION_VIEW for it,
        // otherwise 0.
        if (uriOrPackage.contains(":")) {
            try {
                Intent checkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriOrPackage));
                PackageManager manager = activity.getPackageManager();
                List<ResolveInfo> infoList = manager.queryIntentActivities(checkIntent, 0);
                callback.success(infoList.isEmpty() ? 0 : 1);
            } catch (Exception e) {
                callback.defError(e.toString());
            }
        } else {
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(uriOrPackage, PackageManager.GET_ACTIVITIES);
                callback.success(packageInfo == null ? 0 : 1);
            } catch (Exception e) {
                // A package that is not installed is reported as success with 0 rather than as an
                // error, so the page gets a plain yes or no answer.
                if (e instanceof PackageManager.NameNotFoundException) {
                    //应用没有安装
                    callback.success(0);
                } else {
                    callback.defError(e.toString());
                }
            }
        }
    }

    /**
     * 根据包名或链接打开应用
     * <p>
     * 链接：String，以 ACTION_VIEW 打开
     * {
     * atyName：String activity name 可选
     * pkgName：String package name 必传
     * token：String Token 可选
     * extra： String Other 可选
     * }
     *
     * @param args     <BR/>
     *                 0-uri or JSON对象
     * @param callback callback
     */
    private void openApp(JSONArray args, CallbackWrapper callback) {
        Object param = args.opt(0);
        if (param == null) {
            callback.paramsError("params不能为空");
            return;
        }
        // A string argument is opened as a URI with ACTION_VIEW, a JSON object is read as an
        // OpenAppRequest, and any other type is rejected.
        if (param instanceof String) {
            try {
                Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) param));
                uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(uriIntent);
                callback.success();
            } catch (Exception e) {
                callback.defError(e.toString());
            }
        } else if (param instanceof JSONObject) {
            OpenAppRequest request = GsonInit.fromJson(param.toString(), OpenAppRequest.class);
            if (TextUtils.isEmpty(request.getPkgName())) {
                callback.paramsError("pkgName不能为空");
                return;
            }
            PackageManager packageManager = activity.getPackageManager();
            Intent launchIntent;
            // Without an activity name, the package's launcher entry is used; null means the
            // package is missing or has no launchable activity.
            if (TextUtils.isEmpty(request.getAtyName())) {
                launchIntent = packageManager.getLaunchIntentForPackage(request.getPkgName());
                if (launchIntent == null) {
                    callback.paramsError(request.getPkgName() + " 未安装");
                    return;
                }
            } else {
                launchIntent = new Intent();
                launchIntent.setClassName(request.getPkgName(), request.getAtyName());
                // The exported check applies only when the explicit target is in this app's own
                // package. For other packages, a bad activity name surfaces as an exception from
                // startActivity.
                if (activity.getPackageName().equals(request.getPkgName()) && !isExportedActivity(launchIntent)) {
                    callback.paramsError(request.getAtyName() + " 无效");
                    return;
                }
            }

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The token and extra values are attached under the keys "token" and "mingyuan" for
            // the launched app to read.
            launchIntent.putExtra("token", request.getToken());
            launchIntent.putExtra("mingyuan", request.getExtra());

            try {
                activity.startActivity(launchIntent);
                callback.success();
            } catch (Exception e) {
                callback.defError(e.toString());
            }
        } else {
            callback.paramsError("params无效");
        }
    }

    /**
     * Looks up the component in the package manager; a component that cannot be found counts as
     * not exported.
     */
    private boolean isExportedActivity(Intent intent) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return info.exported;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isOwnScheme(intent)) {
            dispatchIntent(intent);
            activity.setIntent(null);
        }
    }

    private boolean isOwnScheme(Intent intent) {
        // The scheme comes from the string resource named AppAvailabilityScheme; if it is missing
        // or empty, no intent matches.
        String scheme = ResFinder.string(activity, "AppAvailabilityScheme");
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        return scheme.equals(uri.getScheme());
    }

    private void dispatchIntent(Intent intent) {
        if (registerCallback == null) {
            Timber.e("callback为空");
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            // 去掉 scheme:// 前缀后回传
            registerCallback.keep(true).success(uri.toString().replace(uri.getScheme() + "://", ""));
        }
    }

    private void getAppsInfo(JSONArray args, CallbackWrapper callback) {
        JSONObject params = args.optJSONObject(0);
        if (params == null) {
            callback.defError("参数错误");
            return;
        }

        JSONArray apps = params.optJSONArray("apps");
        if (apps == null) {
            callback.defError("参数错误");
            return;
        }

        JSONArray array = new JSONArray();

        PackageManager packageManager = activity.getPackageManager();
        // Each package is looked up separately. A package that is not installed throws and is
        // skipped, so the result can hold fewer entries than apps.
        for (int i = 0; i < apps.length(); i++) {
            String packageName = apps.optString(i, "");
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    JSONObject appInfo = new JSONObject();
                    appInfo.put("packageName", packageName);
                    // appName is the application label loaded through the package manager, and
                    // version is the package's versionName.
                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                    appInfo.put("appName", appName);
                    appInfo.put("version", packageInfo.versionName);
                    array.put(appInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        callback.success(array);
    }
}
