/*
 * Runs object storage transfers for a Cordova plugin. onExecute reads a params object and an
 * optional extra object from the call arguments, then hands the named action to the Cordova thread
 * pool. Each action builds an S3 client through MinIOHelper, or lets MinIOHelper fetch an item
 * over plain HTTP when it carries resIdUrl. Progress goes back through the same CallbackWrapper as
 * numbered statuses, and keep(true) holds the callback open until the last status is sent. The
 * action methods are synchronized, so one transfer runs at a time per plugin instance, and the
 * size maps are keyed by absolute local path.
 */
package com.zalrevio.plugin.mminio;

import android.text.TextUtils;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MMinIO extends BaseCordovaPlugin {
    /**
     * Running byte count per local path for uploads. It starts at 0, grows with each progress
     * event, and its entry is removed when an upload finishes without error.
     */
    private Map<String, Long> mCurPutSize = new HashMap<>();
    /**
     * The same running byte count, kept for single downloads.
     */
    private Map<String, Long> mCurGetSize = new HashMap<>();
    /**
     * Content length of each single download, stored once the object response arrives and read by
     * its progress events as the total.
     */
    private Map<String, Long> mTotalGetSize = new HashMap<>();

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper wrapper) {
        // Declared outside the try so the catch can send it back with the error message.
        JSONObject params = null;
        try {
            params = args.optJSONObject(0);
            JSONObject extra = args.optJSONObject(1);

            // Without params no work is queued; the caller gets code 4 and false is returned.
            if (params == null) {
                wrapper.success(4, params, "params is empty");
                return false;
            }

            // The lambda needs an effectively final copy because params is assigned inside the
            // try.
            JSONObject finalParams = params;
            // Transfers block on the network, so they run off the calling thread. An action name
            // not listed here queues a task that does nothing, and true is still returned.
            cordova.getThreadPool().submit(() -> {
                switch (action) {
                    case "putObject":
                        putObject(finalParams, extra, wrapper);
                        break;
                    case "getObject":
                        getObject(finalParams, extra, wrapper);
                        break;
                    case "headObject":
                        headObject(finalParams, extra, wrapper);
                        break;
                    case "putObjects":
                        putObjects(finalParams, extra, wrapper);
                        break;
                    case "getObjects":
                        getObjects(finalParams, extra, wrapper);
                        break;
                }
            });
        } catch (Exception e) {
            Timber.e(e);
            wrapper.success(4, params, e.getMessage());
        }
        return true;
    }

    /**
     * Uploads one file from objectLocalPath to bucket/objectKey. It sends code 1 first, code 2
     * with running and total bytes during the upload, and code 4 with a message on failure. Code 3
     * always comes last, carrying the URL from assembleResUrl, or null when the upload failed or
     * returned early. An early return still passes through finally, so code 3 follows the code 4
     * it sends.
     */
    private synchronized void putObject(JSONObject params, JSONObject extra, CallbackWrapper wrapper) {
        String resIdUrl = null;
        try {
            //开始
            wrapper.keep(true).success(1, params);
            //初始化client
            AmazonS3Client client = MinIOHelper.getClient(params, extra);
            if (client == null) {
                wrapper.keep(true).success(4, params, "federationAuthUrl request failed");
                return;
            }
            //接入点
            client.setEndpoint(params.getString("endPoint"));

            // getString throws when a key is missing, and the catch reports that as code 4. The
            // emptiness check below only catches keys that are present with empty values.
            String localPath = FileManager.getAbsolutePath(params.getString("objectLocalPath"));
            //需要有本地路径、bucket、endPoint
            if (TextUtils.isEmpty(params.getString("bucket"))
                    || TextUtils.isEmpty(params.getString("endPoint"))
                    || TextUtils.isEmpty(localPath)) {
                wrapper.keep(true).success(4, params, "upload data is empty");
                return;
            }

            // Resets the count so a repeated upload of the same path starts from zero.
            mCurPutSize.put(localPath, 0L);

            File file = new File(localPath);
            // Total sent in every code 2 report; File.length gives 0 when the file does not exist.
            long fileSize = file.length();

            PutObjectRequest request = new PutObjectRequest(
                    params.getString("bucket")
                    , params.getString("objectKey")
                    , file
            );

            request.withGeneralProgressListener(progressEvent -> {
                // Only events with code 0 add their byte count. For example, transfers of 1024
                // then 512 bytes report 1024 of fileSize, then 1536 of fileSize.
                if (progressEvent.getEventCode() == 0) {
                    //记录上传进度
                    Long sumSize = mCurPutSize.get(localPath);
                    sumSize += progressEvent.getBytesTransferred();
                    mCurPutSize.put(localPath, sumSize);
                    wrapper.keep(true).success(2, params, sumSize, fileSize);
                }
                Timber.d(progressEvent.getEventCode() + " : " + mCurPutSize.get(localPath));
            });

            PutObjectResult putObjectResult = client.putObject(request);
            Map<String, Object> metadata = putObjectResult.getMetadata().getRawMetadata();
            // Yields null when the response metadata has no x-cos-resource-id entry.
            resIdUrl = MinIOHelper.assembleResUrl(metadata, params, params.getString("endPoint"));

            Thread.sleep(100);
            mCurPutSize.remove(localPath);

        } catch (Exception e) {
            wrapper.keep(true).success(4, params, e.getMessage());
            Timber.e(e);
        } finally {
            wrapper.success(3, params, resIdUrl);
        }
    }

    /**
     * Downloads one object to objectLocalPath. If params carry resIdUrl, downloadRes takes over:
     * it fetches over HTTP asynchronously and sends its own statuses, so this method returns
     * before sending code 1. Otherwise it sends 1, then code 2 progress with the running byte
     * count and the stored content length, 4 on failure, and 3 from finally on every path after
     * the start.
     */
    private synchronized void getObject(JSONObject params, JSONObject extra, CallbackWrapper wrapper) {
        if (MinIOHelper.downloadRes(params, wrapper)) {
            return;
        }
        //开始
        wrapper.keep(true).success(1, params);
        try {
            //初始化client
            AmazonS3Client client = MinIOHelper.getClient(params, extra);
            if (client == null) {
                wrapper.keep(true).success(4, params, "federationAuthUrl request failed");
                return;
            }
            //接入点
            client.setEndpoint(params.getString("endPoint"));
            String localPath = FileManager.getAbsolutePath(params.getString("objectLocalPath"));
            //需要有本地路径、bucket、endPoint
            if (TextUtils.isEmpty(params.getString("bucket"))
                    || TextUtils.isEmpty(params.getString("endPoint"))
                    || TextUtils.isEmpty(localPath)) {
                wrapper.keep(true).success(4, params, "down data is empty");
                return;
            }

            mCurGetSize.put(localPath, 0L);

            GetObjectRequest request = new GetObjectRequest(
                    params.getString("bucket")
                    , params.getString("objectKey")
            );

            // Counts bytes the same way as the upload listener, against the length stored in
            // mTotalGetSize below.
            request.setGeneralProgressListener(progressEvent -> {
                if (progressEvent.getEventCode() == 0) {
                    //记录下载进度
                    Long sumSize = mCurGetSize.get(localPath);
                    sumSize += progressEvent.getBytesTransferred();
                    mCurGetSize.put(localPath, sumSize);
                    wrapper.keep(true).success(2, params, sumSize, mTotalGetSize.get(localPath));
                }
                Timber.d(progressEvent.getEventCode() + " : " + mCurGetSize.get(localPath));
            });

            S3Object object = client.getObject(request);
            //获取MetaData
            long total = object.getObjectMetadata().getContentLength();
            mTotalGetSize.put(localPath, total);
            //根据输入流读取数据写入本地文件
            S3ObjectInputStream inputStream = object.getObjectContent();
            int len = -1;
            File file = new File(localPath);
            // Prepares the target path with the OkGo IOUtils helpers, then deletes whatever is
            // there so the file is written fresh.
            IOUtils.createFolder(file.getPath());
            IOUtils.delFileOrFolder(file);
            // Both streams close whether the copy ends or fails.
            try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                byte[] buf = new byte[1024];
                // Copies in 1024-byte chunks until read reports no more data.
                while ((len = inputStream.read(buf, 0, 1024)) > 0) {
                    fileOutputStream.write(buf, 0, len);
                }
            }

            Thread.sleep(100);
            mCurGetSize.remove(localPath);
            mTotalGetSize.remove(localPath);
        } catch (Exception e) {
            wrapper.keep(true).success(4, params, e.getMessage());
            Timber.e(e);
        } finally {
            //结束
            wrapper.success(3, params);
        }
    }

    /**
     * Uploads every entry of params.data, each with its own bucket, objectKey and objectLocalPath,
     * through one client built from params. Each success sends code 2 and then code 5 with the
     * entry, its 1-based position, the count and its resource URL; for example, the second of
     * three entries reports 2 and 3. A failing entry sends code 4 and the loop moves on. Code 3 is
     * sent once at the end.
     */
    private synchronized void putObjects(JSONObject params, JSONObject extra, CallbackWrapper wrapper) {
        //开始循环上传
        wrapper.keep(true).success(1, params);

        JSONObject object = null;

        try {

            JSONArray data = params.getJSONArray("data");
            // Read before the client is built, so a client failure is reported against the first
            // entry. An empty data array throws here and leaves object null, so that error is
            // reported against params.
            object = data.getJSONObject(0);

            AmazonS3Client client = MinIOHelper.getClient(params, extra);
            if (client == null) {
                throw new RuntimeException("federationAuthUrl request failed");
            }

            client.setEndpoint(params.getString("endPoint"));

            int imageCount = data.length();

            for (int i = 0; i < imageCount; i++) {
                object = data.getJSONObject(i);

                try {
                    PutObjectResult putObjectResult = client.putObject(new PutObjectRequest(
                            object.getString("bucket")
                            , object.getString("objectKey")
                            , new File(FileManager.getAbsolutePath(object.getString("objectLocalPath")))
                    ));

                    Map<String, Object> metadata = putObjectResult.getMetadata().getRawMetadata();

                    wrapper.keep(true).success(2
                            , object, i + 1, imageCount, MinIOHelper.assembleResUrl(metadata, object, params.getString("endPoint")));

                    wrapper.keep(true).success(5
                            , object, i + 1, imageCount, MinIOHelper.assembleResUrl(metadata, object, params.getString("endPoint")));

                } catch (Exception e) {
                    wrapper.keep(true).success(4, object, e.getMessage());
                }
            }

        } catch (Exception e) {
            if (object != null) {
                wrapper.keep(true).success(4, object, e.getMessage());
            } else {
                wrapper.keep(true).success(4, params, e.getMessage());
            }
            Timber.e(e);
        } finally {
            wrapper.success(3, params);
        }

    }

    /**
     * Downloads every entry of params.data to its objectLocalPath. It sends code 2 and then 5 with
     * the 1-based position and count for each entry, code 4 for a failing entry, and code 3 once
     * at the end. Entries with resIdUrl are fetched over HTTP by downloadResSingle and skip the S3
     * path.
     */
    private synchronized void getObjects(JSONObject params, JSONObject extra, CallbackWrapper wrapper) {
        wrapper.keep(true).success(1, params);
        JSONObject object = null;

        FileOutputStream fileOutputStream = null;
        S3ObjectInputStream inputStream = null;
        AmazonS3Client client = null;

        try {
            JSONArray data = params.getJSONArray("data");
            object = data.getJSONObject(0);

            int imageCount = data.length();

            for (int i = 0; i < imageCount; i++) {

                object = data.getJSONObject(i);

                if (MinIOHelper.downloadResSingle(object, wrapper, i + 1, imageCount)) {
                    fileOutputStream = null;
                    continue;
                }

                try {
                    GetObjectRequest request = new GetObjectRequest(
                            object.getString("bucket")
                            , object.getString("objectKey")
                    );

                    // The client is built only when the first entry that needs S3 is reached, so a
                    // batch of only resIdUrl entries never requests credentials. If building fails
                    // the whole batch stops, and the outer finally still sends code 3.
                    if (client == null) {
                        client = MinIOHelper.getClient(params, extra);
                        if (client == null) {
                            wrapper.keep(true).success(4, params, "federationAuthUrl request failed");
                            return;
                        }
                        client.setEndpoint(params.getString("endPoint"));
                    }

                    S3Object s3object = client.getObject(request);
                    inputStream = s3object.getObjectContent();
                    int len = -1;
                    File file = new File(FileManager.getAbsolutePath(object.getString("objectLocalPath")));
                    IOUtils.createFolder(file.getPath());
                    IOUtils.delFileOrFolder(file);
                    fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    while ((len = inputStream.read(buf, 0, 1024)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                    }

                    wrapper.keep(true).success(2, object, i + 1, imageCount);
                    wrapper.keep(true).success(5, object, i + 1, imageCount);
                } catch (Exception e) {
                    wrapper.keep(true).success(4, object, e.getMessage());
                } finally {
                    IOUtils.closeQuietly(fileOutputStream);
                    IOUtils.closeQuietly(inputStream);
                }

                // Cleared so that an entry failing before it opens its streams does not close the
                // previous entry's streams again.
                fileOutputStream = null;
                inputStream = null;
            }

        } catch (Exception e) {
            if (object != null) {
                wrapper.keep(true).success(4, object, e.getMessage());
            } else {
                wrapper.keep(true).success(4, params, e.getMessage());
            }
            Timber.e(e);
        } finally {
            wrapper.success(3, params);
        }
    }

    /**
     * Fetches the raw metadata of bucket/objectKey and returns it as one JSON string through
     * success, or a message through error. Unlike the transfer methods, it sends no numbered
     * statuses and keeps nothing open.
     */
    private synchronized void headObject(JSONObject params, JSONObject extra, CallbackWrapper wrapper) {
        try {
            AmazonS3Client client = MinIOHelper.getClient(params, extra);
            if (client == null) {
                wrapper.error("federationAuthUrl request failed");
                return;
            }
            client.setEndpoint(params.getString("endPoint"));

            //需要有bucket、endPoint
            if (TextUtils.isEmpty(params.getString("bucket"))
                    || TextUtils.isEmpty(params.getString("endPoint"))) {
                wrapper.error("upload data is empty");
                return;
            }

            GetObjectMetadataRequest request = new GetObjectMetadataRequest(
                    params.getString("bucket")
                    , params.getString("objectKey")
            );

            Map<String, Object> metadata = client.getObjectMetadata(request).getRawMetadata();

            wrapper.success(GsonInit.toJson(metadata));
        } catch (Exception e) {
            wrapper.error(e.getMessage());
            Timber.e(e);
        }
    }
}
