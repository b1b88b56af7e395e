/*
 * Checks that starting the log plugin turns a native crash file left in xCrash's log directory
 * into an uploaded crash report. The report carries base fields from setExtraLogs and an item
 * parsed from the crash text. The first upload is made to fail, so the report is kept as a crash
 * JSON file. The next startUploadLog then sends it as a file part, and the directory empties
 * afterwards. Server setup, upload parsing and waiting come from MFastLogTest's helpers.
 */
package com.zalrevio.fastlib.crash;

import static com.zalrevio.plugin.MFastLogTest.dir;
import static com.zalrevio.plugin.MFastLogTest.drain;
import static com.zalrevio.plugin.MFastLogTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lzy.okgo.OkGo;
import com.zalrevio.AppRule;
import com.zalrevio.plugin.MFastLogTest;
import com.zalrevio.plugin.fastlog.AppInitImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xcrash.XCrash;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptorTest {

    /**
     * A fresh mock server for each test, shut down after it.
     */
    private final MockWebServer server = MFastLogTest.server();

    @After
    public void shutdown() throws Exception {
        AppRule.close();
        server.shutdown();
    }

    @Test
    public void anOldNativeTombstoneBecomesACrashReportKeptUntilItIsSent() throws Exception {
        AppRule app = MFastLogTest.start(server, "crash");
        // Set before init so the crash report's base carries the uid and the channel.
        app.exec("MFastLog", "setExtraLogs", new JSONObject().put("uid", "u1").put("m_app_channel", "c1"));
        String time = "2024-01-02T03:04:05.678+0800";
        File tombstone = new File(XCrash.getLogDir(), "tombstone_00001704135845678000_1.0.0__main.native.xcrash");
        tombstone.getParentFile().mkdirs();
        // The crash type, abort message and backtrace feed exceptionType, exceptionReason and the
        // report, while the stack section is left out.
        Files.write(tombstone.toPath(), ("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\nTombstone maker: 'xCrash 3.1.0'\nCrash type: 'native'\nCrash time: '" + time
                + "'\nApp ID: 'com.zalrevio.ydgcxt'\npid: 1, tid: 1, name: main  >>> com.zalrevio.ydgcxt <<<\n"
                + "signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------\nAbort message: 'boom'\n\n"
                + "backtrace:\n    #00 pc 0001 /system/lib/libc.so (abort+1)\n\n"
                + "stack:\n    00000000  00000000\n\n").getBytes(StandardCharsets.UTF_8));
        // The first upload fails, so the report has to be kept for a later send.
        server.enqueue(new MockResponse().setResponseCode(500));

        // Running the init directly is what picks up the crash file.
        new AppInitImpl().onCreate(RuntimeEnvironment.getApplication());
        String[] upload = MFastLogTest.upload(server);
        assertEquals("ek", upload[0]);
        JSONObject report = new JSONObject(upload[2]);
        JSONObject base = report.getJSONObject("base");
        assertEquals("u1", base.getString("uid"));
        assertEquals("c1", base.getString("m_app_channel"));
        assertEquals("com.zalrevio.ydgcxt", base.getString("m_app_id"));
        assertEquals(1, report.getJSONArray("items").length());
        JSONObject item = report.getJSONArray("items").getJSONObject(0);
        assertEquals("crash", item.getString("e"));
        // The expected t is the epoch milliseconds of the file's crash time, parsed with its own
        // zone offset.
        long ms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(time).getTime();
        assertEquals(String.valueOf(ms), item.getString("t"));
        JSONObject g = item.getJSONObject("g");
        assertEquals("native", g.getString("exceptionType"));
        assertEquals("boom", g.getString("exceptionReason"));
        assertEquals(0, g.getJSONObject("plugins").length());
        assertEquals(1, g.getInt("buildNumber"));
        assertFalse(g.has("pluginExecuteLogs"));
        assertFalse(g.getJSONObject("report").has("stack"));
        assertTrue(g.getJSONObject("report").getString("backtrace").contains("abort"));

        // The failed report is no zip: it stays as it is and goes with the next upload.
        until(() -> !tombstone.exists() && OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        AppRule.idle();
        // The kept report is named crash_ followed by two runs of digits, with a .json ending.
        assertTrue(dir("crash").list()[0].matches("crash_\\d+_\\d+\\.json"));
        app.exec("MFastLog", "startUploadLog");
        drain();
        // The kept report now goes out as a multipart file named crash_.
        assertTrue(MFastLogTest.upload(server)[1].contains("filename=\"crash_"));
        // After it is sent, the crash directory is emptied.
        until(() -> dir("crash").list().length == 0);
    }
}
