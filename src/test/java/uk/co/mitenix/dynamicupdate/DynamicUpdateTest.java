/*
 * Checks the DynamicUpdate plugin's updateH5 and deploy actions against a MockWebServer. zip()
 * builds a one-entry archive holding an HTML page, and update() sends the url and autoDeploy flag.
 * done() waits for the first result that is not a progress report. The first test downloads into
 * WWWUtil.TEMP_WWW_PATH and then deploys into the files directory's www folder. The second maps
 * each failure to its code and deploys straight away when autoDeploy is set.
 */
package uk.co.mitenix.dynamicupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevio.AppRule;
import com.zalrevio.util.WWWUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicUpdateTest {

    static Buffer zip(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the archive's central directory before the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        return new Buffer().write(out.toByteArray());
    }

    /**
     * Waits for the result that is not a progress report, and returns it as JSON.
     */
    static JSONObject done(AppRule.Calls calls) throws Exception {
        // Gives up after 10 s; each round rescans every result from the start, because earlier
        // ones may be progress reports with code 1.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (PluginResult result : calls.results) {
                JSONObject json = new JSONObject(result.getMessage());
                if (json.getInt("code") != 1) {
                    // The plugin status is added so a test can tell an error result from a normal
                    // one.
                    return json.put("status", result.getStatus());
                }
            }
            // Waits for one more result than has been seen so far.
            AppRule.await(calls, calls.results.size() + 1, 1);
        }
        throw new AssertionError("no answer: " + calls.results);
    }

    static AppRule.Calls update(AppRule app, Object url, boolean autoDeploy) throws Exception {
        return app.exec("DynamicUpdate", "updateH5", new JSONObject().put("url", url).put("autoDeploy", autoDeploy));
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void updateUnzipsToTempAndDeployPutsItInPlace() throws Exception {
        AppRule app = AppRule.start();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(zip("www/index.html")));
        server.start();
        AppRule.Calls calls = update(app, server.url("/update.zip"), false);
        assertEquals("升级成功", done(calls).getString("message"));
        boolean progress = false;
        for (PluginResult result : calls.results) {
            // A progress report is a kept-callback result with a progress of zero or more.
            progress |= result.getKeepCallback() && new JSONObject(result.getMessage()).optInt("progress", -1) >= 0;
        }
        assertTrue(progress);
        File release = new File(app.activity.getFilesDir(), "www/index.html");
        // Without autoDeploy the unpacked files stay in the temp folder and nothing is released
        // yet.
        assertTrue(new File(WWWUtil.TEMP_WWW_PATH, "www/index.html").exists() && !release.exists());

        assertEquals("发布成功", done(app.exec("DynamicUpdate", "deploy")).getString("message"));
        assertTrue(release.exists());
        server.shutdown();
    }

    @Test
    public void errorCodesAndAutoDeploy() throws Exception {
        AppRule app = AppRule.start();
        // Deploy with nothing downloaded answers -3, and an empty url answers -4.
        assertEquals(-3, done(app.exec("DynamicUpdate", "deploy")).getInt("code"));
        assertEquals(-4, done(update(app, "", false)).getInt("code"));
        MockWebServer server = new MockWebServer();
        // The four downloads get these answers in order: 404 gives -1 with ERROR status, a non-zip
        // body gives -2, an entry outside www gives -3, and a good archive with autoDeploy is
        // released in one call.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("not a zip"));
        server.enqueue(new MockResponse().setBody(zip("index.html")));
        server.enqueue(new MockResponse().setBody(zip("www/index.html")));
        server.start();
        JSONObject failed = done(update(app, server.url("/a.zip"), false));
        assertEquals(-1, failed.getInt("code"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getInt("status"));
        assertEquals(-2, done(update(app, server.url("/b.zip"), false)).getInt("code"));
        assertEquals(-3, done(update(app, server.url("/c.zip"), false)).getInt("code"));
        assertEquals("发布成功", done(update(app, server.url("/d.zip"), true)).getString("message"));
        assertTrue(new File(app.activity.getFilesDir(), "www/index.html").exists());
        server.shutdown();
    }
}
