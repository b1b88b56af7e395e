/*
 * Exposes object-storage transfers to Cordova JavaScript. onExecute routes five action names to
 * single-object and batch upload/download handlers and to a metadata lookup, and each of these
 * runs on the Cordova thread pool. Every handler reads a parameter object from args[0] and header
 * or credential options from args[1], then asks OBSHelper for a client. The transfer handlers
 * report through one callback as a series of numbered events: 1 start, 2 and 5 progress, 4 error
 * and 3 finish. headObject answers with a single success or error.
 */
package com.zalrevio.plugin.mhuaweiobs;

import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.obs.services.ObsClient;
import com.obs.services.model.DownloadFileRequest;
import com.obs.services.model.ObsObject;
import com.obs.services.model.UploadFileRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HuaWeiOBSPlugin extends BaseCordovaPlugin {


    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) throws JSONException {
        // Known actions return true at once because their work finishes later on a pool thread;
        // false tells Cordova the action is not handled.
        switch (action) {
            case "putObject":
                handleObject(true, args, callbackContext);
                return true;
            case "putObjects":
                handleObjects(true, args, callbackContext);
                return true;
            case "getObject":
                handleObject(false, args, callbackContext);
                return true;
            case "getObjects":
                handleObjects(false, args, callbackContext);
                return true;
            case "headObject":
                headObject(args, callbackContext);
                return true;
            default:
                return false;
        }
    }

    /**
     * 上传或者下载文件
     */
    private void handleObject(boolean isPut, JSONArray args, CallbackWrapper callbackContext) {
        // Credential fetching and the transfer both block on network I/O, so the work is moved off
        // the calling thread.
        cordova.getThreadPool().submit(() -> {
            //基本参数
            JSONObject msg = args.optJSONObject(0);
            //请求头及sts参数
            JSONObject httpHeaderFields = args.optJSONObject(1);
            try {
                // Start is sent before validation, so even invalid input yields start, error, then
                // finish, because every early return below still passes through the finally block.
                onStart(callbackContext);
                if (msg == null) {
                    onError(callbackContext, args, "参数错误");
                    return;
                }
                // federationAuthUrl may stay null, since OBSHelper only uses it when args[1]
                // carries no stsParams.
                String federationAuthUrl = msg.optString("federationAuthUrl", null);
                String endPoint = msg.optString("endPoint", null);
                if (TextUtils.isEmpty(endPoint)) {
                    onError(callbackContext, args, "参数错误");
                    return;
                }
                // A null client covers both missing STS fields and a failed credential request,
                // which is why the message is the generic STS one.
                ObsClient ossClient = OBSHelper.getOSSClient(federationAuthUrl, endPoint, httpHeaderFields);
                if (ossClient == null) {
                    onError(callbackContext, args, "sts参数错误");
                    return;
                }
                String bucket = msg.optString("bucket");
                String objectKey = msg.optString("objectKey");
                String objectLocalPath = msg.optString("objectLocalPath");
                // The empty check below tests the path resolved through FileManager, not the raw
                // objectLocalPath.
                String path = FileManager.getAbsolutePath(objectLocalPath);

                if (TextUtils.isEmpty(bucket) || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(path)) {
                    onError(callbackContext, args, "文件参数错误");
                    return;
                }
                // Checkpointing is on unless the caller explicitly sends false.
                boolean enableCheckpoint = msg.optBoolean("enableCheckPoint", true);
                if (isPut) {
                    UploadFileRequest request = new UploadFileRequest(bucket, objectKey);
                    request.setUploadFile(path);
                    request.setTaskNum(5);

                    // Files are split into 10 MiB (10485760-byte) parts, moved by up to five
                    // concurrent tasks; a 25 MiB file, for example, becomes three parts.
                    request.setPartSize(10 * 1024 * 1024);
                    request.setEnableCheckpoint(enableCheckpoint);
                    // Byte counts go to onProgress, which silently drops any event whose total is
                    // zero or negative.
                    request.setProgressListener(status -> {
                        onProgress(callbackContext, msg, status.getTransferredBytes(), status.getTotalBytes());
                    });

                    ossClient.uploadFile(request);
                } else {

                    DownloadFileRequest request = new DownloadFileRequest(bucket, objectKey);
                    request.setDownloadFile(path);
                    request.setTaskNum(5);
                    request.setPartSize(10 * 1024 * 1024);
                    request.setEnableCheckpoint(enableCheckpoint);
                    request.setProgressListener(status -> {
                        onProgress(callbackContext, msg, status.getTransferredBytes(), status.getTotalBytes());
                    });

                    ossClient.downloadFile(request);
                }
            } catch (Exception e) {
                Timber.e(e);
                // The error carries msg rather than args, so the caller sees the parameter object
                // of the failed transfer.
                onError(callbackContext, msg, StrUtils.transformThrowable(e));

            } finally {
                // Finish is sent after success, failure and every early return alike.
                onFinish(callbackContext);
            }
        });
    }

    /**
     * 上传或者下载文件
     */
    private void handleObjects(boolean isPut, JSONArray args, CallbackWrapper callbackContext) {
        // Batch items from msg.data are transferred one at a time with whole-object put and get
        // calls, without part splitting, concurrent tasks or checkpoints.
        cordova.getThreadPool().submit(() -> {
            //基本参数
            JSONObject msg = args.optJSONObject(0);
            //请求头及sts参数
            JSONObject httpHeaderFields = args.optJSONObject(1);
            try {
                onStart(callbackContext);
                if (msg == null) {
                    onError(callbackContext, args, "参数错误");
                    return;
                }
                String federationAuthUrl = msg.optString("federationAuthUrl", null);
                String endPoint = msg.optString("endPoint", null);
                if (TextUtils.isEmpty(endPoint)) {
                    onError(callbackContext, args, "参数错误");
                    return;
                }
                ObsClient ossClient = OBSHelper.getOSSClient(federationAuthUrl, endPoint, httpHeaderFields);
                if (ossClient == null) {
                    onError(callbackContext, args, "sts参数错误");
                    return;
                }

                JSONArray array = msg.optJSONArray("data");
                if (array == null || array.length() == 0) {
                    onError(callbackContext, args, "data参数错误");
                    return;
                }
                // A failing item sends its own error event and the loop continues; with three
                // items where the second fails, the caller sees progress 1/3, an error for item
                // two, progress 3/3, then finish.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    String bucket = json.optString("bucket");
                    String objectKey = json.optString("objectKey");
                    String objectLocalPath = json.optString("objectLocalPath");
                    String fullPathAndName = FileManager.getAbsolutePath(objectLocalPath);
                    File file = new File(fullPathAndName);
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        if (TextUtils.isEmpty(bucket) || TextUtils.isEmpty(objectKey) || TextUtils.isEmpty(fullPathAndName)) {
                            // Thrown so the per-item catch reports it, tagged with this item's
                            // json.
                            throw new RuntimeException("文件参数错误");
                        }
                        if (isPut) {
                            if (!file.exists()) {
                                throw new RuntimeException("本地文件不存在");
                            }
                            ossClient.putObject(bucket, objectKey, file);
                        } else {
                            ObsObject object = ossClient.getObject(bucket, objectKey);
                            inputStream = object.getObjectContent();
                            // A folder is created for the path and whatever then sits at the path
                            // is deleted before the stream opens a fresh file there.
                            IOUtils.createFolder(file.getPath());
                            IOUtils.delFileOrFolder(file);

                            outputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int len;
                            // read returns -1 at end of stream, which ends the loop; data is
                            // copied 1024 bytes at a time.
                            while ((len = inputStream.read(buffer, 0, 1024)) > 0) {
                                outputStream.write(buffer, 0, len);
                            }

                        }
                        // Progress here counts finished items rather than bytes; the total is the
                        // array length, at least one, so onProgress never drops it.
                        onProgress(callbackContext, json, i + 1, array.length());
                    } catch (Exception e) {
                        Timber.e(e);
                        onError(callbackContext, json, StrUtils.transformThrowable(e));
                    } finally {
                        // Both streams are closed for every item, whether the copy succeeded or
                        // threw.
                        IOUtils.closeQuietly(outputStream);
                        IOUtils.closeQuietly(inputStream);
                    }
                }

            } catch (Exception e) {
                // Only failures outside the per-item loop reach here, and they are reported with
                // the whole args array.
                Timber.e(e);
                onError(callbackContext, args, StrUtils.transformThrowable(e));

            } finally {
                onFinish(callbackContext);
            }
        });
    }

    /**
     * 获取对象元数据
     */
    private void headObject(JSONArray args, CallbackWrapper callbackContext) {
        // Unlike the transfer handlers, the metadata lookup sends no start, progress or finish
        // events and settles the callback once.
        cordova.getThreadPool().submit(() -> {
            //基本参数
            JSONObject msg = args.optJSONObject(0);
            //请求头及sts参数
            JSONObject httpHeaderFields = args.optJSONObject(1);
            try {
                if (msg == null) {
                    callbackContext.error("参数错误");
                    return;
                }
                String federationAuthUrl = msg.optString("federationAuthUrl", null);
                String endPoint = msg.optString("endPoint", null);

                if (TextUtils.isEmpty(endPoint)) {
                    callbackContext.error("参数错误");
                    return;
                }

                ObsClient client = OBSHelper.getOSSClient(federationAuthUrl, endPoint, httpHeaderFields);
                if (client == null) {
                    callbackContext.error("sts参数错误");
                    return;
                }

                String bucket = msg.optString("bucket");
                String objectKey = msg.optString("objectKey");

                // Only the object's metadata map is returned to the caller, so only the headers
                // are requested.
                JSONObject metaInfo = new JSONObject(client.getObjectMetadata(bucket, objectKey).getMetadata());

                // The metadata map is turned into a JSONObject, so each metadata key becomes a
                // top-level field of the result.
                callbackContext.success(metaInfo);
            } catch (Exception e) {
                Timber.e(e);
                callbackContext.defError(e);
            }
        });
    }

    private void onStart(CallbackWrapper callbackContext) {
        // Event code 1 marks the start.
        callbackContext.keep(true).success(1, "onStart");
    }

    /**
     * The same payload is sent twice, with event codes 2 and 5; both carry msg so a batch caller
     * can tell which item the counts belong to.
     */
    private void onProgress(CallbackWrapper callbackContext, JSONObject msg, long currentSize, long totalSize) {
        if (totalSize <= 0) {
            return;
        }
        callbackContext.keep(true).success(2, msg, currentSize, totalSize);
        callbackContext.keep(true).success(5, msg, currentSize, totalSize);
    }

    private void onFinish(CallbackWrapper callbackContext) {
        // Finish is the only event sent with keep(false), so it has to be the last one.
        callbackContext.keep(false).success(3, "onFinish");
    }

    private void onError(CallbackWrapper callbackContext, Object msg, String error) {
        // Errors travel through success with event code 4 and an error JSON using
        // CODE_DEFAULT_ERROR, sent with keep(true) so that onFinish can still follow.
        callbackContext.keep(true).success(4, msg, CallbackWrapper.errorJSON(CallbackWrapper.CODE_DEFAULT_ERROR, error));
    }
}
