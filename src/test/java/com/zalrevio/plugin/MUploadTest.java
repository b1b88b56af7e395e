package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalrevio.AppRule;
import com.zalrevio.db.BusinessEntity;
import com.zalrevio.db.FileUploadEntity;
import com.zalrevio.db.PhotoUploadEntity;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.MD5Util;
import com.zalrevio.util.SpfUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MUploadTest {

    /**
     * JUnit builds a new instance for each test method, so this start runs once per test, before
     * that test's body.
     */
    private AppRule app = AppRule.start();

    private File file(String name, int size) throws Exception {
        File file = new File(app.activity.getFilesDir(), name);
        // The content is all zero bytes; only the size matters, and only the upload test relies on
        // it.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static JSONObject item(String localId, String key, String id) throws Exception {
        return new JSONObject().put("localResourceId", localId).put(key, id);
    }

    /**
     * A null bizData leaves the key out, because JSONObject.put with a null value removes the key.
     */
    private AppRule.Calls save(String bizId, String tenantId, Object bizData, JSONArray photos, JSONArray files) throws Exception {
        JSONObject data = new JSONObject().put("bizId", bizId).put("tenantId", tenantId).put("bizData", bizData)
                .put("photos", photos).put("files", files);
        AppRule.Calls calls = app.exec("MUpload", "saveData", data);
        // Waits for the single answer, allowing up to 10.
        AppRule.await(calls, 1, 10);
        return calls;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void saveDataQueuesTheRecordWithItsLocalPhotosAndFiles() throws Exception {
        String pic = "file://" + file("a.jpg", 10);
        // Of the three photos, only p1 is queued. It has a local id whose file exists. p2 is an
        // http url, and p3 is a local id with no file behind it.
        AppRule.Calls calls = save("b1", "t1", new JSONObject().put("k", 1),
                new JSONArray().put(item(pic, "picId", "p1").put("isOriginal", true))
                        .put(item("http://host/x.jpg", "picId", "p2")).put(item("file:///none.jpg", "picId", "p3")),
                new JSONArray().put(item("file://" + file("d.pdf", 5), "fileId", "f1").put("fileName", "d.pdf")));
        assertEquals(0, calls.json().getInt("code"));
        BusinessEntity business = BusinessEntity.first(BusinessEntity.class);
        assertEquals("{\"k\":1}", business.bizData);
        List<PhotoUploadEntity> photos = PhotoUploadEntity.listAll(PhotoUploadEntity.class);
        assertEquals(1, photos.size());
        assertEquals(pic, photos.get(0).localResourceId);
        // The boolean isOriginal is stored as the number 1.
        assertEquals(1, photos.get(0).isOriginal);
        assertEquals("d.pdf", FileUploadEntity.first(FileUploadEntity.class).fileName);

        // Without bizData, saveData answers ERROR with code -1, and no second record is written.
        calls = save("b2", "t1", null, new JSONArray(), new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        assertEquals(-1, calls.json().getInt("code"));
        assertEquals(1, BusinessEntity.count(BusinessEntity.class));
    }

    @Test
    public void saveDataUpdatesByBizIdAndTenantIdAndReplacesTheRecordsPhotos() throws Exception {
        String a = "file://" + file("a.jpg", 1);
        String b = "file://" + file("b.jpg", 1);
        save("b1", "t1", new JSONObject().put("v", 1), new JSONArray().put(item(a, "picId", "p1")).put(item(b, "picId", "p2")),
                new JSONArray());
        // Keeps the first record's id so the test can check that a later save updates that same
        // row.
        long id = BusinessEntity.first(BusinessEntity.class).getId();
        // Same bizId but another tenantId, so a second record is created rather than an update.
        save("b1", "t2", new JSONObject().put("v", 2), new JSONArray().put(item(a, "picId", "p1")), new JSONArray());
        // This call matches bizId b1 and tenant t1, so it updates the first record. Both of its
        // photo entries carry picId p1.
        save("b1", "t1", new JSONObject().put("v", 3), new JSONArray().put(item(a, "picId", "p1")).put(item(b, "picId", "p1")),
                new JSONArray());

        assertEquals(2, BusinessEntity.count(BusinessEntity.class));
        BusinessEntity updated = BusinessEntity.findById(BusinessEntity.class, id);
        assertEquals("{\"v\":3}", updated.bizData);
        List<PhotoUploadEntity> photos = PhotoUploadEntity.find(PhotoUploadEntity.class, "TENANT_ID=?", "t1");
        assertEquals(1, photos.size());
        // Tenant t1 is left with a single photo, the later entry b: the first save's photos were
        // replaced, and the duplicate picId kept one row.
        assertEquals(b, photos.get(0).localResourceId);
        // The t2 record's photo is untouched by the t1 update.
        assertEquals(1, PhotoUploadEntity.count(PhotoUploadEntity.class, "TENANT_ID=?", new String[]{"t2"}));
    }

    @Test
    public void saveDataQueuesEveryPhotoAndFileThatHasNoIdYet() throws Exception {
        String a = "file://" + file("a.jpg", 1);
        String b = "file://" + file("b.jpg", 1);
        // None of these entries has a picId or fileId, and each is still queued. The same local
        // file can be queued both as a photo and as a file.
        save("b1", "t1", new JSONObject(), new JSONArray().put(item(a, "remark", "1")).put(item(b, "remark", "2")),
                new JSONArray().put(item(a, "fileName", "a.jpg")).put(item(b, "fileName", "b.jpg")));
        assertEquals(2, PhotoUploadEntity.count(PhotoUploadEntity.class));
        assertEquals(2, FileUploadEntity.count(FileUploadEntity.class));
    }

    @Test
    public void downloadPicSavesEachUrlInTheAppsStorageAndAnswersLocalIds() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // MockWebServer hands out queued responses in request order: the first download gets
            // the body and the second gets a 404.
            server.enqueue(new MockResponse().setBody("image"));
            server.enqueue(new MockResponse().setResponseCode(404));
            // Port 0 lets the system choose a free port; server.url then reports it.
            server.start(InetAddress.getLoopbackAddress(), 0);
            String url = server.url("/Img/A.jpg").toString();
            JSONArray args = new JSONArray().put(new JSONObject().put("url", url).put("picId", "p1"))
                    .put(new JSONObject().put("url", server.url("/none.jpg")).put("picId", "p2"));
            // The entry list is itself the first argument, hence the extra JSONArray around it.
            AppRule.Calls calls = app.exec("MUpload", "downloadPic", new JSONArray().put(args));
            AppRule.await(calls, 1, 20);
            JSONArray data = calls.json().getJSONArray("data");
            JSONObject first = data.getJSONObject(0);
            assertEquals("p1", first.getString("picId"));
            assertEquals(url, first.getString("url"));
            // The answered local id maps back to a path, and the downloaded bytes were saved
            // there.
            File saved = new File(FileUtil.localIdToPath(first.getString("localResourceId")));
            assertEquals("image", new String(Files.readAllBytes(saved.toPath())));
            // A failed download keeps its entry, with an empty localResourceId.
            assertEquals("", data.getJSONObject(1).getString("localResourceId"));
        }
        // An entry without a url gets the invalid-parameter message, answered without an await.
        AppRule.Calls calls = app.exec("MUpload", "downloadPic",
                new JSONArray().put(new JSONArray().put(new JSONObject().put("picId", "p1"))));
        assertEquals("参数不合法", calls.json().getString("message"));
    }

    @Test
    public void localIdsNameFilesUnderTheStorageByTheUrlsFolderHashAndLowerCaseName() {
        String path = MUpload.appendFilePath("http://Host/Dir/Pic.JPG");
        String storage = FileUtil.getStoragePath(app.activity);
        assertEquals(storage + "/" + MD5Util.getMD5String("http://host/dir") + "/pic.jpg", path);
        // A value with no slash is hashed whole, with no file name after the hash.
        assertEquals(storage + "/" + MD5Util.getMD5String("nofolder"), MUpload.appendFilePath("nofolder"));
        assertEquals("file://" + path, FileUtil.pathToLocalId(path));
        assertEquals(path, FileUtil.localIdToPath(FileUtil.pathToLocalId(path)));
        assertEquals(path, FileUtil.localIdToPath(path));
    }

    @Test
    public void syncUploadDataReportsProgressThenTheStoredUrl() throws Exception {
        // At 300000 bytes, the upload has room to report a progress result under 100 before the
        // final answer.
        String pic = "file://" + file("big.jpg", 300000);
        JSONObject args = new JSONObject().put("interval", 200).put("tenantId", "t1")
                .put("photo", new JSONObject().put("localResourceId", pic).put("picId", "p1"));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"url\":\"http://oss/p1.jpg\"}"));
            server.start(InetAddress.getLoopbackAddress(), 0);
            // The upload_server preference points the plugin at the mock server, which then
            // receives the upload at /photo.
            SpfUtil.setValue("upload_server", server.url("/").toString());
            AppRule.Calls calls = app.exec("MUpload", "syncUploadData", args);
            // Waits one result at a time until the latest result closes its callback, for at most
            // 500 rounds.
            for (int i = 0; i < 500 && (calls.results.isEmpty() || calls.last().getKeepCallback()); i++) {
                AppRule.await(calls, calls.results.size() + 1, 1);
            }
            assertTrue(calls.results.size() >= 2);
            PluginResult progress = calls.results.get(0);
            assertTrue(progress.getKeepCallback());
            assertTrue(new JSONObject(progress.getMessage()).getJSONObject("data").getInt("progress") < 100);
            // The last result holds the stored url returned by the server, together with the
            // photo's picId.
            JSONObject data = calls.json().getJSONObject("data");
            assertEquals("http://oss/p1.jpg", data.getString("url"));
            assertEquals("p1", data.getString("picId"));
            assertEquals("/photo", server.takeRequest().getPath());
        }
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the upload is refused with a network message, and the callback
        // is closed instead of kept.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppRule.Calls offline = app.exec("MUpload", "syncUploadData", args);
        AppRule.await(offline, 1, 10);
        assertEquals("网络连接不可用，请检查网络设置", offline.json().getString("message"));
        assertFalse(offline.last().getKeepCallback());
    }
}
