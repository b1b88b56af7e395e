package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.app.ActivityCompat;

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

    public static void loadUrl(final CordovaActivity activity, String launchUrl, CompositeDisposable subscribe) {
        subscribe.add(Observable.just(launchUrl).observeOn(AndroidSchedulers.mainThread())
                .subscribe(activity::loadUrl));
    }

    /**
     * Closes the splash ("checkClose") as soon as the page draws something other than a white
     * screen, or after the last look.
     */
    public static void checkWebFinish(final View webView, CompositeDisposable subscribe) {
        final Disposable[] check = new Disposable[1];
        check[0] = Observable.interval(CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS).take(CHECK_TIMES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if (tick == CHECK_TIMES - 1 || isNotWhiteScreen(webView)) {
                        check[0].dispose();
                        CoreEvent.post(100, "checkClose");
                    }
                });
        subscribe.add(check[0]);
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
     * (comma-separated).
     */
    public static void priorityPermissions(Activity activity, CompositeDisposable subscribe, Map<String, String> prefs) {
        String value = prefs.get("prioritypermissions");
        if (value == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : value.split(",")) {
            permission = permission.trim();
            if (!permission.isEmpty() && ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

}
