/*
 * Downloads a remote file into the app's download folder with OkGo and reports its title,
 * progress, result or error through OnDownloadCallback. execute first sends a HEAD request, and
 * its convertResponse works out the file name, posts the title to the main looper, and either
 * returns a copy already saved under the derived name or starts the GET in download. Both requests
 * are tagged with the given Context, so cancelAll with that Context stops either stage.
 */
package com.zalrevio.library_doc_preview;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;

class DownloadMgr {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    interface OnDownloadCallback {
        void onTitle(String title);

        void downloadProgress(Progress progress);

        void onSuccess(File file);

        void onError(String errMsg);
    }

    static void execute(final Context context, final String dataSource, final OnDownloadCallback callback) {
        HeadRequest request = OkGo.head(dataSource).tag(context);
        request.execute(new AbsCallback<File>() {
            @Override
            public void onSuccess(Response<File> response) {
                // convertResponse returns null when it has started a GET, so this check leaves
                // success reporting to the callback in download.
                if (response != null && response.body() != null) {
                    callback.onSuccess(response.body());
                }
            }

            @Override
            public File convertResponse(okhttp3.Response response) throws Throwable {
                final String filename = Utils.getFilename(response, response.request().url().toString());
                // The title drops only the last extension: "report.v2.pdf" gives "report.v2",
                // while a name with no dot, or whose only dot comes first such as ".profile", is
                // kept whole.
                int index = filename.lastIndexOf(".");
                final String title;
                if (index > 0) {
                    title = filename.substring(0, index);
                } else {
                    title = filename;
                }
                // Posted to the main looper so that onTitle can set views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTitle(title);
                    }
                });
                File downloadDir = downloadFolder(context);
                // The URL's hashCode prefix keeps equal file names from different URLs apart,
                // giving names like <hashCode>_report.pdf where the hash may be negative; getName
                // drops any directory parts from filename.
                File destination = new File(downloadDir, dataSource.hashCode() + "_" + new File(filename).getName());
                // An existing file counts as a cache hit and no GET is made. download writes to
                // another name and renames only a complete file to this one.
                if (destination.exists()) {
                    return destination;
                }
                download(context, dataSource, destination, callback);
                return null;
            }

            @Override
            public void onError(Response<File> response) {
                callback.onError(Utils.transformException(response.getException()));
            }
        });
    }

    private static File downloadFolder(Context context) {
        // Prefers the app-specific external Downloads folder and falls back to a Downloads folder
        // under internal files when getExternalFilesDir returns null.
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            downloadDir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        IOUtils.createFolder(downloadDir);
        return downloadDir;
    }

    private static void download(Context context, String dataSource, final File destination, final OnDownloadCallback callback) {
        GetRequest request = OkGo.get(dataSource).tag(context);
        // The same path is computed in convertResponse, so a later call finds the finished file.
        // The body goes to a ".part" file first, so a download cut short is never found there.
        request.execute(new FileCallback(destination.getParent(), destination.getName() + ".part") {
            @Override
            public void downloadProgress(Progress progress) {
                callback.downloadProgress(progress);
            }

            @Override
            public void onSuccess(Response<File> response) {
                // The .part file is renamed to destination before success is reported, so the
                // callback receives the final path.
                response.body().renameTo(destination);
                callback.onSuccess(destination);
            }

            @Override
            public void onError(Response<File> response) {
                callback.onError(Utils.transformException(response.getException()));
            }
        });
    }

    static void cancelAll(Context context) {
        // Cancels each OkGo request tagged with this Context, which covers both the HEAD and the
        // GET.
        OkGo.getInstance().cancelTag(context);
    }
}
