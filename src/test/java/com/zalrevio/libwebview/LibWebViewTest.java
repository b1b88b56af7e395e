/*
 * Tests the web view library. CordovaResParser builds a trimmed copy of the Cordova web resources
 * holding only the requested plugins and returns the service names to register. WebViewActivity
 * loads a URL with those plugins and serves the copied cordova.js. WebViewOptions is read from
 * lenient JSON with defaults and sent through a Parcel. The last test checks how options change
 * the screen and that a long press on an image saves it through the content resolver. Activities
 * are built with Robolectric and CordovaActivity's private fields are read with AppRule.field.
 */
package com.zalrevio.libwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrevio.AppRule;
import com.zalrevio.core.utils.GsonInit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LibWebViewTest {

    /**
     * A plugin list in the shape of cordova_plugins.js with two plugins and a metadata map of
     * versions; p-a clobbers window.HotUpdatePlugin and p-b has no clobbers.
     */
    static final String PLUGINS_JS = "cordova.define('cordova/plugin_list', function(require, exports, module) {\n"
            + "module.exports = [\n"
            + "  {\"id\": \"p-a.hot\", \"file\": \"plugins/p-a/www/hot.js\", \"pluginId\": \"p-a\","
            + " \"clobbers\": [\"window.HotUpdatePlugin\"]},\n"
            + "  {\"id\": \"p-b.WebViewPlusPlugin\", \"file\": \"plugins/p-b/www/w.js\", \"pluginId\": \"p-b\"}\n"
            + "];\n"
            + "module.exports.metadata = {\"p-a\": \"1.0.0\", \"p-b\": \"2.0.0\"};\n"
            + "});\n";

    /**
     * Creates parent folders first so nested plugin paths can be written, and returns the file for
     * chaining.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void injectedPluginsKeepOnlyTheirResourcesAndServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File www = new File(WebUtils.getWwwDir(app));
        // With no cordova_plugins.js yet in the www folder, process answers null.
        assertNull(CordovaResParser.process(app, Arrays.asList("p-a")));
        // A plugin list without its metadata is not analysed, and no folder is built.
        write(new File(www, "cordova_plugins.js"), PLUGINS_JS.replace("module.exports.metadata", "var metadata"));
        assertNull(CordovaResParser.process(app, Arrays.asList("p-a")));
        assertFalse(new File(www, CordovaResParser.RESOURCE_DIR).exists());

        write(new File(www, "cordova_plugins.js"), PLUGINS_JS);
        write(new File(www, "cordova.js"), "//");
        write(new File(www, "plugins/p-a/www/hot.js"), "//a");
        write(new File(www, "plugins/p-b/www/w.js"), "//b");
        write(new File(www, "index.html"), "<html></html>");
        File res = new File(www, CordovaResParser.RESOURCE_DIR);
        assertEquals(Arrays.asList("WebViewPlusPlugin", "MicCore", "Whitelist"),
                CordovaResParser.process(app, Arrays.asList("p-b")));
        String js = new String(Files.readAllBytes(new File(res, "cordova_plugins.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(js, js.contains("\"file\":\"plugins/p-b/www/w.js\"") && js.contains("{\"p-b\":\"2.0.0\"}"));
        assertFalse(js, js.contains("p-a"));
        assertTrue(new File(res, "cordova.js").exists() && new File(res, "plugins/p-b/www/w.js").exists());
        assertFalse(new File(res, "plugins/p-a").exists() || new File(res, "index.html").exists());

        // A second call for p-a rebuilds the folder: p-a's file is copied and p-b's is gone, so
        // the folder follows only the latest request.
        assertEquals(Arrays.asList("HotUpdatePlugin", "MicCore", "Whitelist"),
                CordovaResParser.process(app, Arrays.asList("p-a")));
        assertTrue(new File(res, "plugins/p-a/www/hot.js").exists());
        assertFalse(new File(res, "plugins/p-b").exists());

        // The activity keeps only the plugins the page asked for, then loads it.
        WebViewOptions options = GsonInit.fromJson(new JSONObject("{usePlugin:true,injectPlugins:['p-a']}"),
                WebViewOptions.class);
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/")
                .putExtra(WebViewActivity.EXTRA_OPTIONS, options);
        WebViewActivity web = AppRule.track(Robolectric.buildActivity(WebViewActivity.class, intent).setup()).get();
        List<PluginEntry> entries = AppRule.field(CordovaActivity.class, web, "pluginEntries");
        CordovaWebView view = AppRule.field(CordovaActivity.class, web, "appView");
        // Loading can be posted later, so the looper is idled for up to five seconds until the web
        // view reports a loaded URL.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf((WebView) view.getView()).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            AppRule.idle();
        }
        assertEquals("http://127.0.0.1/", shadowOf((WebView) view.getView()).getLastLoadedUrl());
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : entries) {
            services.add(entry.service);
        }
        // Only p-a's service is kept beside the two built-in ones; the order here is the reverse
        // of the list process returned.
        assertEquals(Arrays.asList("Whitelist", "MicCore", "HotUpdatePlugin"), services);
        // The cordova.js the page gets injected is the copied one.
        WebView webView = (WebView) view.getView();
        // A page-finished message makes the activity evaluate a script; the text from /app_web up
        // to the closing '; is the cordova.js address it injects.
        web.onMessage("onPageFinished", "http://127.0.0.1/");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Asking the web view client for that address returns the bytes of the copied cordova.js,
        // which were written as //.
        WebResourceResponse injected = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                "http://127.0.0.1" + script.substring(script.indexOf("/app_web"), script.indexOf("';")));
        assertEquals("//", new String(injected.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aUrlWithoutOptionsLoadsAndTurns() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/");
        ActivityController<WebViewActivity> web = AppRule.track(Robolectric.buildActivity(WebViewActivity.class, intent).setup());
        CordovaWebView view = AppRule.field(CordovaActivity.class, web.get(), "appView");
        assertEquals("http://127.0.0.1/", shadowOf((WebView) view.getView()).getLastLoadedUrl());
        // A landscape copy of the current configuration is applied to check the activity survives
        // a turn without finishing.
        Configuration land = new Configuration(app.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        web.configurationChange(land);
        assertFalse(web.get().isFinishing());
    }

    @Test
    public void optionsFromJsonKeepDefaultsAndSurviveParcel() throws Exception {
        WebViewOptions options = GsonInit.fromJson(new JSONObject("{forceLandSpace:true,navigationBar:{title:'T'}}"),
                WebViewOptions.class);
        // Fields missing from the JSON keep their defaults: green progress, empty user-agent
        // suffix, white bar, title size 18 and no plugin list.
        assertEquals("#008000", options.getProgressColor());
        assertEquals("", options.getAppendUserAgent());
        assertEquals("#ffffff", options.getNavigationBar().getColor());
        assertEquals(18, options.getNavigationBar().getTitleSize());
        assertNull(options.getInjectPlugins());

        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        // The Parcel must be rewound to position 0 before reading, or CREATOR would start after
        // the written data.
        parcel.setDataPosition(0);
        WebViewOptions back = WebViewOptions.CREATOR.createFromParcel(parcel);
        // Booleans set in the JSON stay true and unset ones stay false after the round trip, and
        // the null plugin list stays null.
        assertTrue(back.isForceLandSpace() && !back.isUsePlugin() && !back.isAdjustSafeArea());
        assertEquals("T", back.getNavigationBar().getTitle());
        assertEquals("#008000", back.getProgressColor());
        assertNull(back.getInjectPlugins());
    }

    @Test
    public void optionsShapeTheScreenAndLongPressSavesTheImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The mock server serves a 4x4 PNG as the image the long press will save.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.start();
        WebViewOptions options = GsonInit.fromJson(new JSONObject("{forceLandSpace:true,adjustSafeArea:true,"
                + "addImageLongPress:true,progressHide:true,navigationBar:{titleColor:'#ff0000',hideMenu:true}}"),
                WebViewOptions.class);
        Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, "http://127.0.0.1/")
                .putExtra(WebViewActivity.EXTRA_OPTIONS, options);
        WebViewActivity web = AppRule.track(Robolectric.buildActivity(WebViewActivity.class, intent).setup()).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
        // '#ff0000' equals Color.RED; hideMenu hides the menu button and progressHide the progress
        // bar.
        assertEquals(Color.RED, ((TextView) web.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(View.GONE, web.findViewById(R.id.btn_menu).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.load_progress).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.btn_exit).getVisibility());

        CordovaWebView view = AppRule.field(CordovaActivity.class, web, "appView");
        WebView webView = (WebView) view.getView();
        // The hit test result says the pressed spot is an image at the server URL, so the
        // long-click listener offers to save it in a dialog.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                server.url("/a.png").toString()));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to that MediaStore URI go into saved, so the stored bytes can be measured.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        // The dialog button is found by its text and clicked to start the save.
        AppRule.find(dialog.getWindow().getDecorView(), "确定").performClick();
        // The save is awaited by idling for up to ten seconds until the latest toast carries the
        // expected text.
        long end = System.currentTimeMillis() + 10000;
        while (!"保存成功".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            AppRule.idle();
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
        server.shutdown();
    }
}
