/*
 * Checks app-level behaviour with Robolectric shadows: the splash screen unpacking the bundled web
 * app and opening the Cordova main screen, the splash closing when opened from a notification
 * while the app runs, and the three upload services starting when the app goes to the background
 * or the network returns. Started activities and services are read from the shadows' queues.
 */
package com.zalrevio.ydgcxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.zalrevio.AppRule;
import com.zalrevio.util.SpfUtil;
import com.zalrevio.util.WWWUtil;

import com.zalrevio.ydgcxt.file.FileChooseActivity;
import com.zalrevio.ydgcxt.upload.BusinessUploadService;
import com.zalrevio.ydgcxt.upload.FileUploadService;
import com.zalrevio.ydgcxt.upload.PhotoUploadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the started-service queue and expects the three upload services in this order, then
     * nothing more.
     */
    private void assertUploadsStarted() {
        for (Class<?> service : Arrays.asList(BusinessUploadService.class, PhotoUploadService.class, FileUploadService.class)) {
            assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static Intent awaitStarted(Activity activity) throws Exception {
        Intent next = null;
        // Polls up to 500 times, sleeping 20 ms and running the main looper each round, because
        // unpacking runs off the main thread; returns null if nothing starts.
        for (int i = 0; i < 500 && (next = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void splashUnpacksTheWebAppOnAFirstRunOrNewVersionElseOpensMainAfterTheDelay() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A first run unpacks the web app into files/www, and the main screen loads that index
        // page.
        File index = new File(app.getFilesDir(), "www/index.html");
        assertEquals(index.getPath(), WWWUtil.getReleaseIndexHtml());
        MainActivity shown = AppRule.track(Robolectric.buildActivity(MainActivity.class, main).setup()).get();
        CordovaWebView webView = AppRule.field(CordovaActivity.class, shown, "appView");
        assertEquals("file://" + index, shadowOf((WebView) webView.getView()).getLastLoadedUrl());

        // The index is overwritten so that any fresh unpack would show up.
        Files.write(index.toPath(), "kept".getBytes());
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the same version, nothing starts before 1900 ms, and the main screen starts by 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The marker is still there, so the files were not unpacked again.
        assertEquals("kept", new String(Files.readAllBytes(index.toPath())));

        // A stored version code of 0 is taken as a new version, and the unpack restores the real
        // index page.
        SpfUtil.setValue("cache_version_code", 0);
        awaitStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("<html>"));
    }

    @Test
    public void splashOpenedFromANotificationWhileTheAppRunsOnlyCloses() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("msgId", 7L));
        // A splash that is not the task root and carries a msgId only finishes, and starts
        // nothing.
        shadowOf(splash.get()).setIsTaskRoot(false);
        splash.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void leavingTheAppOrTheNetworkComingBackStartsTheUploads() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // A foreground process makes stopping a screen start no uploads; once the process is
        // cached, stopping starts all three.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ActivityController<FileChooseActivity> screen = Robolectric.buildActivity(FileChooseActivity.class).setup();
        screen.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        screen.restart().start().resume();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        screen.pause().stop();
        assertUploadsStarted();

        // A connectivity broadcast starts the uploads, but not when there is no active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertUploadsStarted();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
