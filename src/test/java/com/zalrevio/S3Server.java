/*
 * Runs a single S3-compatible server for the whole test JVM: jclouds' transient blob store holds
 * one container, and s3proxy serves it on a loopback port with signature checks against a fixed
 * key pair. get() creates the server on first use, and every later caller shares it and its store.
 * obsEndPoint puts a lazily started MockWebServer relay in front of the same server, rewriting one
 * content type on the way back. The static helpers build test files and JSON items, and poll a
 * plugin's results until an expected event shows up.
 */
package com.zalrevio;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.TransientApiMetadata;
import org.robolectric.RuntimeEnvironment;

/**
 * An S3 server (s3proxy over jclouds' in-memory store) on loopback with one bucket and one key
 * pair, started once for the object storage tests.
 */
public class S3Server {
    public static final String BUCKET = "bucket";
    /**
     * Clients must sign with this pair, under either AWS V2 or V4 signing, or the proxy rejects
     * their requests.
     */
    public static final String ACCESS = "ak";
    public static final String SECRET = "sk";

    /**
     * The server is never stopped, so the store keeps its objects across tests in the same JVM.
     */
    private static S3Server instance;

    /**
     * The store is exposed so tests can read or seed blobs directly without going through HTTP.
     */
    public final BlobStore store;
    private final S3Proxy proxy;
    /**
     * Stays null until the first obsEndPoint call and is then reused.
     */
    private MockWebServer obsRelay;

    private S3Server() throws Exception {
        store = ContextBuilder.newBuilder(new TransientApiMetadata()).build(BlobStoreContext.class).getBlobStore();
        // A null location means the provider's default location.
        store.createContainerInLocation(null, BUCKET);
        // Port 0 lets the system choose a free port, and endPoint reads back the port actually
        // bound.
        proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS, SECRET)
                .ignoreUnknownHeaders(true).build();
        proxy.start();
        // start() can return before the server is listening, so this waits, with no time limit,
        // until the state reads STARTED and the port is real.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
    }

    public static synchronized S3Server get() throws Exception {
        if (instance == null) {
            instance = new S3Server();
        }
        return instance;
    }

    public String endPoint() {
        return "http://127.0.0.1:" + proxy.getPort();
    }

    /**
     * The same store for the OBS client, which takes only a bare "application/xml" content type
     * where s3proxy adds a charset: a relay that passes everything else through unchanged.
     */
    public synchronized String obsEndPoint() throws IOException {
        if (obsRelay == null) {
            // With retries off, a failed connection to s3proxy surfaces once as the 502 below
            // rather than being resent.
            final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
            obsRelay = new MockWebServer();
            obsRelay.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest in) throws InterruptedException {
                    // OkHttp derives these headers itself from the new URL and body, so the
                    // relay's own values are dropped.
                    Headers.Builder headers = in.getHeaders().newBuilder()
                            .removeAll("Host").removeAll("Content-Length").removeAll("Connection");
                    // OkHttp requires a body for POST and PUT and rejects one for GET or HEAD, so
                    // an empty POST or PUT still gets an empty body. The null media type leaves
                    // Content-Type to the copied headers.
                    RequestBody body = in.getBodySize() > 0 || "POST".equals(in.getMethod())
                            || "PUT".equals(in.getMethod()) ? RequestBody.create(null, in.getBody().readByteArray()) : null;
                    // The recorded path includes the query string, so subresource queries reach
                    // s3proxy unchanged.
                    Request request = new Request.Builder().url(endPoint() + in.getPath())
                            .headers(headers.build()).method(in.getMethod(), body).build();
                    try (Response response = client.newCall(request).execute()) {
                        MockResponse out = new MockResponse().setResponseCode(response.code());
                        for (String name : response.headers().names()) {
                            // MockWebServer frames the body itself, so the upstream framing
                            // headers are not copied.
                            if (!name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Connection")) {
                                // The match is exact and case-sensitive:
                                // "application/xml;charset=utf-8" becomes "application/xml", and
                                // any other spelling passes unchanged.
                                out.setHeader(name, response.header(name).replace("application/xml;charset=utf-8", "application/xml"));
                            }
                        }
                        // A HEAD response carries headers only, so no body is copied.
                        if (!"HEAD".equals(in.getMethod())) {
                            out.setBody(new Buffer().write(response.body().bytes()));
                        }
                        return out;
                    } catch (IOException e) {
                        return new MockResponse().setResponseCode(502);
                    }
                }
            });
            obsRelay.start();
        }
        // Repeated calls return the same relay port.
        return "http://127.0.0.1:" + obsRelay.getPort();
    }

    /**
     * A file of the given size in the app's cache, filled with a repeating byte pattern.
     */
    public static File file(String name, int size) throws Exception {
        // An existing file with this name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is the low 8 bits of i*31: i=1 gives 31, and i=9 gives 279-256=23.
            data[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * One object of the test bucket, as both plugins take it: bucket, objectKey, objectLocalPath.
     */
    public static JSONObject item(String key, File file) throws Exception {
        return new JSONObject().put("bucket", BUCKET).put("objectKey", key).put("objectLocalPath", file.getPath());
    }

    /**
     * Waits until the plugin has sent a result starting with last; returns every result so far, a
     * status-coded one as its parts joined by "|", each part as Cordova encodes it.
     */
    public static List<String> events(AppRule.Calls calls, String last) throws InterruptedException {
        List<String> events = new ArrayList<>();
        // Polls every 20 ms for up to 60 s. The list is rebuilt from all results on each pass, so
        // it reflects results that arrived since the last scan.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppRule.idle();
            events.clear();
            for (PluginResult result : calls.results) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                    // A multipart result with the parts 1, "open" and true becomes 1|"open"|true,
                    // because each part is JSON-encoded.
                    sb.append(i == 0 ? "" : "|").append(result.getMultipartMessage(i).getMessage());
                }
                events.add(result.getMultipartMessagesSize() > 0 ? sb.toString() : result.getMessage());
            }
            for (String event : events) {
                // Any result, not only the newest, ends the wait once it starts with the prefix.
                if (event.startsWith(last)) {
                    return events;
                }
            }
        }
        // On timeout it returns what has arrived without failing, so the caller's assertions must
        // catch the missing event.
        return events;
    }
}
