/*
 * Runs every UtilsPlugin action under Robolectric and checks its answer and its effect on Android
 * shadows, files, a mock HTTP server and content providers. setUp resets the Rows provider, starts
 * the app and clears start-up activities so each test sees only its own. The run helper waits for
 * the first answer, because some actions answer after exec returns. ok and error assert the status
 * and return the text or the error code. Rows is registered under the media, call_log and calendar
 * authorities; it answers queries from a static table and records inserts and deletes for the
 * tests to inspect.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.lzy.okgo.OkGo;
import com.zalrevio.AppRule;
import com.zalrevio.plugin.utils.MessageDialogActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {

    /**
     * Started fresh in setUp for each test.
     */
    private AppRule app;
    /**
     * A new temporary directory per test, holding the input and output files.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Rows keeps its table and records in static fields shared by all tests, so they are reset
        // before each one.
        Rows.rows = new Object[0][];
        Rows.inserted = new java.util.ArrayList<>();
        app = AppRule.start();
        // Activities started while the app came up are dropped, so started() returns only those
        // the test caused.
        shadowOf(app.activity).clearNextStartedActivities();
        dir = Files.createTempDirectory("utils").toFile();
    }

    /**
     * An action may answer after exec returns, so this blocks in AppRule.await until one result
     * has arrived or the bound of 5 runs out.
     */
    private AppRule.Calls run(String action, Object... args) {
        AppRule.Calls calls = app.exec("UtilsPlugin", action, args);
        AppRule.await(calls, 1, 5);
        return calls;
    }

    /** The answer: a string as is, several parts joined by "|". */
    private static String text(PluginResult r) {
        // Parts are flattened recursively and joined by "|"; for example, a download answer with
        // parts 2 and a path reads "2|/path".
        if (r.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.getMultipartMessagesSize(); i++)
                sb.append(i > 0 ? "|" : "").append(text(r.getMultipartMessage(i)));
            return sb.toString();
        }
        // Non-string answers come back as their JSON text, so a boolean answer reads "false" or
        // "true".
        return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
    }

    private String ok(String action, Object... args) {
        AppRule.Calls calls = run(action, args);
        // The action's message is part of the failure text, which shows why a call did not answer
        // OK.
        assertEquals(action + ": " + calls.message(), PluginResult.Status.OK.ordinal(), calls.status());
        return text(calls.last());
    }

    /** The error code an action answers with (-1 default error, -2 parameter error). */
    private int error(String action, Object... args) throws Exception {
        AppRule.Calls calls = run(action, args);
        assertEquals(action, PluginResult.Status.ERROR.ordinal(), calls.status());
        // Error answers carry a JSON object whose code field the tests compare.
        return calls.json().getInt("code");
    }

    private Intent started() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /**
     * Parent directories are created first, so nested names such as "list/sub/b.txt" can be
     * written.
     */
    private File file(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Grants go to the application's shadow, where the plugin's permission checks read them.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void browserClipboardAndAppFacts() throws Exception {
        // The browser action answers "OK" and starts a VIEW intent for the exact url; an empty url
        // answers -2.
        assertEquals("OK", ok("openUrlInBrowser", "https://example.com/a"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertEquals(-2, error("openUrlInBrowser", ""));

        // Before anything is saved, reading the clipboard fails with -1.
        assertEquals(-1, error("getTextOfClipboard"));
        // The second argument, false, leaves the clip's IS_SENSITIVE extra unset.
        ok("saveTextToClipboard", "secret", false);
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        assertEquals("secret", ok("getTextOfClipboard"));

        assertEquals("1.0.0", ok("getAppVersion"));
        assertEquals("com.zalrevio.ydgcxt", ok("getAppID"));
        assertEquals("", ok("getChannel"));
        JSONObject size = new JSONObject(ok("getDeviceScreenResolution"));
        // 320 by 470 is Robolectric's default screen size.
        assertEquals(320, size.getInt("width"));
        assertEquals(470, size.getInt("height"));
        // The action writes the launcher icon to a file ending in www/app_icon.png and answers its
        // path; the decoded file must match the mipmap resource pixel for pixel.
        String icon = ok("getAppIcon");
        assertTrue(icon, icon.endsWith("www/app_icon.png")
                && BitmapFactory.decodeFile(icon).sameAs(BitmapFactory.decodeResource(app.activity.getResources(), com.zalrevio.ydgcxt.R.mipmap.icon)));
    }

    @Test
    public void crypto() throws Exception {
        byte[] data = "plain text".getBytes();
        File src = file("a.txt", data);
        // The out directory does not exist yet, so the action has to create it.
        String enc = dir + "/out/a.enc";
        String dec = "file://" + dir + "/a.dec";
        ok("encryptFile", src.getPath(), enc);
        assertFalse(Arrays.equals(data, Files.readAllBytes(new File(enc).toPath())));
        ok("decryptFile", enc, dec);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "a.dec").toPath()));
        // A missing source answers -2; decrypting a file that was never encrypted answers -1.
        assertEquals(-2, error("encryptFile", dir + "/none", enc));
        assertEquals(-1, error("decryptFile", src.getPath(), dec));

        // A fresh 1024-bit pair per run; both keys are passed as Base64 of their standard encoded
        // forms with no line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String pri = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        // The round trip uses non-ASCII text, so the text encoding must survive encryption and
        // decryption.
        String cipher = ok("encryptStringWithRSA", pub, "你好 RSA");
        assertEquals("你好 RSA", ok("decryptStringWithRSA", pri, cipher));

        // RFC 4231 test case 2
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                ok("digestStringWithHMACSha256", "Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void filesAndImages() throws Exception {
        // The list holds a.txt of 3 bytes and sub/b.txt of 5 bytes.
        file("list/a.txt", new byte[3]);
        file("list/sub/b.txt", new byte[5]);
        // Only direct children are listed, so there are two entries, and the entry for sub reports
        // 5, the size of the file inside it.
        JSONArray list = new JSONArray(ok("getFileList", dir + "/list"));
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = list.getJSONObject(i);
            assertEquals(item.getString("name").equals("sub") ? 5 : 3, item.getLong("length"));
            assertEquals(item.getBoolean("isFile"), !item.getBoolean("isDirectory"));
        }
        // A file path where a directory is expected answers -2.
        assertEquals(-2, error("getFileList", dir + "/list/a.txt"));

        File pdf = file("doc.pdf", new byte[4]);
        // openPdf starts a chooser wrapping a VIEW intent of type application/pdf with a
        // FileProvider uri.
        ok("openPdf", pdf.getPath());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("com.zalrevio.ydgcxt.FileProvider", view.getData().getAuthority());

        File image = new File(dir, "img.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4 by 2 PNG whose shape shows when it has been rotated.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String base64 = ok("imageToBase64String", image.getPath());
        // The data: prefix is accepted, and the copy directory is created by the action.
        ok("imageWithBase64String", "data:image/png;base64," + base64, dir + "/copy/img.png");
        Bitmap copy = BitmapFactory.decodeFile(dir + "/copy/img.png");
        assertEquals(4, copy.getWidth());
        // Rotating by a quarter turn swaps the sides, so 4 by 2 becomes 2 by 4.
        ok("roateImg", image.getPath(), dir + "/rot/img.png");
        Bitmap rotated = BitmapFactory.decodeFile(dir + "/rot/img.png");
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());

        // 100 blocks in total, 30 free and 20 available; the answer uses the available count for
        // freeSize, with the default block size of 4096.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 30, 20);
        JSONObject storage = new JSONObject(ok("getStorageSize"));
        assertEquals(100L * 4096, storage.getLong("totalSize"));
        assertEquals(20L * 4096, storage.getLong("freeSize"));

        ByteArrayOutputStream album = new ByteArrayOutputStream(), videos = new ByteArrayOutputStream();
        // The shadow resolver numbers inserted rows in call order, so the picture lands in item 1
        // (album) and the video in item 2 (videos).
        shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
        shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"), videos);
        ok("savePicToAlbum", "file://" + image.getPath());
        assertArrayEquals(Files.readAllBytes(image.toPath()), album.toByteArray());

        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("video"));
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            // The video is fetched from a local server; the request keeps its query, while the
            // cached file under mysoft/ takes only the last path segment.
            ok("saveVideoToPhotosAlbum", server.url("/media/v.mp4?x=1").toString());
            assertEquals("/media/v.mp4?x=1", server.takeRequest().getPath());
            assertTrue(new File(app.activity.getExternalCacheDir(), "mysoft/v.mp4").isFile());
            assertEquals("video", videos.toString());
        }
        // A picture path that does not exist answers -2.
        assertEquals(-2, error("savePicToAlbum", dir + "/none.png"));
    }

    /**
     * A provider answering every query with the rows set here, in the asked columns' order, and
     * keeping what is inserted or deleted.
     */
    public static class Rows extends ContentProvider {
        /**
         * The rows every query returns; each row lists its values in the order of the projection
         * the plugin asks for.
         */
        static Object[][] rows;
        /**
         * Insert order matters: the nth insert answers id n, which is why the calendar test sees
         * calendar 1 and event 2.
         */
        static java.util.List<ContentValues> inserted;
        /**
         * The selection arguments of the last delete, compared by the calendar test.
         */
        static String[] deleted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are exactly the asked projection, so the rows must fit it.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows)
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The query is dropped and the running count appended, so the returned uri ends in the
            // new row's id.
            return uri.buildUpon().clearQuery().appendPath(String.valueOf(inserted.size())).build();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted = args;
            // Reports as many deleted rows as the table holds, so an empty table deletes nothing.
            return rows.length;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void windowAndScreen() throws Exception {
        WindowManager.LayoutParams window = app.activity.getWindow().getAttributes();
        app.exec("UtilsPlugin", "setKeyboardModel", 1);
        // The 0xf0 mask keeps only the adjust bits of softInputMode; model 1 gives resize and
        // model 2 gives pan.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, window.softInputMode & 0xf0);
        app.exec("UtilsPlugin", "setKeyboardModel", 2);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, window.softInputMode & 0xf0);

        // Registers Rows under the media authority, so the screenshot monitor's media queries read
        // its table.
        Robolectric.setupContentProvider(Rows.class, "media");
        grant("android.permission.READ_MEDIA_IMAGES");
        AppRule.Calls shots = run("monitorScreenshot");
        // The date column is given in seconds, matching the value each row carries.
        long now = System.currentTimeMillis() / 1000;
        Uri item = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/9");
        // a photo, then a screenshot reported twice, then one after removeMonitorScreenshot
        for (String path : new String[]{"DCIM/photo.jpg", "Screenshots/Screenshot_1.png", "Screenshots/Screenshot_1.png", ""}) {
            // The last round removes the monitor first, so its Screenshot_2 row must never be
            // reported.
            if (path.isEmpty())
                ok("removeMonitorScreenshot");
            // Each change makes the monitor query the media store, which answers this one row of
            // path and date.
            Rows.rows = new Object[][]{{path.isEmpty() ? "Screenshots/Screenshot_2.png" : path, now}};
            app.activity.getContentResolver().notifyChange(item, null);
            // Idling lets the content observer run and answer before the next row is set.
            AppRule.idle();
        }
        // One result only: the photo is not a screenshot, the repeat of Screenshot_1 is dropped,
        // and nothing follows the removal.
        assertEquals(1, shots.results.size());
        assertEquals("Screenshots/Screenshot_1.png", text(shots.last()));
        assertTrue(shots.last().getKeepCallback());

        View web = app.webView().getView();
        // Robolectric's WebView takes no frame from layout(): its size is set directly.
        ReflectionHelpers.setField(web, "mRight", 40);
        ReflectionHelpers.setField(web, "mBottom", 30);
        // The 40 by 30 view is captured at the asked 20 by 10 and saved to the given path, which
        // is also the answer.
        String shot = dir + "/shot/s.jpg";
        assertEquals(shot, ok("screenshot", shot, new JSONObject().put("width", 20).put("height", 10)));
        assertEquals(10, BitmapFactory.decodeFile(shot).getHeight());
        // An empty path answers -2.
        assertEquals(-2, error("screenshot", ""));

        grant("android.permission.FOREGROUND_SERVICE");
        // Without the size options the video capture answers -2 before starting anything.
        assertEquals(-2, error("screenshotForVideo", shot));
        AppRule.Calls video = app.exec("UtilsPlugin", "screenshotForVideo", shot, new JSONObject().put("width", 10));
        // The capture service is started before the consent screen is requested.
        assertEquals("com.zalrevio.plugin.utils.MediaService",
                shadowOf(app.activity).getNextStartedService().getComponent().getClassName());
        Intent capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // Refusing consent answers -1.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        AppRule.await(video, 1, 5);
        assertEquals(-1, video.json().getInt("code"));
        // The user allows capture: the system answers a projection token (a stand-in for its service), which is
        // handed the callback the system calls when the capture stops.
        IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
        // The proxy keeps the callback passed to start and answers every other call with true, 0
        // or null according to its return type.
        android.os.Binder token = new android.os.Binder();
        token.attachInterface((IMediaProjection) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("start")) system[0] = (IMediaProjectionCallback) a[0];
                    return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
                }), IMediaProjection.Stub.DESCRIPTOR);
        android.os.Bundle granted = new android.os.Bundle();
        // The binder goes under the extra key from which the media projection is rebuilt.
        granted.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        AppRule.Calls allowed = app.exec("UtilsPlugin", "screenshotForVideo", shot, new JSONObject().put("width", 10));
        capture = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(granted));
        DisplayManager displays = app.activity.getSystemService(DisplayManager.class);
        // While capture runs, a virtual display named ScreenCapture follows the default display.
        assertEquals("ScreenCapture", displays.getDisplays()[1].getName());
        system[0].onStop(); // the user stops the capture from the system's bar
        AppRule.idle();
        // Stopping releases the virtual display, leaving only the default one.
        assertEquals(1, displays.getDisplays().length);
        // No frame came: the page is still answered.
        AppRule.await(allowed, 1, 5);
        assertEquals(-1, allowed.json().getInt("code"));
        // Creating the service on its own shows its foreground notification and the channel it
        // uses.
        android.app.Service service = Robolectric.buildService(com.zalrevio.plugin.utils.MediaService.class).create().get();
        assertEquals("com.zalrevio.ydgcxt.MediaService", shadowOf(service).getLastForegroundNotification().getChannelId());

        ok("setDeviceOrientation", "landscape");
        // Landscape maps to orientation 0 and portrait to 1.
        assertEquals(0, app.activity.getRequestedOrientation());
        ok("setDeviceOrientation", "portrait");
        assertEquals(1, app.activity.getRequestedOrientation());
        ok("disableScreenShot");
        // disableScreenShot sets FLAG_SECURE on the window, and enableScreenShot clears it again.
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ok("enableScreenShot");
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void settingsAndInstall() throws Exception {
        ok("openPrefsSettings");
        // The app's own details page is opened, named by a package: uri.
        assertEquals("package:com.zalrevio.ydgcxt", started().getDataString());

        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in request order: the first call's HEAD, its GET of 50000 zero
            // bytes, then the second call's HEAD.
            server.enqueue(new MockResponse().setHeader("ETag", "v1"));
            server.enqueue(new MockResponse().setHeader("ETag", "v1").setBody(new Buffer().write(new byte[50000])));
            server.enqueue(new MockResponse().setHeader("ETag", "v1"));
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            String url = server.url("/app.apk").toString();
            // Each answer is "state|detail": 0 for start, 1 for progress, 2 for done with the
            // path, 3 for an error.
            AppRule.Calls download = app.exec("UtilsPlugin", "downloadApp", url);
            long end = System.currentTimeMillis() + 10000;
            // Progress arrives one answer at a time, so each round waits for one more result until
            // state 2 appears or 10 seconds pass.
            while ((download.results.isEmpty() || !text(download.last()).startsWith("2|")) && System.currentTimeMillis() < end)
                AppRule.await(download, download.results.size() + 1, 1);
            // The file name is the ETag's hashCode plus .apk, under the external cache directory.
            String apk = new File(app.activity.getExternalCacheDir(), "v1".hashCode() + ".apk").getPath();
            assertEquals("0|onDownloadStart", text(download.results.get(0)));
            // The last progress answer before completion reports 50000.0 of 50000.0 bytes.
            assertEquals("1|50000.0|50000.0", text(download.results.get(download.results.size() - 2)));
            assertEquals("2|" + apk, text(download.last()));
            assertEquals(50000, new File(apk).length());
            // cached by its ETag: the second call makes the HEAD request alone
            assertEquals("2|" + apk, text(run("downloadApp", url).last()));
            // Three requests in total confirm that the second call did not download again.
            assertEquals(3, server.getRequestCount());

            // installApp starts a view of the file with the package-archive type; a missing file
            // answers -2.
            ok("installApp", apk);
            assertEquals("application/vnd.android.package-archive", started().getType());
            assertEquals(-2, error("installApp", dir + "/none.apk"));
        }
        // An empty url is answered as state 3 inside a normal result, not as an error status.
        assertEquals("3|url不能为空", text(run("downloadApp", "").last()));

        // The shadow package manager starts without install permission for unknown sources.
        assertEquals("false", ok("hasInstallPermission"));
        AppRule.Calls setting = app.exec("UtilsPlugin", "toInstallPermissionSetting");
        // The settings screen is opened for a result; the answer comes only when the result
        // returns.
        Intent unknown = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknown.getAction());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.activity).receiveResult(unknown, Activity.RESULT_OK, null);
        // The permission was switched on before the result came back, so the action answers
        // "true".
        assertEquals("true", setting.message());
        assertEquals("true", ok("hasInstallPermission"));

        ok("appScore");
        assertEquals("market://details?id=com.zalrevio.ydgcxt", started().getDataString());
        ok("appStore", "market://details?id=x");
        assertEquals("market://details?id=x", started().getDataString());
        ok("toWifiSetting");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        ShadowBuild.setBrand("Xiaomi");
        ok("toWhiteListSetting");
        // For the brand set here, the action opens that maker's auto-start screen by explicit
        // component.
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", started().getComponent().getClassName());
        ShadowBuild.setBrand("robolectric");
        // Any other brand answers a plain message, read here with the JSON quotes removed.
        assertEquals("不支持此机型", run("toWhiteListSetting").message().replace("\"", ""));
    }

    @Test
    public void networkAndCookies() throws Exception {
        // An empty host answers -2.
        assertEquals(-2, error("startPing", ""));
        // One ping to the loopback address.
        AppRule.Calls ping = run("startPing", "127.0.0.1", 1);
        String answer = text(ping.last());
        // Where the machine has no ping the action answers the failure.
        assertTrue(answer, ping.status() == 1 ? answer.matches("\\d+(\\.\\d+)?%") : answer.contains("ping"));

        String url = "https://example.com/";
        // Cookies go through the WebView CookieManager; once cleared, getCookie fails with -1.
        ok("setCookie", url, "k=v");
        assertEquals("k=v", ok("getCookie", url));
        ok("clearCookies");
        assertEquals(-1, error("getCookie", url));
        ok("setCookiesEnabled", false);
        assertFalse(android.webkit.CookieManager.getInstance().acceptCookie());
        // Called with no argument, setCookiesEnabled turns cookies back on.
        ok("setCookiesEnabled");
        assertTrue(android.webkit.CookieManager.getInstance().acceptCookie());
        ok("clearWebViewCache");

        // The proxy check reads the http.proxyHost and http.proxyPort system properties, cleared
        // in finally so later tests see no proxy.
        assertEquals("false", ok("hasNetworkProxy"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        try {
            assertEquals("true", ok("hasNetworkProxy"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        ok("skipProxy", true);
        // skipProxy true sets Proxy.NO_PROXY on the shared OkGo client, while false leaves no
        // explicit proxy.
        assertEquals(Proxy.NO_PROXY, OkGo.getInstance().getOkHttpClient().proxy());
        ok("skipProxy", false);
        assertNull(OkGo.getInstance().getOkHttpClient().proxy());
        ok("skipProxy", true);
        // The choice is kept: the next start builds the client without proxy again.
        OkGo.getInstance().setOkHttpClient(new okhttp3.OkHttpClient());
        AppRule.start();
        assertEquals(Proxy.NO_PROXY, OkGo.getInstance().getOkHttpClient().proxy());
    }

    @Test
    public void deviceStateAndPermissions() throws Exception {
        JSONArray phones = new JSONArray().put("13800000000");
        // The phone list is passed wrapped in another array.
        AppRule.Calls refused = app.exec("UtilsPlugin", "getCallLogInfo", new JSONArray().put(phones));
        // The result for request code 910820 denies the call log (-1) and grants contacts (0), so
        // the answer names only the denied permission.
        app.webView().getPluginManager().getPlugin("UtilsPlugin").onRequestPermissionResult(910820,
                new String[]{"android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS"}, new int[]{-1, 0});
        assertTrue(refused.message(), refused.message().contains("[android.permission.READ_CALL_LOG]"));

        grant("android.permission.READ_CALL_LOG", "android.permission.READ_CONTACTS");
        Robolectric.setupContentProvider(Rows.class, "call_log");
        // With permissions granted but no rows, the lookup fails with -1.
        assertEquals(-1, error("getCallLogInfo", new JSONArray().put(phones)));
        // Columns are name, number, type, date and duration; both numbers, with and without the
        // +86 prefix, are grouped under the asked number.
        Rows.rows = new Object[][]{{"Ann", "+8613800000000", 1, 1000L, 30L}, {"Ann", "13800000000", 2, 900L, 5L}};
        JSONObject log = new JSONObject(ok("getCallLogInfo", phones, 2));
        JSONArray calls = log.getJSONArray("13800000000");
        assertEquals(2, calls.length());
        assertEquals("Ann", calls.getJSONObject(0).getString("name"));
        assertEquals(30, calls.getJSONObject(0).getLong("duration"));
        assertEquals(2, calls.getJSONObject(1).getInt("type"));

        // checkPermission 10 follows the Bluetooth state: false while it is off, true once it is
        // enabled, false again when the device has no Bluetooth.
        assertEquals("true", ok("checkPermission", 8));
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        assertEquals("false", ok("isBluetoothEnable"));
        assertEquals("false", ok("checkPermission", 10));
        shadowOf(adapter).setEnabled(true);
        assertEquals("true", ok("isBluetoothEnable"));
        assertEquals("true", ok("checkPermission", 10));
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a phone without Bluetooth
        assertEquals("false", ok("isBluetoothEnable"));
        assertEquals("false", ok("checkPermission", 10));

        shadowOf((android.os.BatteryManager) app.activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        // The battery level is answered from the capacity property, 57.
        assertEquals("57", ok("getBatteryLevel"));
        ((android.net.wifi.WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals("false", ok("isWifiEnabled"));
        assertEquals("false", ok("isDarkMode"));
        // The night qualifier switches the configuration, which isDarkMode reads.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals("true", ok("isDarkMode"));

        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf((android.app.ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The memory figures come from the shadow activity manager's MemoryInfo.
        JSONObject info = new JSONObject(ok("getDeviceInfo"));
        assertEquals(1000, info.getLong("availableMemorySize"));
        assertEquals(4000, info.getLong("memorySize"));
        assertEquals("ydgcxt", info.getString("appName"));

        assertEquals("false", ok("isVirtualMachine"));
        // An emulator-style fingerprint makes the check answer true, whereas the default
        // Robolectric fingerprint gives false.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertEquals("true", ok("isVirtualMachine"));
    }

    @Test
    public void notificationsCalendarAndDialogs() throws Exception {
        NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 has a body and id 8 only a title; both are posted.
        ok("sendLocalNotification", new JSONObject().put("id", 7).put("title", "T").put("body", "B"));
        ok("sendLocalNotification", new JSONObject().put("id", 8).put("title", "T8"));
        android.app.Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("T", shadowOf(notification).getContentTitle());
        assertEquals("B", shadowOf(notification).getContentText());
        // Tapping the notification opens an activity of this app.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.zalrevio.ydgcxt", app.activity.getPackageManager().resolveActivity(tap, 0).activityInfo.packageName);
        ok("removeLocalNotification", 7);
        assertEquals(1, shadowOf(nm).size());
        // Removing 7 leaves only 8, and -1 removes every notification that is left.
        ok("removeLocalNotification", -1);
        assertEquals(0, shadowOf(nm).size());

        ok("toast", "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        grant("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        // Calendar queries and inserts now go to Rows.
        Robolectric.setupContentProvider(Rows.class, "com.android.calendar");
        // With no rows, no calendar is found, so the plugin inserts a local calendar (id 1), then
        // the event (id 2), then a 15-minute reminder.
        ok("addScheduleEvent", new JSONObject().put("title", "Meet").put("notes", "n").put("alarmMinutes", 15)
                .put("startDate", 1000L).put("endDate", 2000L));
        assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, Rows.inserted.get(0).getAsString(CalendarContract.Calendars.ACCOUNT_TYPE));
        ContentValues event = Rows.inserted.get(1);
        assertEquals("Meet", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(1L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        ContentValues reminder = Rows.inserted.get(2);
        assertEquals(2L, (long) reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(15, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
        // Without the start and end dates, adding answers -1.
        assertEquals(-1, error("addScheduleEvent", new JSONObject().put("title", "Meet")));
        // With no matching event rows, removal answers -1; with one row, it deletes using the
        // title as the selection argument.
        assertEquals(-1, error("removeScheduleEvent", new JSONObject().put("title", "Meet")));
        Rows.rows = new Object[][]{{1L}};
        ok("removeScheduleEvent", new JSONObject().put("title", "Meet"));
        assertArrayEquals(new String[]{"Meet"}, Rows.deleted);

        AppRule.Calls alert = app.exec("UtilsPlugin", "showAlert", new JSONObject().put("title", "Title")
                .put("message", "Msg").put("actions", new JSONArray().put("No").put("Yes")));
        // The dialog is built from the started intent and recreated, so the answer must still
        // reach the page after a rotation.
        Activity dialog = Robolectric.buildActivity(MessageDialogActivity.class, started()).setup().recreate().get(); // the screen rotates
        android.widget.TextView right = dialog.findViewById(com.zalrevio.ydgcxt.R.id.tv_action_right);
        assertEquals("Yes", right.getText().toString());
        right.performClick();
        // The right-hand action is the second one, so the answer is index "1".
        assertEquals("1", alert.message());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void other() throws Exception {
        ok("goHome");
        // goHome starts an intent with the home category.
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        File doc = file("share.txt", new byte[1]);
        // shareFile answers "1|onOpen" when the chooser starts and "2|onClose" once the activity
        // resumes after a pause.
        AppRule.Calls share = run("shareFile", doc.getPath());
        assertEquals("1|onOpen", text(share.last()));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        app.controller.pause().resume();
        assertEquals("2|onClose", text(share.last()));
        // A missing file answers -1.
        assertEquals(-1, error("shareFile", dir + "/none.txt"));

        // An unknown action answers a msg naming it.
        assertEquals("android not support nope", run("nope").json().getString("msg"));

        // The manager turns System.exit into an exception, so the exit can be checked without
        // ending the test run; every other check passes, and the old manager is restored in
        // finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        java.util.List<PluginResult> exit = new java.util.ArrayList<>();
        try {
            // The plugin is called directly with a callback that collects answers, since the exit
            // throws out of execute.
            app.webView().getPluginManager().getPlugin("UtilsPlugin").execute("exitApp", "[]",
                    new org.apache.cordova.CallbackContext("exit", app.webView()) {
                        @Override
                        public void sendPluginResult(PluginResult result) {
                            exit.add(result);
                        }
                    });
        } catch (SecurityException e) {
            // The exit status is 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The OK answer is sent and the activity is finishing by the time exit is reached.
        assertEquals(PluginResult.Status.OK.ordinal(), exit.get(0).getStatus());
        assertTrue(app.activity.isFinishing());
    }
}
