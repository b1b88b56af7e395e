package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;

import com.zalrevio.AppRule;
import com.zalrevio.db.BusinessEntity;
import com.zalrevio.db.PhotoUploadEntity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MUploadTest {

    @Test
    public void saveDataStoresBusinessAndPhotos() throws Exception {
        AppRule app = AppRule.start();
        File pic = new File(app.activity.getFilesDir(), "a.jpg");
        Files.write(pic.toPath(), new byte[10]);
        JSONObject data = new JSONObject().put("bizId", "b1").put("tenantId", "t1").put("bizData", new JSONObject().put("k", 1))
                .put("photos", new JSONArray().put(new JSONObject().put("localResourceId", "file://" + pic).put("picId", "p1")));
        AppRule.Calls calls = app.exec("MUpload", "saveData", data);
        AppRule.await(calls, 1, 5);
        System.out.println(calls.message());
        assertEquals(1, BusinessEntity.count(BusinessEntity.class));
        assertEquals(1, PhotoUploadEntity.count(PhotoUploadEntity.class));
    }
}
