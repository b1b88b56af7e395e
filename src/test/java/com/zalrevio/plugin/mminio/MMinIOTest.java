/*
 * Robolectric tests for the MMinIO plugin, which moves objects between local files and an S3-style
 * endpoint. The endpoint is either the shared S3Server or a MockWebServer scripted response by
 * response. Each action's callbacks are collected as "code|payload" strings up to the first event
 * starting with "3|". Credentials come from stsParams or, when those lack a token or are null,
 * from a federationAuthUrl. The tests cover progress reporting, batches, resIdUrl downloads and
 * the error text of each credential source.
 */
package com.zalrevio.plugin.mminio;

import static com.zalrevio.S3Server.file;
import static com.zalrevio.S3Server.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.AppRule;
import com.zalrevio.S3Server;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMinIOTest {
    private final MockWebServer web = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        AppRule.close();
        web.shutdown();
    }

    /**
     * MMinIO reads accessKey, secretKey and token, unlike the OBS plugin's key names.
     */
    private static JSONObject sts(String secret) throws Exception {
        return new JSONObject().put("stsParams", new JSONObject()
                .put("accessKey", S3Server.ACCESS).put("secretKey", secret).put("token", "t"));
    }

    /**
     * BigInteger(1, …) keeps the digest positive, and %032x restores leading zeros: a digest
     * starting with byte 0x0f would otherwise print one hex digit short.
     */
    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void putGetAndHeadRoundTrip() throws Exception {
        String endPoint = S3Server.get().endPoint();
        AppRule app = AppRule.start();
        // 2,500,000 bytes passes two MiB boundaries (1048576 and 2097152), so at least two
        // mid-transfer progress events are expected before the end.
        File src = file("a.bin", 2_500_000);
        JSONObject params = item("k/a.bin", src).put("endPoint", endPoint).put("objectLocalPath", "file://" + src.getPath());
        List<String> events = S3Server.events(app.exec("MMinIO", "putObject", params, sts(S3Server.SECRET)), "3|");
        // The client reports progress from its own thread, each MiB and at the end.
        assertEquals("1|" + params, events.get(0));
        assertTrue(events.toString(), events.contains("2|" + params + "|1048576.0|2500000.0"));
        // When the upload response carries no resource-id header, the completion event carries an
        // empty string as its URL.
        assertTrue(events.contains("3|" + params + "|\"\""));

        // The "got" subdirectory is not created by the test, so the download must create missing
        // parent directories.
        File dst = new File(src.getParent(), "got/a.bin");
        params.put("objectLocalPath", dst.getPath());
        events = S3Server.events(app.exec("MMinIO", "getObject", params, sts(S3Server.SECRET)), "3|");
        assertEquals("1|" + params, events.get(0));
        // containsAll is used because progress comes from the client's own thread and its exact
        // sequence isn't fixed.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("2|" + params + "|1048576.0|2500000.0",
                "2|" + params + "|2097152.0|2500000.0", "3|" + params)));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));

        AppRule.Calls calls = app.exec("MMinIO", "headObject", params, sts(S3Server.SECRET));
        AppRule.await(calls, 1, 30);
        JSONObject meta = new JSONObject(calls.text());
        assertEquals(2500000, meta.getInt("Content-Length"));
        // headObject answers JSON text whose ETag equals the bare hex MD5 of the content, with no
        // quotes.
        assertEquals(md5(Files.readAllBytes(src.toPath())), meta.getString("ETag"));
    }

    @Test
    public void batchesReportEachItemWithFederationCredentials() throws Exception {
        String endPoint = S3Server.get().endPoint();
        AppRule app = AppRule.start();
        // The federation endpoint's body uses the AccessKeyId, AccessKeySecret and SecurityToken
        // field names.
        String credentials = "{\"AccessKeyId\":\"ak\",\"AccessKeySecret\":\"sk\",\"SecurityToken\":\"t\"}";
        web.enqueue(new MockResponse().setBody(credentials));
        web.enqueue(new MockResponse().setBody(credentials));
        // Third response: the body served for the resIdUrl download in getObjects.
        web.enqueue(new MockResponse().setBody("from resIdUrl"));
        File a = file("b1.bin", 5000);
        JSONObject one = item("b/1", a);
        JSONObject missing = item("b/2", new File(a.getParent(), "none.bin"));
        JSONObject params = new JSONObject().put("endPoint", endPoint).put("federationAuthUrl", web.url("/sts").toString())
                .put("data", new JSONArray().put(one).put(missing));
        // stsParams without a token fall back to the federation URL.
        JSONObject noToken = new JSONObject().put("stsParams", new JSONObject().put("accessKey", "x").put("secretKey", "y"));
        List<String> events = S3Server.events(app.exec("MMinIO", "putObjects", params, noToken), "3|");
        // Five events: start, progress, per-item done, the missing file's error and finish. Batch
        // counters here are integers ("1|2"), not the floats used for single objects.
        assertEquals(5, events.size());
        assertEquals("2|" + one + "|1|2|\"\"", events.get(1));
        assertEquals("5|" + one + "|1|2|\"\"", events.get(2));
        assertTrue(events.get(3), events.get(3).startsWith("4|" + missing + "|"));
        assertEquals("/sts", web.takeRequest().getPath());

        JSONObject got = item("b/1", new File(a.getParent(), "b1.got"));
        // With resIdUrl set, the item's key is irrelevant: the body is fetched from that URL
        // instead of the bucket.
        JSONObject byUrl = item("ignored", new File(a.getParent(), "url.got")).put("resIdUrl", web.url("/res").toString());
        params.put("data", new JSONArray().put(got).put(byUrl));
        // A null second argument still leads to the federationAuthUrl in params, which consumes
        // the second queued credential response.
        events = S3Server.events(app.exec("MMinIO", "getObjects", params, null), "3|");
        // The resIdUrl item gets a progress event ("2|2") but no per-item done event in this
        // sequence.
        assertEquals(Arrays.asList("1|" + params, "2|" + got + "|1|2", "5|" + got + "|1|2", "2|" + byUrl + "|2|2",
                "3|" + params), events);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(a.getParent(), "b1.got").toPath()));
        assertEquals("from resIdUrl", new String(Files.readAllBytes(new File(a.getParent(), "url.got").toPath())));
    }

    @Test
    public void credentialSourcesAndTheirErrors() throws Exception {
        String endPoint = S3Server.get().endPoint();
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("MMinIO", "putObject");
        assertFalse(calls.returned);
        // With no arguments at all, execute returns false and an error event with an empty-string
        // payload is still sent.
        assertEquals("4|\"\"|\"params is empty\"", S3Server.events(calls, "4|").get(0));

        File src = file("c.bin", 100);
        JSONObject params = item("c", src).put("endPoint", endPoint);
        List<String> events = S3Server.events(app.exec("MMinIO", "putObject", params, null), "3|");
        // Without stsParams or a federationAuthUrl, the error text is org.json's message for the
        // absent key.
        assertEquals("4|" + params + "|\"No value for federationAuthUrl\"", events.get(1));

        web.enqueue(new MockResponse().setResponseCode(500));
        params.put("federationAuthUrl", web.url("/sts").toString());
        calls = app.exec("MMinIO", "headObject", params, null);
        AppRule.await(calls, 1, 30);
        // A 500 from the federation URL is reported to headObject as a fixed text.
        assertEquals("federationAuthUrl request failed", calls.text());

        events = S3Server.events(app.exec("MMinIO", "getObject", params, sts("wrong")), "3|");
        assertEquals(3, events.size());
        // A wrong secret reaches the server, which answers 403; that status appears in the error
        // event text.
        assertTrue(events.get(1), events.get(1).contains("Status Code: 403"));
    }

    @Test
    public void resourceUrlFromHeaderAndDownloadByResIdUrl() throws Exception {
        AppRule app = AppRule.start();
        File src = file("d.bin", 5000);
        // The mocked upload response carries a resource id and an ETag that matches the file's
        // MD5; the resource id becomes part of the URL in the completion event.
        web.enqueue(new MockResponse().setHeader("x-cos-resource-id", "r9")
                .setHeader("ETag", "\"" + md5(Files.readAllBytes(src.toPath())) + "\""));
        web.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(src.toPath()))));
        // The trailing slash is removed so that endPoint + "/bucket/..." does not contain a double
        // slash.
        String endPoint = web.url("/").toString().replaceAll("/$", "");
        JSONObject params = item("k/d.bin", src).put("endPoint", endPoint);
        List<String> events = S3Server.events(app.exec("MMinIO", "putObject", params, sts(S3Server.SECRET)), "3|");
        // The expected URL is JSON-quoted, and org.json escapes "/" as "\/", hence the replace.
        assertTrue(events.toString(), events.contains("3|" + params + "|\"" + endPoint.replace("/", "\\/") + "\\/bucket\\/r9\\/k\\/d.bin\""));
        assertEquals("PUT /bucket/k/d.bin HTTP/1.1", web.takeRequest().getRequestLine());

        File dst = new File(src.getParent(), "d.got");
        // resIdUrl is built from the same endpoint, bucket, resource id and key as the URL the
        // upload reported.
        params.put("objectLocalPath", dst.getPath()).put("resIdUrl", endPoint + "/bucket/r9/k/d.bin");
        events = S3Server.events(app.exec("MMinIO", "getObject", params, null), "3|");
        assertEquals(Arrays.asList("1|" + params, "2|" + params + "|4.0|4.0", "3|" + params), events);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
        // The download went to the resIdUrl path, which includes the resource id that the plain
        // object path lacks.
        assertEquals("/bucket/r9/k/d.bin", web.takeRequest().getPath());
    }
}
