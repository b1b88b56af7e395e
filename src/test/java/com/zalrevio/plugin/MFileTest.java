/*
 * Robolectric tests of MFile's downloadFile and openFile actions, run on an app that AppRule
 * starts for each test. downloadFile fetches from a local MockWebServer and sends progress results
 * on a kept callback until progress reaches 100, and the final result carries the local id of the
 * file. openFile turns a local id into a file and starts a VIEW activity for it through a content
 * URI.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrevio.AppRule;
import com.zalrevio.util.FileUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MFileTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started app, which
     * close shuts down.
     */
    private final AppRule app = AppRule.start();

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void downloadFileSendsProgressThenTheLocalId() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // 200000 zero bytes, enough for several progress reports at a 10 ms interval.
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[200000])));
            // Port 0 lets the system pick a free port.
            server.start(InetAddress.getLoopbackAddress(), 0);
            String url = server.url("/docs/Plan.pdf").toString();
            AppRule.Calls calls = app.exec("MFile", "downloadFile", new JSONObject().put("url", url).put("interval", 10));
            // Waits for one more result at a time, for up to 500 rounds, until the latest result
            // reports 100 percent.
            for (int i = 0; i < 500 && (calls.results.isEmpty() || calls.json().getJSONObject("data").getInt("progress") < 100); i++) {
                AppRule.await(calls, calls.results.size() + 1, 1);
            }
            JSONObject data = calls.json().getJSONObject("data");
            String localId = data.getString("localResourceId");
            // The local id comes from the URL through MUpload.appendFilePath, so the same URL
            // always maps to the same file.
            assertEquals(FileUtil.pathToLocalId(MUpload.appendFilePath(url)), localId);
            assertEquals(200000, new File(FileUtil.localIdToPath(localId)).length());
            for (PluginResult result : calls.results) {
                assertTrue(result.getKeepCallback());
            }
        }
        AppRule.Calls calls = app.exec("MFile", "downloadFile", new JSONObject());
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        // With no url, the error's JSON uses "message" as its key.
        assertEquals("参数不合法", calls.json().getString("message"));
    }

    @Test
    public void openFileShowsTheLocalFileInAViewer() throws Exception {
        File pdf = new File(app.activity.getFilesDir(), "a.pdf");
        Files.write(pdf.toPath(), "pdf".getBytes());
        AppRule.Calls calls = app.exec("MFile", "openFile", new JSONObject().put("localResourceId", "file://" + pdf));
        AppRule.await(calls, 1, 10);
        assertEquals(0, calls.json().getInt("code"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());

        // A local id whose file does not exist gives -2; no id at all gives -1.
        assertEquals(-2, app.exec("MFile", "openFile", new JSONObject().put("localResourceId", "file:///none.pdf")).json().getInt("code"));
        assertEquals(-1, app.exec("MFile", "openFile", new JSONObject()).json().getInt("code"));
    }
}
