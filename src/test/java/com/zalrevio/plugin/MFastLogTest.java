/*
 * Robolectric tests of the MFastLog plugin, which writes logs by type into folders under fast_log,
 * zips them, and posts each zip with a hashkey header chosen by type. Tests set the endpoint and
 * capture levels through start or configure, write through writeToFile, wait on FastMgr's executor
 * with drain or poll with until, and read each post back from a MockWebServer with upload. The
 * tests also cover the settings kept in preferences, file rotation by size, how many files go into
 * each zip, ANR reports driven by heartbeats, and a crash written by xCrash and reported by
 * AppInitImpl at the next start.
 */
package com.zalrevio.plugin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalrevio.AppRule;
import com.zalrevio.fastlib.CrashTestActivity;
import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.plugin.fastlog.AppInitImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xcrash.XCrash;

@RunWith(RobolectricTestRunner.class)
public class MFastLogTest {

    /**
     * Call status comes back as the ordinal of PluginResult.Status; OK's ordinal marks success.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    /**
     * The code in the plugin's JSON answer when an argument is missing or of the wrong kind.
     */
    private static final int CODE_PARAMS = -2;

    /**
     * Each test gets a fresh server, which shutdown closes after the app is closed.
     */
    public final MockWebServer server = server();

    /**
     * A server that answers 200 unless a response is queued.
     */
    public static MockWebServer server() {
        MockWebServer server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // Fail-fast with an empty MockResponse answers 200 with an empty body whenever nothing is
        // queued, so uploads succeed without queuing a response for each one.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        return server;
    }

    @After
    public void shutdown() throws Exception {
        AppRule.close();
        server.shutdown();
    }

    /**
     * Starts the app, points the log config at the server and turns the given capture levels on.
     */
    public static AppRule start(MockWebServer server, String... levels) throws Exception {
        return configure(AppRule.start(), server, levels);
    }

    public static AppRule configure(AppRule app, MockWebServer server, String... levels) throws Exception {
        // The endpoint is the server's /log path. "ek" and "rk" are the hashkeys that event and
        // record uploads are expected to carry.
        assertEquals(OK, app.exec("MFastLog", "setFastConfig", new JSONObject()
                .put("endpoint", server.url("/log").toString()).put("eventHashkey", "ek").put("recordHashkey", "rk"))
                .status());
        // The levels are wrapped in one inner array, so empty varargs send [] and switch every
        // level off.
        assertEquals(OK, app.exec("MFastLog", "setLogLevelByJson", new JSONArray().put(new JSONArray(levels))).status());
        return app;
    }

    /**
     * Waits until the log tasks queued so far have run.
     */
    public static void drain() throws Exception {
        // Submits an empty task and waits up to ten seconds for it to run. Earlier log tasks have
        // finished by then only insofar as the executor runs tasks in order.
        FastMgr.executorService.submit(() -> { }).get(10, SECONDS);
    }

    public static void until(BooleanSupplier done) throws Exception {
        // Polls for up to ten seconds, running main-looper work with a 20 ms pause between checks.
        // It then asserts the condition, so a timeout fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRule.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    public static File dir(String name) {
        // Each log type has its own folder under fast_log in the app's files dir; "zip" holds zips
        // waiting to be posted.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "fast_log/" + name);
    }

