/*
 * Drives the WebViewPlusPlugin open action through the AppRule Cordova harness under Robolectric,
 * then builds the WebViewActivity from the intent that the host activity started for result. It
 * checks what that activity shows and loads, and what each menu entry does. When the web activity
 * closes and its result is fed back to the host, it becomes the second result on the same
 * callback. The static parts helper flattens a multipart PluginResult to text, and the WeChat
 * helpers from WeixinPluginTest stand in for WeChat in the share entry.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.zalrevio.AppRule;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.libwebview.WebViewActivity;
import com.zalrevio.libwebview.R;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewPlusPluginTest {

    /**
     * Runs after each test, so state started by AppRule.start does not carry into the next test.
     */
    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void openShowsPageAndCloseReturnsParams() throws Exception {
        AppRule app = AppRule.start();
        ShadowActivity daemon = shadowOf(app.activity);
        // Discards anything started for result before open, so the call after open returns the
        // intent that open launched.
        daemon.getNextStartedActivityForResult();
        JSONObject options = new JSONObject("{navigationBar:{title:'T',titleColor:'#ff0000',color:'#00ff00'},"
                + "progressColor:'#0000ff',appendUserAgent:'X/1'}");
        AppRule.Calls calls = app.exec("WebViewPlusPlugin", "open", "http://127.0.0.1/a.html", options);
        // Open answers at once with a multipart message, which parts() turns into 1,"onSuccess";
        // the close result later arrives on the same Calls.
        assertEquals("1,\"onSuccess\"", parts(calls.last()));
        ShadowActivity.IntentForResult started = daemon.getNextStartedActivityForResult();
        WebViewActivity web = AppRule.track(Robolectric.buildActivity(WebViewActivity.class, started.intent).setup()).get();
        // Reads CordovaActivity's appView field from the web activity to reach the underlying
        // Android WebView.
        CordovaWebView view = AppRule.field(CordovaActivity.class, web, "appView");
        WebView webView = (WebView) view.getView();
        assertEquals("http://127.0.0.1/a.html", shadowOf(webView).getLastLoadedUrl());
        // Cordova lets the page, its image and its link through.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A null from shouldInterceptRequest leaves the request unreplaced, and false from
        // shouldOverrideUrlLoading lets the WebView load the link itself.
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1/a.html"));
        assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1/a.png"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/b.html"));
        assertEquals("T", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, web.findViewById(R.id.btn_menu).getVisibility());
        // The system user agent is kept, and a space, TJWebView and the appendUserAgent value X/1
        // are added to its end.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TJWebView X/1"));

        web.findViewById(R.id.btn_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup share = menu.findViewById(R.id.share_container);
        // The last child of the share container hands the page URL to a browser through
        // ACTION_VIEW and dismisses the menu.
        share.getChildAt(share.getChildCount() - 1).performClick();
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/a.html", browser.getDataString());
        assertFalse(menu.isShowing());
        // The first share entry reaches WeChat only once a WeChat package is installed.
        WeixinPluginTest.installWeChat();
        web.findViewById(R.id.btn_menu).performClick();
        share.getChildAt(0).performClick();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeixinPluginTest.sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("T", req.message.title);
        assertEquals("http://127.0.0.1/a.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Makes b.html the WebView's current page, so the copy and second menu entries can be seen
        // to act on the current URL rather than the opened one.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/b.html");
        web.findViewById(R.id.btn_menu).performClick();
        ((ViewGroup) menu.findViewById(R.id.menu_container)).getChildAt(0).performClick();
        ClipboardManager clip = web.getSystemService(ClipboardManager.class);
        assertEquals("http://127.0.0.1/b.html", clip.getPrimaryClip().getItemAt(0).getText().toString());
        web.findViewById(R.id.btn_menu).performClick();
        ((ViewGroup) menu.findViewById(R.id.menu_container)).getChildAt(1).performClick();
        assertEquals("http://127.0.0.1/b.html", shadowOf(webView).getLastLoadedUrl());

        // A second open while the web activity is still up is refused with a message in msg.
        assertEquals("重复打开", app.exec("WebViewPlusPlugin", "open", "http://x").json().getString("msg"));

        web.close("{\"a\":1}");
        assertTrue(web.isFinishing());
        // Hands the web activity's result code and intent back to the host as the system would,
        // which is what delivers close's payload to the plugin.
        daemon.receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The payload of close comes back as the second part, quoted as a JSON string, after the 1
        // marker.
        assertEquals("2,\"{\\\"a\\\":1}\"", parts(calls.last()));
        assertEquals(PluginResult.Status.OK.ordinal(), calls.status());

        // A local page under the web dir of the identifier, its query kept; a missing one is refused.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putString("identifier", "id1").commit();
        File page = new File(app.activity.getFilesDir(), "www/id1/pages/a.html");
        page.getParentFile().mkdirs();
        page.createNewFile();
        // No file exists for pages/b.html, so open answers with a msg instead of starting the
        // activity.
        assertEquals("本地页面不存在", app.exec("WebViewPlusPlugin", "open", "pages/b.html", null).json().getString("msg"));
        app.exec("WebViewPlusPlugin", "open", "pages/a.html?x=1#t");
        assertEquals("file://" + page.getPath() + "?x=1#t",
                daemon.getNextStartedActivityForResult().intent.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    /**
     * The parts of a multipart result, joined by commas.
     */
    static String parts(PluginResult result) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            // Puts a comma before every part except the first; parts 1 and "onSuccess" give
            // 1,"onSuccess".
            sb.append(i == 0 ? "" : ",").append(result.getMultipartMessage(i).getMessage());
        }
        return sb.toString();
    }
}
