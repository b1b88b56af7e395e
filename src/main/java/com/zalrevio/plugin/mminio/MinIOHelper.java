/*
 * Supplies the S3 client and the HTTP fallback used by MMinIO. getClient takes session credentials
 * from extra.stsParams, or fetches them from federationAuthUrl when any of the three is missing.
 * assembleResUrl builds a resource URL from upload metadata. The two download methods fetch a file
 * directly from resIdUrl and return true whenever they have taken over the item, so the caller
 * skips S3.
 */
package com.zalrevio.plugin.mminio;

import android.text.TextUtils;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MinIOHelper {
    /**
     * Returns null when the credentials cannot be completed, and callers report that as a
     * federationAuthUrl failure. The federation response is read only on a successful status. All
     * three values are then replaced by AccessKeyId, AccessKeySecret and SecurityToken, even if
     * stsParams supplied some of them, and a missing field leads to null. The client uses
     * path-style access, so requests put the bucket in the URL path of the endpoint the caller
     * sets.
     */
    public static AmazonS3Client getClient(JSONObject params, JSONObject extra) throws IOException, JSONException {
        String accessKey = null;
        String secretKey = null;
        String token = null;

        JSONObject stsParams = extra != null ? extra.optJSONObject("stsParams") : null;
        if (stsParams != null) {
            accessKey = stsParams.optString("accessKey", null);
            secretKey = stsParams.optString("secretKey", null);
            token = stsParams.optString("token", null);
        }
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(token)) {
            // getString throws JSONException if params has no federationAuthUrl, and the callers
            // catch it as an error.
            String federationAuthUrl = params.getString("federationAuthUrl");
            if (TextUtils.isEmpty(federationAuthUrl)) {
                return null;
            }
            Response response = OkGo.get(federationAuthUrl).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                JSONObject object = new JSONObject(body.string());
                accessKey = object.optString("AccessKeyId", null);
                secretKey = object.optString("AccessKeySecret", null);
                token = object.optString("SecurityToken", null);
            }
            response.close();
        }
        if (TextUtils.isEmpty(accessKey)) {
            return null;
        }
        if (TextUtils.isEmpty(secretKey)) {
            return null;
        }
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        //初始化client用身份信息
        BasicSessionCredentials credentials = new BasicSessionCredentials(accessKey, secretKey, token);
        AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion("us-west-2"));
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        return s3Client;
    }

    /*
     * 获取url
     * */
    public static String assembleResUrl(Map<String, Object> metadata, JSONObject item, String endPoint) {
        //组装x-cos-resource-id
        Object cosResourceId = metadata.get("x-cos-resource-id");

        // Example: endPoint E, bucket b, header value r and objectKey k give E/b/r/k. Without the
        // header, or if item lacks bucket or objectKey, the result is null.
        if (cosResourceId != null) {
            try {
                return endPoint + "/"
                        + item.getString("bucket") + "/"
                        + cosResourceId + "/"
                        + item.getString("objectKey")
                        ;
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        return null;
    }

    /**
     * Returns false when message has no resIdUrl, so the caller uses S3. Otherwise it returns true
     * at once, and the download runs through OkGo's asynchronous callback, which sends codes 1, 2,
     * 4 and 3 itself. A missing objectLocalPath sends 4 and 3 without downloading.
     */
    public static boolean downloadRes(JSONObject message, CallbackWrapper wrapper){
        String resIdUrl = message.optString("resIdUrl", null);
        if (TextUtils.isEmpty(resIdUrl)) {
            return false;
        }

        final File file;
        try {
            String absolutePath = FileManager.getAbsolutePath(message.getString("objectLocalPath"));
            file = new File(absolutePath);
        } catch (JSONException e) {
            wrapper.keep(true).success(4, message, e);
            wrapper.success(3, message);
            return true;
        }
        IOUtils.delFileOrFolder(file);

        OkGo.<File>get(resIdUrl).execute(new FileCallback(file.getParent(), file.getName()) {
            @Override
            public void onStart(Request<File, ? extends Request> request) {
                //开始下载
                wrapper.keep(true).success(1, message);
            }

            @Override
            public void downloadProgress(Progress progress) {
                // Sizes go out in whole kilobytes by integer division: 5120 bytes becomes 5 and
                // 1023 becomes 0.
                long currentSize = progress.currentSize / 1024;
                long totalSize = progress.totalSize / 1024;
                wrapper.keep(true).success(2, message, currentSize, totalSize);
                Timber.d(currentSize + " / " + totalSize);
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                wrapper.success(3, message);
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                // Uses the response message, falling back to the exception's message when that is
                // empty.
                String msg = TextUtils.isEmpty(response.message()) ? response.getException().getMessage() : response.message();
                wrapper.keep(true).success(4, message, msg);
                wrapper.success(3, message);
            }
        });
        return true;
    }


    /**
     * Blocking variant for one batch entry: the GET runs on the calling thread and FileConvert
     * writes the body to objectLocalPath. Success sends code 2 with index and imageCount rather
     * than byte counts, and a non-success status sends 4 with the HTTP code and message. It never
     * sends code 3, leaving that to the batch. It returns true for any entry with resIdUrl, even a
     * failed one, so the entry is never retried through S3.
     */
    public static boolean downloadResSingle(JSONObject object, CallbackWrapper wrapper, int index, int imageCount) {
        String resIdUrl = object.optString("resIdUrl", null);
        if (TextUtils.isEmpty(resIdUrl)) {
            return false;
        }

        final File file;
        try {
            String absolutePath = FileManager.getAbsolutePath(object.getString("objectLocalPath"));
            file = new File(absolutePath);
        } catch (JSONException e) {
            wrapper.keep(true).success(4, object, e);
            return true;
        }
        IOUtils.delFileOrFolder(file);

        try {
            Response response = OkGo.<File>get(resIdUrl).execute();
            if (response.isSuccessful()) {
                FileConvert convert = new FileConvert(file.getParent(), file.getName());
                convert.convertResponse(response);
                wrapper.keep(true).success(2, object, index, imageCount);
            } else {
                wrapper.keep(true).success(4, object, response.code() + " " + response.message());
            }
        } catch (IOException e) {
            Timber.e(e);
            wrapper.keep(true).success(4, object, e);
        } catch (Throwable e) {
            wrapper.keep(true).success(4, object, e);
        }
        return true;
    }

}