    /**
     * Resolves a /proc/self/fd entry to its target. A descriptor that closes while the folder is
     * listed gives "", which matches no path.
     */
    static String readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    public static String error(AppRule.Calls calls) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        return calls.json().getString("msg");
    }

    /**
     * The next upload: its hashkey, then the multipart part's header, then each zip entry as
     * "name:content" (or the file's text when it is no zip).
     */
    public static String[] upload(MockWebServer server) throws Exception {
        // Returns null after 10 s when nothing was posted, and the assertion reports that.
        RecordedRequest request = server.takeRequest(10, SECONDS);
        assertNotNull("no upload", request);
        byte[] body = request.getBody().readByteArray();
        String text = new String(body, UTF_8);
        // Takes the first part's header line, from "Content-Disposition" to the line end, which
        // holds the field name and the file name.
        String part = text.substring(text.indexOf("Content-Disposition"), text.indexOf("\r\n", text.indexOf("Content-Disposition")));
        // ISO-8859-1 maps each byte to one char, so this index is also a byte offset; "PK\3\4" is
        // the zip local-header signature.
        int zipAt = new String(body, ISO_8859_1).indexOf("PK\3\4");
        if (zipAt < 0) {
            // With no zip in the body, the JSON between the first '{' and the last '}' stands as
            // the file's text.
            return new String[]{request.getHeader("hashkey"), part, text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)};
        }
        StringBuilder entries = new StringBuilder();
        // Reading starts at the signature, which skips the multipart headers in front of the zip.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, zipAt, body.length));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Entries are joined with no separator, so one entry holding "hello\n" reads
            // "name:hello\n".
            entries.append(entry.getName()).append(':').append(new String(zip.readAllBytes(), UTF_8));
        }
        return new String[]{request.getHeader("hashkey"), part, entries.toString()};
    }

    @Test
    public void startUploadLogZipsEachTypeAndPostsItWithItsHashkey() throws Exception {
        AppRule app = AppRule.start();
        // Any upload before setFastConfig is an error.
        assertEquals("请先使用setFastConfig配置必要参数", error(app.exec("MFastLog", "startUploadLog")));
        // A config that is not a JSON object is rejected with the parameter code.
        assertEquals(CODE_PARAMS, app.exec("MFastLog", "setFastConfig", "x").json().getInt("code"));
        app.exec("MFastLog", "setLogLevelByJson", new JSONArray().put(new JSONArray("[event]")));
        app.exec("MFastLog", "writeToFile", "hello", "event");
        // Resuming uploads: with no config yet the zip waits for the next upload.
        app.controller.pause().resume();
        drain();
        // Exactly one zip waits: the event file, zipped while no endpoint was set.
        assertEquals(1, dir("zip").list().length);
        configure(app, server, "event", "record");
        app.exec("MFastLog", "writeToFile", "[{\"filename\":\"r.txt\",\"filecontent\":\"rec\"}]", "record");
        assertEquals(OK, app.exec("MFastLog", "startUploadLog").status());
        drain();
        Map<String, String[]> uploads = new HashMap<>();
        // Two uploads arrive in either order, so they are keyed by hashkey: the waiting event zip
        // and the new record zip.
        for (int i = 0; i < 2; i++) {
            String[] upload = upload(server);
            uploads.put(upload[0], upload);
        }
        assertTrue(uploads.get("ek")[1], uploads.get("ek")[1].matches(
                "Content-Disposition: form-data; name=\"file\"; filename=\"event_\\d+_\\d+\\.zip\""));
        // An event entry is named type_number_number.log and holds the line written, followed by a
        // newline.
        assertTrue(uploads.get("ek")[2], uploads.get("ek")[2].matches("event_\\d+_\\d+\\.log:hello\n"));
        assertTrue(uploads.get("rk")[1].contains("filename=\"record_"));
        assertEquals("r.txt:rec\n", uploads.get("rk")[2]);
        // Sent zips are deleted in later work, so the test polls for that.
        until(() -> dir("zip").list().length == 0);
        assertEquals(0, dir("event").list().length + dir("record").list().length);

        // With no active network, the upload is refused with an error.
        shadowOf(app.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("网络不可用，上传失败", error(app.exec("MFastLog", "startUploadLog")));
    }

    @Test
    public void getBasicInformationAnswersTheDevice() throws Exception {
        AppRule app = AppRule.start();
        JSONObject info = app.exec("MFastLog", "getBasicInformation").json();
        assertEquals("com.zalrevio.ydgcxt", info.getString("m_app_id"));
        assertEquals("1.0.0", info.getString("m_app_version"));
        assertEquals("Android", info.getString("os_name"));
        assertEquals("portrait", info.getString("device_orientation"));
        // user_id is a 36-character string.
        assertEquals(36, info.getString("user_id").length());
        assertTrue(Long.parseLong(info.getString("start_timestamp")) <= System.currentTimeMillis());
    }

    @Test
    public void setLogLevelByJsonGatesWhatWriteToFileTakes() throws Exception {
        // setLogLevelByJson lower-cases the levels and stores each one followed by a comma, so
        // "EVENT" and "Anr" become "event,anr,".
        AppRule app = start(server, "EVENT", "Anr");
        assertEquals("event,anr,", PrefsMgr.get(app.activity).getString("capture_level_string", null));
        assertEquals(OK, app.exec("MFastLog", "writeToFile", "e1", "event").status());
        // Record writes are refused while record is not among the levels.
        assertTrue(error(app.exec("MFastLog", "writeToFile", "[]", "record")).startsWith("需要使用setLogLevelByJson"));
        // One unknown type rejects the whole list, and the stored levels stay as they were.
        assertEquals("不支持此日志类型：bogus",
                error(app.exec("MFastLog", "setLogLevelByJson", new JSONArray().put(new JSONArray("[record,bogus]")))));
        assertEquals("event,anr,", PrefsMgr.get(app.activity).getString("capture_level_string", null));

        assertEquals(OK, app.exec("MFastLog", "setLogLevelByJson", new JSONArray().put(new JSONArray("[record]"))).status());
        // Record content must be a JSON array; an object fails with the JSON parser's message.
        assertTrue(error(app.exec("MFastLog", "writeToFile", "{\"a\":1}", "record")).startsWith("org.json.JSONException"));
        assertEquals("未打开普通日志写入类型", error(app.exec("MFastLog", "writeToFile", "e2", "event")));
        // writeToFile matches the type as given, so "Event" is a parameter error even though
        // setLogLevelByJson accepts any case.
        assertEquals(CODE_PARAMS, app.exec("MFastLog", "writeToFile", "e3", "Event").json().getInt("code"));
        assertEquals(CODE_PARAMS, app.exec("MFastLog", "writeToFile", "", "record").json().getInt("code"));
        // With no argument, every level is cleared and "" is stored.
        assertEquals(OK, app.exec("MFastLog", "setLogLevelByJson").status());
        assertEquals("", PrefsMgr.get(app.activity).getString("capture_level_string", null));
    }

    @Test
    public void sendHeartReportsAnAnrWithAViewSnapshotBeforeAnyExtraLogs() throws Exception {
        AppRule app = start(server, "anr");
        // setExtraLogs without an argument is a parameter error.
        assertEquals(CODE_PARAMS, app.exec("MFastLog", "setExtraLogs").json().getInt("code"));
        // Robolectric's WebView lays itself out 0x0: it gets the size a phone's layout gives it.
        app.webView().getView().setRight(320);
        app.webView().getView().setBottom(470);
        // The main looper is advanced by hand. A second heart at 150 ms holds the report back
        // through 300 ms, and the report appears only after a further 100 ms without a heart.
        assertEquals(OK, app.exec("MFastLog", "sendHeart", 100).status());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        app.exec("MFastLog", "sendHeart", 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        drain();
        assertNull(server.takeRequest(100, java.util.concurrent.TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drain();
        String[] upload = upload(server);
        assertEquals("ek", upload[0]);
        JSONObject log = new JSONObject(upload[2].substring(upload[2].indexOf(':') + 1));
        // base is empty because setExtraLogs never succeeded.
        assertEquals(0, log.getJSONObject("base").length());
        JSONObject item = log.getJSONArray("items").getJSONObject(0);
        assertEquals("anr", item.getString("e"));
        // img holds the view snapshot, which needs the size set on the web view above.
        assertTrue(item.getJSONObject("l").getString("img").length() > 0);

        app.exec("MFastLog", "setLogLevelByJson", new JSONArray().put(new JSONArray("[event]")));
        // Once anr is off, sendHeart is refused.
        assertEquals("ANR日志开关未开启", error(app.exec("MFastLog", "sendHeart")));
    }

    @Test
    public void setLogMaxSizeRotatesAndSetCompressionNumberSizesTheZips() throws Exception {
        AppRule app = start(server, "event", "record");
        // A non-numeric size reports OK and leaves the default of 200 stored.
        assertEquals(OK, app.exec("MFastLog", "setLogMaxSize", "x").status());
        assertEquals(200, PrefsMgr.get(app.activity).getLong("max_log_size", 0));
        app.exec("MFastLog", "setLogMaxSize", 1);
        // 700 'a's, with the loop index in front of them.
        String line = new String(new char[700]).replace('\0', 'a');
        JSONArray records = new JSONArray();
        // Seven event lines at two per file fill files of 2, 2, 2 and 1 lines, which makes 4
        // files.
        for (int i = 0; i < 7; i++) {
            app.exec("MFastLog", "writeToFile", i + line, "event");
            // Seven record entries, each becoming its own file r0 to r6 that holds its index.
            records.put(new JSONObject().put("filename", "r" + i).put("filecontent", i));
        }
        app.exec("MFastLog", "writeToFile", records.toString(), "record");
        drain();
        // 701 bytes a line, 1 KB a file: a file takes a second line, then the next starts anew.
        assertEquals(4, dir("event").list().length);
        // Each entry's file is closed once it is written: the process holds none of them open.
        String events = dir("event").getCanonicalPath();
        // Lists the process's open descriptors on Linux and counts those that point into the event
        // folder.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> readLink(fd).startsWith(events)).count());
        }
        assertEquals(OK, app.exec("MFastLog", "setCompressionNumber", new JSONObject().put("event", 3)).status());
        // max_zip_record_count keeps 5, the count for types not named. Event's 3 shows in the zip
        // sizes below.
        assertEquals(5, PrefsMgr.get(app.activity).getInt("max_zip_record_count", 0));
        app.exec("MFastLog", "startUploadLog");
        drain();
        Map<String, String> zips = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            String[] upload = upload(server);
            // Counts the lines of each zip's entries and joins the counts for one hashkey in
            // arrival order.
            zips.merge(upload[0], String.valueOf(upload[2].split("\n").length), (a, b) -> a + "," + b);
        }
        // Event's 7 lines lie in 4 files. A zip of 3 files holds 2+2+2 = 6 lines, and the last zip
        // holds the 1 line left over.
        assertTrue(zips.get("ek"), zips.get("ek").equals("6,1") || zips.get("ek").equals("1,6"));
        // Seven one-line record files at five files a zip give zips of 5 and 2 lines.
        assertTrue(zips.get("rk"), zips.get("rk").equals("5,2") || zips.get("rk").equals("2,5"));
    }

    @Test
    public void testCrashIsCapturedAndReportedWithTheLastPluginCallsOnTheNextStart() throws Exception {
        AppRule app = start(server, "crash");
        // The crash action sends no result and starts CrashTestActivity instead.
        assertTrue(app.exec("MFastLog", "test_crash_83jd9zPvM1").results.isEmpty());
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CrashTestActivity.class.getName(), intent.getComponent().getClassName());
        RuntimeException crash = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(CrashTestActivity.class, intent).setup());
        // As on a phone, the crash reaches xCrash's handler, which writes the tombstone.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The handler left exactly one Java tombstone.
        File[] tombstones = new File(XCrash.getLogDir()).listFiles((d, name) -> name.endsWith(".java.xcrash"));
        assertEquals(1, tombstones.length);

        // The next start: the crash capture hook the app runs at start (app_init_items.xml).
        new AppInitImpl().onCreate(RuntimeEnvironment.getApplication());
        String[] upload = upload(server);
        assertEquals("ek", upload[0]);
        assertTrue(upload[1], upload[1].contains("filename=\"crash_"));
        // A crash upload is not zipped, so upload[2] is the JSON itself.
        JSONObject g = new JSONObject(upload[2]).getJSONArray("items").getJSONObject(0).getJSONObject("g");
        assertEquals("java.lang.RuntimeException: test java exception", g.getString("exceptionReason"));
        JSONArray calls = g.getJSONArray("pluginExecuteLogs");
        JSONObject last = calls.getJSONObject(calls.length() - 1);
        assertEquals("MFastLog", last.getString("service"));
        assertEquals("test_crash_83jd9zPvM1", last.getString("action"));
        // The call before the crash action is start's setLogLevelByJson, whose only argument is
        // ["crash"].
        assertEquals("[\"crash\"]", calls.getJSONObject(calls.length() - 2).getJSONArray("args").getString(0));
        // Once the crash is reported, both the tombstone and the crash folder are emptied.
        until(() -> !tombstones[0].exists() && dir("crash").list().length == 0);
    }
}
