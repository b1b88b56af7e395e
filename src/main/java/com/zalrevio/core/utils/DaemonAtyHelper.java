package com.zalrevio.core.utils;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalrevio.core.base.CoreEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * DaemonActivity's steps: loading the launch page, closing the splash once the page shows, and
 * the permissions asked first.
 */
public class DaemonAtyHelper {

    /**
     * Request code of the splash's result and of the priority permissions.
     */
    public static final int REQUEST_CODE = 10501;
    /**
     * How often and how many times a finished page is looked at before the splash closes anyway.
     */
    private static final long CHECK_INTERVAL_MS = 300;
    private static final int CHECK_TIMES = 10;

    public static void loadUrl(final CordovaActivity activity, String launchUrl, CompositeDisposable disposables) {
        disposables.add(Observable.just(launchUrl).observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::loadUrl));
    }

    /**
     * Closes the splash ("checkClose") as soon as the page draws something other than a white
     * screen, or after the last look.
     */
    public static void checkWebFinish(final View webView, CompositeDisposable disposables) {
        final Disposable[] check = new Disposable[1];
        check[0] = Observable.interval(CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS).take(CHECK_TIMES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if (tick == CHECK_TIMES - 1 || isNotWhiteScreen(webView)) {
                        check[0].dispose();
                        CoreEvent.post(100, "checkClose");
                    }
                });
        disposables.add(check[0]);
    }

    private static boolean isNotWhiteScreen(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        boolean pass = WhiteScreenDetector.isNotWhiteScreen(bitmap);
        bitmap.recycle();
        return pass;
    }

    /**
     * Asks for the not yet granted permissions of the preference "PriorityPermissions"
     * (comma-separated) through the activity's CordovaInterface, so the request waits behind one
     * already showing; a refusal posts 1200.
     */
    public static void priorityPermissions(CordovaInterface cordova, CompositeDisposable disposables, Map<String, String> prefs) {
        String value = prefs.get("prioritypermissions");
        if (value == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : value.split(",")) {
            permission = permission.trim();
            if (!permission.isEmpty() && !cordova.hasPermission(permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            cordova.requestPermissions(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            //权限申请失败
                            CoreEvent.post(1200, "权限获取失败");
                            return;
                        }
                    }
                }
            }, REQUEST_CODE, missing.toArray(new String[0]));
        }
    }

}
