/*
 * Robolectric tests of the app's start, each booting through AppRule and closing it afterwards.
 * The launcher activity loads index.html and starts SplashActivity for a result. A finished page
 * closes the splash, stores an averaged start-up time and leads into the permission requests.
 * Further tests cover the skip button, the error overlay with reload under no network and under
 * Wi-Fi, the timeout event, turning the splash off by preference, and queuing permission requests
 * while an explanation dialog shows.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrevio.AppRule;
import com.zalrevio.core.activity.SplashActivity;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void close() {
        // Runs after every test, whether it passed or failed.
        AppRule.close();
    }

    @Test
    public void launcherReachesDaemonActivityWithThePageLoaded() {
        AppRule app = AppRule.start();
        WebView webView = (WebView) app.webView().getView();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MysoftApplication);
        assertNotNull(APPContext.get());
        // Reading the intent removes it from the shadow's queue of started activities.
        Intent splash = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    /**
     * Collects the first argument of each CoreEvent with code 1200 posted on the default EventBus,
     * so the test can count what a denied permission reports.
     */
    public static class Refusals {
        public final java.util.List<String> posted = new java.util.ArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void onCoreEvent(CoreEvent event) {
            if (event.code == 1200) {
                posted.add(event.firstArg());
            }
        }
    }

    @Test
    public void pageShownClosesSplashRecordsAverageAndAsksPriorityPermissions() {
        // Seeded before start so the value stored after the page loads is averaged with 4000.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putInt("startUpTime", 4000).commit();
        AppRule app = AppRule.start();
        ShadowActivity daemon = shadowOf(app.activity);
        // The splash is started for a result, so the test keeps the intent to build the splash
        // itself and later hand its result back to the daemon.
        Intent intent = daemon.getNextStartedActivityForResult().intent;
        ActivityController<SplashActivity> splash = AppRule.track(Robolectric.buildActivity(SplashActivity.class, intent).setup());

        WebView webView = (WebView) app.webView().getView();
        // The page lifecycle is driven by calling the WebView client directly with the launch URL.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, app.launchUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, app.launchUrl());
        long end = System.currentTimeMillis() + 5000;
        // Gives queued work up to 5 s to close the splash.
        while (!splash.get().isFinishing() && System.currentTimeMillis() < end) {
            AppRule.idle();
        }
        assertTrue(splash.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash.get()).getResultCode());
        int stored = new AppPrefs().getStartUpTime();
        // For a start of 200 ms, the average is (4000+200)/2 = 2100, which falls inside the
        // bounds.
        assertTrue("average of 4000 and this start: " + stored, stored >= 2000 && stored < 4000 + 5000);

        Refusals refusals = new Refusals();
        org.greenrobot.eventbus.EventBus.getDefault().register(refusals);
        // Handing the splash's OK result to the daemon is what triggers the priority permission
        // request.
        daemon.receiveResult(intent, Activity.RESULT_OK, null);
        // The preview's request made at the splash's close is answered first; the priority one waits for it.
        AppRule.answerPermissions(app.activity, false);
        assertTrue(refusals.posted.isEmpty());
        // answerPermissions returns the permissions it answered, so the second denial is the
        // phone-state one, and only that one posts a refusal.
        assertEquals("android.permission.READ_PHONE_STATE", AppRule.answerPermissions(app.activity, false)[0]);
        assertEquals(1, refusals.posted.size());
        // Unregistered so the subscriber does not stay on the shared default bus for later tests.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(refusals);
    }

    @Test
    public void skipClosesSplashOnce() {
        Activity splash = AppRule.track(Robolectric.buildActivity(SplashActivity.class).setup()).get();
        splash.findViewById(com.zalrevio.core.R.id.btn_skip).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void errorOverlayAndReloadWithAndWithoutNetwork() throws Exception {
        AppRule app = AppRule.start();
        View error = app.activity.findViewById(com.zalrevio.core.R.id.btn_reload);
        View overlay = (View) error.getParent();
        assertEquals(View.GONE, overlay.getVisibility());
        // Takes the splash intent out of the queue so the later null check sees only what reload
        // starts.
        shadowOf(app.activity).getNextStartedActivity();

        app.activity.onMessage("onReceivedError", new JSONObject().put("description", "net::ERR").put("url", "u"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TextView message = app.activity.findViewById(com.zalrevio.core.R.id.tv_error_mes);
        // The message is the description, a space and newline, then the URL in parentheses.
        assertEquals("net::ERR \n (u)", message.getText().toString());

        ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
        // With no active network, reload keeps the overlay up and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        error.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Once Wi-Fi is connected, reload hides the overlay and starts the splash again.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        error.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeoutShowsErrorAndOtherEventsAreIgnored() {
        AppRule app = AppRule.start();
        View overlay = (View) app.activity.findViewById(com.zalrevio.core.R.id.btn_reload).getParent();
        // Code 100 with another payload, and code 1300 even with timeout text, leave the overlay
        // hidden. Only code 100 with "timeoutClose" shows it.
        CoreEvent.post(100, "somethingElse");
        CoreEvent.post(1300, "device_ready_timeout");
        assertEquals(View.GONE, overlay.getVisibility());
        CoreEvent.post(100, "timeoutClose");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A timed-out start stores no start-up time, so the fresh value of 0 remains.
        assertEquals(0, new AppPrefs().getStartUpTime());
    }

    @Test
    public void splashOffStartsNoSplash() {
        // Set before start because the preference is read during launch.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putBoolean("openSplash", false).commit();
        AppRule app = AppRule.start();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertFalse(app.activity.isFinishing());
    }


    @Test
    public void permissionExplanationQueuesRequestsWhileShowing() throws Exception {
        AppRule app = AppRule.start();
        // The private cordovaInterface field is read reflectively to call the permission methods
        // directly.
        org.apache.cordova.CordovaInterfaceImpl cordova = AppRule.field(org.apache.cordova.CordovaActivity.class,
                app.activity, "cordovaInterface");
        org.apache.cordova.CordovaPlugin plugin = new org.apache.cordova.CordovaPlugin() { };
        cordova.requestPermissions(plugin, 1, new String[]{"android.permission.CAMERA"});
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", first.requestedPermissions[0]);
        // The first request shows an explanation dialog while the system request is made.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        cordova.requestPermissions(plugin, 2, new String[]{"android.permission.RECORD_AUDIO"});
        // A second request made while the dialog shows is held back, so the last system request is
        // still the first one.
        assertEquals(first, shadowOf(app.activity).getLastRequestedPermission());

        // A grant result of 0 (PERMISSION_GRANTED) for the first request releases the queued
        // RECORD_AUDIO request.
        cordova.onRequestPermissionResult(first.requestCode, first.requestedPermissions, new int[]{0});
        assertEquals("android.permission.RECORD_AUDIO",
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

}
