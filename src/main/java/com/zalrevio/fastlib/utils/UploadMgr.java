/*
 * Reads the endpoint and hash keys from the fast_config preference and posts each file with OkGo
 * as a multipart request carrying a hashkey header. A successful upload deletes the file. A failed
 * zip goes to uploadError, which deletes it when it is over two days old or has failed three
 * times, and otherwise renames it with a retry counter. The shared
 * FileMgr.upZipFilesCopyOnWriteList is cleared when no request can start, and each file's name is
 * removed from it when that file's request finishes.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMgr {

    private static final String TAG = "UploadMgr";

    private UploadMgr() {
    }

    public static void execute(Context context, PrefsMgr.CaptureType type, File file) {
        execute(context, type, Collections.singletonList(file));
    }

    public static void execute(Context context, PrefsMgr.CaptureType type, List<File> files) {
        String jsonStr = PrefsMgr.get(context).getString("fast_config", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject config = new JSONObject(jsonStr);
                String endpoint = config.optString("endpoint");
                String eventHashkey = config.optString("eventHashkey");
                String recordHashkey = config.optString("recordHashkey");
                // Only RECORD uses recordHashkey; EVENT and CRASH both use eventHashkey.
                String hashkey = type == PrefsMgr.CaptureType.RECORD ? recordHashkey : eventHashkey;
                uploadLog(endpoint, hashkey, files);
            } catch (JSONException e) {
                e.printStackTrace();
                // No request will start, so no onFinish would remove the names from the shared
                // list; it is cleared instead.
                FileMgr.upZipFilesCopyOnWriteList.clear();
            }
        } else {
            FileMgr.upZipFilesCopyOnWriteList.clear();
        }
    }

    private static void uploadLog(String endpoint, String hashkey, List<File> files) {
        // optString returns an empty string for missing keys, so a config lacking either value
        // aborts the upload.
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(hashkey)) {
            FileMgr.upZipFilesCopyOnWriteList.clear();
            return;
        }
        for (File file : files) {
            // Each file gets its own asynchronous request; the loop does not wait, and the
            // callbacks run later.
            PostRequest request = OkGo.post(endpoint);
            request.headers("hashkey", hashkey);
            request.params("file", file);
            request.isMultipart(true);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    boolean delete = file.delete();
                    Log.d(TAG, "uploadOss: onSuccess" + file.getName() + (delete ? "已删除" : "删除失败"));
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    Log.d(TAG, "uploadOss: onError: " + file.getName() + "上传失败");
                    uploadError(file);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs after both success and error, removing the file's name from the shared
                    // list.
                    boolean removed = FileMgr.upZipFilesCopyOnWriteList.remove(file.getName());
                    Log.d(TAG, "uploadOss: onFinish" + file.getName() + (removed ? "移除成功" : "移除失败"));
                }
            });
        }
    }

    private static void uploadError(File file) {
        //文件重新命名，如果是多次重名的以最后一次有效
        if (!file.getName().endsWith(".zip")) {
            return;
        }
        long lastModified = file.lastModified();
        // Two days is 172800000 ms, which still fits in an int.
        if ((System.currentTimeMillis() - lastModified) > (1000 * 60 * 60 * 24 * 2)) {
            boolean delete = file.delete();
            Log.d(TAG, "uploadOss: onError" + file.getName() + (delete ? "上传超过两天的文件失败，删除成功" : "上传超过两天的文件失败，删除失败"));
            return;
        }
        String path = file.getAbsolutePath();
        // The lookarounds match only the text between "retry_count_" and "zip" with one character
        // before it. So for "a_retry_count_1.zip" the match is "1", and replaceFirst swaps in just
        // the new count.
        Pattern pattern = Pattern.compile("(?<=retry_count_).*(?=.zip)");
        Matcher matcher = pattern.matcher(path);
        int retryCount = 0;
        String newPath;
        if (matcher.find()) {
            int lastRetryCount = Integer.parseInt(matcher.group(0));
            retryCount = lastRetryCount + 1;
            newPath = matcher.replaceFirst(retryCount + "");
        } else {
            // First failure: "a.zip" becomes "aretry_count_1.zip", and retryCount stays 0.
            newPath = path.replace(".zip", "retry_count_1.zip");
        }
        // Trace: the first failure renames to count 1, the second to count 2, and the third
        // computes 3 and deletes the file.
        if (retryCount >= 3) {
            boolean delete = file.delete();
            Log.d(TAG, "uploadOss: onError" + file.getName() + (delete ? "上传超过三次的文件删除成功" : "上传超过三次的文件删除失败"));
            return;
        }
        File newFile = new File(newPath);
        // The rename result is only logged; a failed rename leaves the file under its old name.
        boolean success = file.renameTo(newFile);
        Log.d(TAG, "uploadOss: onError: " + (success ? "重命名成功" : "重命名失败"));
    }
}
