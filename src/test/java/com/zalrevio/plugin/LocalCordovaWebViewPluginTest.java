/*
 * Robolectric tests of LocalCordovaWebViewPlugin, which opens a page from the app's www directory
 * in a second Cordova activity and relays events between that page and the main one. The main app
 * starts through AppRule. The intent the plugin starts is taken from the activity shadow and used
 * to build LocalCordovaWebViewActivity by hand, and its appView is read by reflection. Calls made
 * from the second page go through exec, which runs the plugin instance owned by that web view. The
 * checks cover the empty-path error, the loaded URL, clearHistory after load, one-way events, and
 * close with and without storage.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.AppRule;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.plugin.local_cordova_webview.LocalCordovaWebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalCordovaWebViewPluginTest {

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void openPostRegisterAndCloseBetweenTheTwoPages() throws Exception {
        AppRule app = AppRule.start();
        // Starting the app launches an activity of its own; taking that intent here leaves the
        // plugin's intent as the next one read.
        shadowOf(app.activity).getNextStartedActivity();
        assertEquals("路径不能为空", app.exec("LocalCordovaWebViewPlugin", "open", "").json().getString("msg"));
        AppRule.Calls open = app.exec("LocalCordovaWebViewPlugin", "open", "pages/l.html?x=1",
                new JSONObject("{recover:true,clearHistory:true}"));
        assertEquals(PluginResult.Status.OK.ordinal(), open.status());
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        ActivityController<LocalCordovaWebViewActivity> controller =
                AppRule.track(Robolectric.buildActivity(LocalCordovaWebViewActivity.class, intent).setup());
        LocalCordovaWebViewActivity local = controller.get();
        // appView is a field of CordovaActivity with no accessor, so it is read by reflection.
        CordovaWebView view = AppRule.field(CordovaActivity.class, local, "appView");
        WebView webView = (WebView) view.getView();
        // A relative path is resolved under the www dir, and the query is appended unchanged after
        // the file path.
        String url = "file://" + new File(FileManager.getWwwDir(local), "pages/l.html").getPath() + "?x=1";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // clearHistory waits for the page to report it has finished, so that message is sent by
        // hand.
        local.onMessage("onPageFinished", url);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        // Cordova lets an http page and a link to it through.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1/b.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/b.html"));

        // Events cross from one page to the other only.
        AppRule.Calls daemonEvents = app.exec("LocalCordovaWebViewPlugin", "registerEvent");
        List<PluginResult> localEvents = new ArrayList<>();
        // The second page registers too, so the test can show that it does not hear its own posts.
        exec(view, "registerEvent", new JSONArray(), localEvents);
        List<PluginResult> posted = new ArrayList<>();
        exec(view, "postEvent", new JSONArray().put("{\"from\":\"local\"}"), posted);
        assertEquals("\"发送成功\"", posted.get(0).getMessage());
        assertEquals("{\"from\":\"local\"}", daemonEvents.message());
        assertTrue(daemonEvents.last().getKeepCallback());
        assertTrue(localEvents.isEmpty());
        app.exec("LocalCordovaWebViewPlugin", "postEvent", "{\"from\":\"daemon\"}");
        assertEquals("{\"from\":\"daemon\"}", localEvents.get(0).getMessage());
        // The daemon's own post does not come back to the daemon's callback, so its count stays at
        // 1.
        assertEquals(1, daemonEvents.results.size());

        // Kept: hidden in the background, shown again without a reload on the next open.
        exec(view, "close", new JSONArray().put(new JSONObject("{storage:true}")), posted);
        assertFalse(local.isFinishing());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // With recover set, the kept page is shown again instead of loading the new path, so the
        // last URL stays the first page's URL.
        app.exec("LocalCordovaWebViewPlugin", "open", "file:///x/other.html", new JSONObject("{recover:true}"));
        controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Without storage, close finishes the activity instead of hiding it.
        exec(view, "close", new JSONArray(), posted);
        assertTrue(local.isFinishing());
    }

    @Test
    public void openKeepsThePageQueryAsGiven() {
        AppRule app = AppRule.start();
        shadowOf(app.activity).getNextStartedActivity();
        // "+" and "%26" must reach the web view as given, neither decoded nor encoded again.
        app.exec("LocalCordovaWebViewPlugin", "open", "pages/a+b.html?q=x%26y+z");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        LocalCordovaWebViewActivity local = AppRule.track(
                Robolectric.buildActivity(LocalCordovaWebViewActivity.class, intent).setup()).get();
        CordovaWebView view = AppRule.field(CordovaActivity.class, local, "appView");
        assertEquals("file://" + new File(FileManager.getWwwDir(local), "pages/a+b.html").getPath() + "?q=x%26y+z",
                shadowOf((WebView) view.getView()).getLastLoadedUrl());
    }

    /**
     * Runs an action on the plugin instance of the given web view, as a call from that page would,
     * and adds every result it sends to results. execute takes the arguments as a JSON string
     * here.
     */
    static void exec(CordovaWebView view, String action, JSONArray args, List<PluginResult> results) throws Exception {
        view.getPluginManager().getPlugin("LocalCordovaWebViewPlugin").execute(action, args.toString(),
                new CallbackContext(action, view) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                });
        // Runs pending work so that results the plugin sends afterwards are in the list before the
        // caller checks it.
        AppRule.idle();
    }
}
