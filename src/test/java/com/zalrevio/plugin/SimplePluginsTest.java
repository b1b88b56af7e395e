/*
 * Drives several small Cordova plugins through AppRule under Robolectric and checks both their
 * answers and their effects on Android shadows. The plugins cover toasts, device info, deep links,
 * other apps, the keyboard, the accelerometer and app utilities. Each test starts an app with
 * AppRule.start or AppRule.open and calls an action with exec. It then reads the returned Calls
 * record, whose results list fills as the plugin answers. Shadow state such as installed packages,
 * resolve infos, sensors and process importance must be set before the action that reads it.
 * AppRule.close runs after every test, so each test begins with a fresh app.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;

import com.zalrevio.AppRule;
import com.zalrevio.util.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SimplePluginsTest {

    /**
     * AppRule holds the running app in shared state, so it is closed after each test to keep one
     * test's app from reaching the next.
     */
    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void toastShowsContentAndEmptyContentAnswersMinusOne() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("MToast", "toast", new JSONObject().put("content", "hello"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A toast that is shown sends nothing back; only the empty content below is answered, with
        // error code -1.
        assertTrue(calls.results.isEmpty());
        calls = app.exec("MToast", "toast", new JSONObject().put("content", ""));
        assertEquals(-1, calls.json().getInt("code"));
    }

    @Test
    public void deviceInfoNamesTheApp() throws Exception {
        AppRule.Calls calls = AppRule.start().exec("MDeviceInfo", "getDeviceInfo");
        JSONObject info = calls.json();
        assertEquals("com.zalrevio.ydgcxt", info.getString("appId"));
        assertEquals("android", info.getString("phoneType"));
        // The device id is checked only by its length of 32 characters, not by its value.
        assertEquals(32, info.getString("deviceId").length());
    }

    @Test
    public void deepLinkDeliversLaunchLinkThenNewOnes() {
        // Opening with a VIEW intent makes this link the one the activity was launched with.
        AppRule app = AppRule.open(new Intent(Intent.ACTION_VIEW, Uri.parse("ydgcxt://open/page?id=1")));
        // Registering after launch still delivers the stored launch link as the first result.
        AppRule.Calls calls = app.exec("MDeepLink", "registerCallback");
        assertEquals("ydgcxt://open/page?id=1", calls.text());
        // A link with another scheme adds no result, so only the second ydgcxt link raises the
        // count from 1 to 2.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://x")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ydgcxt://second")));
        assertEquals(2, calls.results.size());
        assertEquals("ydgcxt://second", calls.text());
        // The callback is kept open so later links keep reaching the same page callback.
        assertTrue(calls.last().getKeepCallback());
    }

    @Test
    public void appAvailabilityChecksOpensAndListsApps() throws Exception {
        AppRule app = AppRule.start();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.1";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // The shadow package manager now knows a package at version 2.1, which check and
        // getAppsInfo see.
        shadowOf(app.activity.getPackageManager()).installPackage(other);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(other.packageName);
        // Registers a launcher activity for the package so a launch intent for it can be resolved
        // by openApp.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(launcher,
                resolveInfo(other.packageName, "com.example.other.Main"));

        assertEquals("1", app.exec("AppAvailabilityPlugin", "check", "com.example.other").message());
        assertEquals("0", app.exec("AppAvailabilityPlugin", "check", "com.example.none").message());
        // An unknown package answers "0", but an empty name is a parameter error with code -2.
        assertEquals(-2, app.exec("AppAvailabilityPlugin", "check", "").json().getInt("code"));

        AppRule.Calls open = app.exec("AppAvailabilityPlugin", "openApp",
                new JSONObject().put("pkgName", "com.example.other").put("token", "t1"));
        assertEquals(PluginResult.Status.OK.ordinal(), open.status());
        // Other activities may have been started earlier; the loop skips them until it finds the
        // one carrying the token extra "t1".
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        while (started != null && !"t1".equals(started.getStringExtra("token"))) {
            started = shadowOf(app.activity).getNextStartedActivity();
        }
        // The started intent may name the target by package or only through its component, so
        // either is accepted.
        assertEquals("com.example.other", started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
        // Opening a package that is not installed answers code -2 rather than starting anything.
        assertEquals(-2, app.exec("AppAvailabilityPlugin", "openApp",
                new JSONObject().put("pkgName", "com.example.none")).json().getInt("code"));

        JSONArray apps = new JSONArray(app.exec("AppAvailabilityPlugin", "getAppsInfo",
                new JSONObject().put("apps", new JSONArray().put("com.example.other").put("com.example.none"))).message());
        // Of the two names asked, only the installed one comes back, with its version.
        assertEquals(1, apps.length());
        assertEquals("2.1", apps.getJSONObject(0).getString("version"));

        // A second app launched by a ydgcxtapp link; the plugin answers the link without its
        // scheme, "pay/result".
        AppRule linked = AppRule.open(new Intent(Intent.ACTION_VIEW, Uri.parse("ydgcxtapp://pay/result")));
        assertEquals("pay/result", linked.exec("AppAvailabilityPlugin", "registerCallback").text());
    }

    /**
     * Builds a resolve info carrying only a package and an activity class, which is all the shadow
     * package manager needs to match an intent.
     */
    private static android.content.pm.ResolveInfo resolveInfo(String pkg, String name) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void keyboardInitShowAndHideWithoutFocus() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls init = app.exec("KeyboardPlugin", "init");
        assertTrue(init.last().getKeepCallback());
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("KeyboardPlugin", "show").status());
        // With no focused view, hide answers an error whose msg says so, while show still answers
        // OK.
        assertEquals("No current focus", app.exec("KeyboardPlugin", "hide").json().getString("msg"));
    }

    @Test
    public void accelerometerStreamsShakesStopsAndVibrates() throws Exception {
        AppRule app = AppRule.start();
        SensorManager sm = app.activity.getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sm);
        // An accelerometer must exist in the shadow sensor manager before start, or there is no
        // sensor to listen to.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        AppRule.Calls raw = app.exec("AccelerometerPlugin", "start");
        shadow.sendSensorEventToListeners(event(1, 2, 3));
        // Raw readings stream as JSON with x, y and z; event (1, 2, 3) gives y = 2.0.
        assertEquals(2.0, raw.json().getDouble("y"), 0.001);

        AppRule.Calls shake = app.exec("AccelerometerPlugin", "startEvent", new JSONObject().put("shakeThreshold", 3000));
        shadow.sendSensorEventToListeners(event(0, 0, 0));
        // The pause puts time between the two events; the jump from (0, 0, 0) to (30, 30, 30)
        // after it is reported as exactly one shake at threshold 3000.
        Thread.sleep(80);
        shadow.sendSensorEventToListeners(event(30, 30, 30));
        assertEquals(1, shake.results.size());

        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AccelerometerPlugin", "stop").status());
        // After stop, no sensor listener remains registered.
        assertFalse(shadow.hasListener(null));
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AccelerometerPlugin", "vibration").status());
        // The vibration action vibrates for 300 ms.
        assertEquals(300, ((ShadowVibrator) shadowOf(app.activity.getSystemService(android.os.Vibrator.class))).getMilliseconds());
        // An action the plugin does not know answers code -1.
        assertEquals(-1, app.exec("AccelerometerPlugin", "spin").json().getInt("code"));
    }

    /**
     * Builds an accelerometer event with the three axis values in x, y, z order.
     */
    private static SensorEvent event(float x, float y, float z) {
        return org.robolectric.shadows.SensorEventBuilder.newBuilder(
                ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build();
    }

    @Test
    public void appUtilSwitchesHttpsDebugAndReportsComingBack() throws Exception {
        AppRule app = AppRule.start();
        // enableHttps answers the new value in data and also writes it to Constant.isEnableHttps.
        assertFalse(app.exec("MAppUtil", "enableHttps", new JSONObject().put("enable", false)).json().getBoolean("data"));
        assertFalse(Constant.isEnableHttps);
        assertTrue(app.exec("MAppUtil", "enableDebug").json().getBoolean("data"));

        AppRule.Calls listen = app.exec("MAppUtil", "listenFrontBackSwitch");
        // A permission prompt, then the splash over the app: it never left the screen.
        app.controller.pause().resume().pause().stop().restart().start().resume();
        // After that sequence, listen still holds only one result.
        assertEquals(1, listen.results.size());
        // Whether the app really went to the background is read from its process importance:
        // cached while stopped, then foreground when it comes back.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        app.controller.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        app.controller.restart().start().resume();
        // The return from the real background trip is answered with message "BackToFront".
        assertEquals("BackToFront", listen.json().getString("message"));

        // sendMsg starts a SENDTO intent with an smsto: uri and the text in the sms_body extra.
        app.exec("MAppUtil", "sendMsg", new JSONObject().put("to", "10086").put("content", "hi"));
        Intent sms = shadowOf(app.activity).getNextStartedActivity();
        while (sms != null && !Intent.ACTION_SENDTO.equals(sms.getAction())) {
            sms = shadowOf(app.activity).getNextStartedActivity();
        }
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // The export needs mounted external storage to write its file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.exec("MAppUtil", "exportDbFile");
        // The export answers asynchronously, so the looper is idled for up to 5 seconds until the
        // toast for a missing share target appears.
        long end = System.currentTimeMillis() + 5000;
        while (!"请先安装QQ，再导出数据".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            AppRule.idle();
        }
        assertEquals("请先安装QQ，再导出数据", ShadowToast.getTextOfLatestToast());

        // Registers that package as a handler of ACTION_SEND for any type, so the second export
        // goes on to share.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"),
                resolveInfo("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
        app.exec("MAppUtil", "exportDbFile");
        Intent chooser = null;
        // The deadline grows by another 5 seconds; each round idles and pulls the next started
        // activity until a chooser appears.
        for (end += 5000; (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())) && System.currentTimeMillis() < end; AppRule.idle()) {
            chooser = shadowOf(app.activity).getNextStartedActivity();
        }
        // The chooser wraps the share intent, which carries the zip as a FileProvider content uri,
        // grants read access and is aimed at that package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.toString(), zip.toString().startsWith("content://com.zalrevio.ydgcxt.FileProvider/"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.tencent.mobileqq", share.getPackage());
        // The shared uri must yield the same bytes as the zip written under the external files
        // directory.
        try (java.io.InputStream in = app.activity.getContentResolver().openInputStream(zip)) {
            assertArrayEquals(Files.readAllBytes(new File(app.activity.getExternalFilesDir(null), "dadabase.zip").toPath()), in.readAllBytes());
        }
    }

}
