/*
 * Robolectric tests that drive the HuaWeiOBSPlugin Cordova actions against the shared local
 * S3Server and read back the callback stream each action produces. AppRule starts the app and runs
 * an action, and S3Server.events collects its callbacks up to the FINISH marker as "code|payload"
 * strings. Credentials arrive either directly as stsParams or through a federationAuthUrl served
 * by a MockWebServer. tearDown closes the app and stops the mock server after each test.
 */
package com.zalrevio.plugin.mhuaweiobs;

import static com.zalrevio.S3Server.file;
import static com.zalrevio.S3Server.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalrevio.AppRule;
import com.zalrevio.S3Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaWeiOBSPluginTest {
    /**
     * Every streamed action opens with this event; the expected lists compare whole strings, so
     * the payload quoting matters.
     */
    private static final String START = "1|\"onStart\"";
    /**
     * Used both as the last expected event and as the marker S3Server.events stops collecting at.
     */
    private static final String FINISH = "3|\"onFinish\"";
    private final MockWebServer web = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        AppRule.close();
        web.shutdown();
    }

    /**
     * Builds the second argument with the OBS key names (access, secret, securitytoken); only the
     * secret varies, so a wrong secret can be sent with otherwise valid keys.
     */
    private static JSONObject sts(String secret) throws Exception {
        return new JSONObject().put("stsParams", new JSONObject()
                .put("access", S3Server.ACCESS).put("secret", secret).put("securitytoken", "t"));
    }

    @Test
    public void putGetAndHeadWithCheckpoints() throws Exception {
        String endPoint = S3Server.get().obsEndPoint();
        AppRule app = AppRule.start();
        File src = file("o.bin", 20000);
        JSONObject msg = item("o/o.bin", src).put("endPoint", endPoint).put("objectLocalPath", "file://" + src.getPath());
        AppRule.Calls calls = app.exec("HuaWeiOBSPlugin", "putObject", msg, sts(S3Server.SECRET));
        List<String> events = S3Server.events(calls, FINISH);
        // For a single object the progress (2) and per-item done (5) events carry transferred and
        // total bytes, here 20000 of 20000.
        assertEquals(Arrays.asList(START, "2|" + msg + "|20000.0|20000.0", "5|" + msg + "|20000.0|20000.0", FINISH), events);
        // The final callback must not keep the callback open, so the JavaScript side sees the
        // stream end.
        assertFalse(calls.last().getKeepCallback());

        File dst = new File(src.getParent(), "o.got");
        msg.put("objectLocalPath", dst.getPath());
        events = S3Server.events(app.exec("HuaWeiOBSPlugin", "getObject", msg, sts(S3Server.SECRET)), FINISH);
        assertEquals(Arrays.asList(START, "2|" + msg + "|20000.0|20000.0", "5|" + msg + "|20000.0|20000.0", FINISH), events);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));

        calls = app.exec("HuaWeiOBSPlugin", "headObject", msg, sts(S3Server.SECRET));
        AppRule.await(calls, 1, 30);
        // headObject answers once with JSON whose content-length is a string, not a number.
        assertEquals("20000", calls.json().getString("content-length"));
    }

    @Test
    public void batchesReportEachItemWithFederationCredentials() throws Exception {
        String endPoint = S3Server.get().obsEndPoint();
        AppRule app = AppRule.start();
        String credentials = "{\"credential\":{\"access\":\"ak\",\"secret\":\"sk\",\"securitytoken\":\"t\"}}";
        // Two credential bodies are queued so that each of the two batch calls below can fetch
        // credentials from the mock server.
        web.enqueue(new MockResponse().setBody(credentials));
        web.enqueue(new MockResponse().setBody(credentials));
        File a = file("p.bin", 3000);
        JSONObject one = item("p/1", a);
        JSONObject missing = item("p/2", new File(a.getParent(), "none.bin"));
        JSONObject msg = new JSONObject().put("endPoint", endPoint).put("federationAuthUrl", web.url("/sts").toString())
                .put("data", new JSONArray().put(one).put(missing));
        JSONObject headers = new JSONObject().put("httpHeaderFields", new JSONObject().put("X-Tenant", "7"));
        List<String> events = S3Server.events(app.exec("HuaWeiOBSPlugin", "putObjects", msg, headers), FINISH);
        // In batches the numbers count items instead of bytes: "1.0|2.0" is the first of two. The
        // missing file yields a code 4 event with code -1 and the batch still reaches FINISH.
        assertEquals(Arrays.asList(START, "2|" + one + "|1.0|2.0", "5|" + one + "|1.0|2.0",
                "4|" + missing + "|{\"code\":-1,\"msg\":\"本地文件不存在\"}", FINISH), events);
        RecordedRequest request = web.takeRequest();
        assertEquals("/sts", request.getPath());
        // Headers given under httpHeaderFields are forwarded on the federation credential request.
        assertEquals("7", request.getHeader("X-Tenant"));

        JSONObject got = item("p/1", new File(a.getParent(), "p.got"));
        msg.put("data", new JSONArray().put(got));
        events = S3Server.events(app.exec("HuaWeiOBSPlugin", "getObjects", msg, headers), FINISH);
        // With a single item in data, progress reads 1.0 of 1.0.
        assertEquals(Arrays.asList(START, "2|" + got + "|1.0|1.0", "5|" + got + "|1.0|1.0", FINISH), events);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(a.getParent(), "p.got").toPath()));
    }

    @Test
    public void badCredentialsAnswerStsError() throws Exception {
        String endPoint = S3Server.get().obsEndPoint();
        AppRule app = AppRule.start();
        JSONObject msg = item("q", file("q.bin", 10)).put("endPoint", endPoint);
        // stsParams without securitytoken is rejected before any transfer.
        JSONObject noToken = new JSONObject().put("stsParams", new JSONObject().put("access", "ak").put("secret", "sk"));
        JSONArray args = new JSONArray().put(msg).put(noToken);
        // When the arguments come as one array, the error event echoes that whole array rather
        // than the object alone.
        String stsError = "4|" + args + "|{\"code\":-1,\"msg\":\"sts参数错误\"}";
        assertEquals(Arrays.asList(START, stsError, FINISH), S3Server.events(app.exec("HuaWeiOBSPlugin", "putObject", args), FINISH));

        // A 500 from the federation URL produces the same sts error as missing keys.
        web.enqueue(new MockResponse().setResponseCode(500));
        msg.put("federationAuthUrl", web.url("/sts").toString());
        args = new JSONArray().put(msg);
        assertEquals(Arrays.asList(START, "4|" + args + "|{\"code\":-1,\"msg\":\"sts参数错误\"}", FINISH),
                S3Server.events(app.exec("HuaWeiOBSPlugin", "getObjects", args), FINISH));

        AppRule.Calls calls = app.exec("HuaWeiOBSPlugin", "headObject", msg, noToken);
        AppRule.await(calls, 1, 30);
        // headObject reports the credential error as plain text, not as an event stream.
        assertEquals("sts参数错误", calls.text());

        List<String> events = S3Server.events(app.exec("HuaWeiOBSPlugin", "putObject", msg, sts("wrong")), FINISH);
        assertEquals(3, events.size());
        // With a wrong secret the server refuses the upload: three events, and the middle one ends
        // in a JSON object whose code is -1.
        assertEquals(-1, new JSONObject(events.get(1).substring(events.get(1).lastIndexOf("|{") + 1)).getInt("code"));
        // The returned flag is false for deleteObject, so that action is not accepted.
        assertFalse(app.exec("HuaWeiOBSPlugin", "deleteObject", msg).returned);
    }
}
