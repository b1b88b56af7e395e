/*
 * Tests HotUpdatePlugin's downloadWebContent, which fetches a zipped web bundle into the temp
 * folder, unzips it into files/www, adds app-id and app-version meta tags to index.html and
 * removes the zip. Progress arrives as multipart answers starting with 1 and the final one starts
 * with 2. A download cut off mid-body fails with code -1 and resumes when the network comes back,
 * asking with a Range header for the rest while the ETag is unchanged and from byte 0 otherwise.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.zalrevio.AppRule;
import com.zalrevio.core.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {

    /**
     * A zipped web bundle; a big one holds 64 KB that does not compress.
     */
    static byte[] bundle(String root, boolean big) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(root + "index.html"));
            zip.write("<html><head><title>t</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
            if (big) {
                // Random with a fixed seed gives the same 64 KB each run, and random bytes barely
                // compress, so the zip stays large enough to be cut mid-transfer.
                byte[] noise = new byte[65536];
                new Random(1).nextBytes(noise);
                zip.putNextEntry(new ZipEntry(root + "noise.bin"));
                zip.write(noise);
            }
        }
        return out.toByteArray();
    }

    static void awaitLast(AppRule.Calls calls, String text) {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, each pass waiting at most a second for one more result,
        // until the last one contains text; when time runs out it simply returns.
        while ((calls.results.isEmpty() || !text(calls.last()).contains(text)) && System.currentTimeMillis() < end) {
            AppRule.await(calls, calls.results.size() + 1, 1);
        }
    }

    static String text(PluginResult result) {
        // Multipart answers are joined with WebViewPlusPluginTest.parts so progress and final
        // answers compare as one string.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART ? WebViewPlusPluginTest.parts(result)
                : result.getMessage();
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void downloadUnzipsIntoWebDirAndInjectsMeta() throws Exception {
        AppRule app = AppRule.start();
        // A non-HTTP scheme is refused in the same call.
        assertEquals("不合法的url地址", app.exec("HotUpdatePlugin", "downloadWebContent", "ftp://x/web.zip")
                .json().getString("msg"));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(bundle("", false))));
        server.start();
        AppRule.Calls calls = app.exec("HotUpdatePlugin", "downloadWebContent", server.url("/web.zip").toString());
        awaitLast(calls, "热更新完成");
        // The answer before last is full progress, 1.00, and the last one is the finished message.
        assertEquals("1,\"1.00\"", WebViewPlusPluginTest.parts(calls.results.get(calls.results.size() - 2)));
        assertEquals("2,\"热更新完成\"", WebViewPlusPluginTest.parts(calls.last()));
        String index = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "www/index.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(index, index.contains("<meta name=\"app-id\" content=\"com.zalrevio.ydgcxt\">")
                && index.contains("<meta name=\"app-version\" content=\"1.0.0\">"));
        assertFalse(new File(FileManager.getTempDir(app.activity), "web.zip").exists());
        server.shutdown();
    }

    @Test
    public void droppedDownloadResumesFromItsPartWhileTheETagHolds() throws Exception {
        AppRule app = AppRule.start();
        byte[] zip = bundle("", true);
        MockWebServer server = new MockWebServer();
        // The server cuts the socket during the body, leaving a partial zip in the temp folder.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)).setHeader("ETag", "\"v1\"")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start();
        AppRule.Calls calls = app.exec("HotUpdatePlugin", "downloadWebContent", server.url("/web.zip").toString());
        awaitLast(calls, "\"code\":-1");
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        File part = new File(FileManager.getTempDir(app.activity), "web.zip");
        int n = (int) part.length();
        // The part on disk is longer than 0 and shorter than the whole zip; n is the offset the
        // resume must ask from.
        assertTrue(n > 0 && n < zip.length);

        // The network comes back: same ETag, so only the rest is asked for.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v1\""));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("ETag", "\"v1\"")
                .setBody(new Buffer().write(Arrays.copyOfRange(zip, n, zip.length))));
        ConnectivityManager cm = app.activity.getSystemService(ConnectivityManager.class);
        // Reporting a network as available to every registered callback is what starts the resume.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        awaitLast(calls, "热更新完成");
        assertEquals("2,\"热更新完成\"", text(calls.last()));
        // Skips the first GET; next come the HEAD and the ranged GET for bytes from n on.
        server.takeRequest();
        assertEquals("HEAD", server.takeRequest().getMethod());
        RecordedRequest rest = server.takeRequest();
        assertEquals("bytes=" + n + "-", rest.getHeader("RANGE"));
        // The full 65,536-byte noise file after unzipping shows the two pieces were joined
        // correctly.
        assertTrue(new File(app.activity.getFilesDir(), "www/noise.bin").length() == 65536);

        // A changed ETag starts the file again from its first byte.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)).setHeader("ETag", "\"v1\"")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        calls = app.exec("HotUpdatePlugin", "downloadWebContent", server.url("/web.zip").toString());
        awaitLast(calls, "\"code\":-1");
        // The HEAD now reports v2, so the partial file is not reused and the next GET asks from
        // byte 0.
        server.enqueue(new MockResponse().setHeader("ETag", "\"v2\""));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        awaitLast(calls, "热更新完成");
        // Skips the cut-off GET and the HEAD to reach the restarted request.
        server.takeRequest();
        server.takeRequest();
        assertEquals("bytes=0-", server.takeRequest().getHeader("RANGE"));
        server.shutdown();
    }
}
