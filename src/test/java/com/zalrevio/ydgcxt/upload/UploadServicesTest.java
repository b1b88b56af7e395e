/*
 * Checks the upload services against a MockWebServer. setUp points the upload_server preference at
 * the server, writes a photo and a document into the files directory and saves one business record
 * through MUpload saveData. That call queues a record row, a photo row and a file row. started()
 * takes the services the app has asked to start, and run() creates each one, delivers a start
 * command and waits until it stops itself. The tests then check the request paths and bodies, and
 * which rows stay queued after a failed upload.
 */
package com.zalrevio.ydgcxt.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import com.zalrevio.AppRule;
import com.zalrevio.db.BusinessEntity;
import com.zalrevio.db.FileUploadEntity;
import com.zalrevio.db.PhotoUploadEntity;
import com.zalrevio.util.SpfUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadServicesTest {

    private final MockWebServer server = new MockWebServer();
    private AppRule app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getLoopbackAddress(), 0);
        app = AppRule.start();
        // Set before any upload, so the services send to the mock server; requests then arrive at
        // /photo, /file and /business under that base.
        SpfUtil.setValue("upload_server", server.url("/").toString());
        File pic = new File(app.activity.getFilesDir(), "p.jpg");
        File doc = new File(app.activity.getFilesDir(), "d.pdf");
        Files.write(pic.toPath(), "jpeg".getBytes());
        Files.write(doc.toPath(), "pdf".getBytes());
        JSONObject data = new JSONObject().put("bizId", "b1").put("tenantId", "t1").put("bizData", new JSONObject().put("k", "v"))
                .put("photos", new JSONArray().put(new JSONObject().put("localResourceId", "file://" + pic).put("picId", "p1")
                        .put("isOriginal", true).put("remark", "r")))
                .put("files", new JSONArray().put(new JSONObject().put("localResourceId", "file://" + doc).put("fileId", "f1")
                        .put("fileName", "d.pdf")));
        // Waits for the saveData answer, so the queued rows exist before each test runs.
        AppRule.await(app.exec("MUpload", "saveData", data), 1, 10);
    }

    @After
    public void tearDown() throws Exception {
        AppRule.close();
        server.shutdown();
    }

    private static List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns, so a later call only sees
        // services started since then.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    /**
     * Starts each service as the system does and waits until it has stopped itself.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(List<Intent> intents) throws Exception {
        for (Intent intent : intents) {
            // The class is only known from the intent at run time, hence the raw type.
            Class cls = Class.forName(intent.getComponent().getClassName());
            // IntentService handles the command on a worker thread, so the service is still busy
            // when startCommand returns.
            IntentService service = (IntentService) Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            // Waits at most 500 rounds of 20 ms; a timeout is not an error here, and the
            // assertions that follow catch it.
            for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void uploadDataSendsPhotosAndFilesThenTheRecordAndEmptiesTheQueue() throws Exception {
        // MockWebServer answers in request order: the photo, then the file, then the record with
        // an empty 200.
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://oss/p1.jpg\"}"));
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://oss/f1.pdf\"}"));
        server.enqueue(new MockResponse());
        app.exec("MUpload", "uploadData");
        List<Intent> intents = started();
        assertEquals(3, intents.size());
        run(intents);
        // After the first round the record is still queued; it is sent by the services that the
        // first round started.
        assertEquals(1, BusinessEntity.count(BusinessEntity.class));
        run(started());

        RecordedRequest photo = server.takeRequest();
        assertEquals("/photo", photo.getPath());
        String form = photo.getBody().readUtf8();
        // The multipart form carries the picId field and the photo's bytes.
        assertTrue(form, form.contains("name=\"picId\"") && form.contains("p1") && form.contains("jpeg"));
        assertEquals("/file", server.takeRequest().getPath());
        RecordedRequest business = server.takeRequest();
        assertEquals("/business", business.getPath());
        // The record's body keeps bizData and gives each photo and file the URL its upload
        // returned.
        JSONObject sent = new JSONObject(business.getBody().readUtf8());
        assertEquals("v", sent.getJSONObject("bizData").getString("k"));
        assertEquals("http://oss/p1.jpg", sent.getJSONArray("photos").getJSONObject(0).getString("url"));
        assertTrue(sent.getJSONArray("photos").getJSONObject(0).getBoolean("isOriginal"));
        assertEquals("http://oss/f1.pdf", sent.getJSONArray("files").getJSONObject(0).getString("url"));
        // After a full success all three queues are empty.
        assertEquals(0, BusinessEntity.count(BusinessEntity.class) + PhotoUploadEntity.count(PhotoUploadEntity.class)
                + FileUploadEntity.count(FileUploadEntity.class));
    }

    @Test
    public void theRecordWaitsForItsPhotosAndFailedUploadsStayQueued() throws Exception {
        // The photo upload fails with 500, while the file upload gets its URL.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://oss/f1.pdf\"}"));
        run(List.of(new Intent(app.activity, PhotoUploadService.class), new Intent(app.activity, FileUploadService.class)));
        run(started());
        // Only two requests arrive: the record is not sent while its photo has no URL.
        assertEquals(2, server.getRequestCount());
        // The failed photo stays queued with an empty ossUrl.
        assertEquals("", PhotoUploadEntity.first(PhotoUploadEntity.class).ossUrl);
        assertEquals("http://oss/f1.pdf", FileUploadEntity.first(FileUploadEntity.class).ossUrl);

        // The photo now succeeds, and the fourth request gets the 500, so the record stays queued.
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://oss/p1.jpg\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        run(List.of(new Intent(app.activity, PhotoUploadService.class)));
        run(started());
        assertEquals(4, server.getRequestCount());
        assertEquals(1, BusinessEntity.count(BusinessEntity.class));

        // Running the business service again with a 200 clears both the record and the photo rows.
        server.enqueue(new MockResponse());
        run(List.of(new Intent(app.activity, BusinessUploadService.class)));
        assertEquals(0, BusinessEntity.count(BusinessEntity.class) + PhotoUploadEntity.count(PhotoUploadEntity.class));
    }
}
