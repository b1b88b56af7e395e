// Stand-in for OkGo's FileConvert: writes a response body to a file.
package com.lzy.okgo.convert;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class FileConvert {
    private final String destFileDir;
    private final String destFileName;
    private Progress.Action progressAction;

    /** A null or empty file name means the name is taken from the response. */
    public FileConvert(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** Receives progress on the writing thread (throttled, see Progress.changeProgress). */
    public FileConvert setProgressAction(Progress.Action action) {
        progressAction = action;
        return this;
    }

    /** Replaces any existing file, writes the whole body and closes it; returns the file. */
    public File convertResponse(okhttp3.Response response) throws IOException {
        String name = destFileName;
        if (name == null || name.isEmpty()) {
            name = HttpUtils.getNetFileName(response, response.request().url().toString());
        }
        File dir = new File(destFileDir);
        IOUtils.createFolder(dir);
        File file = new File(dir, name);
        IOUtils.delFileOrFolder(file);

        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response has no body");
        }
        Progress progress = new Progress();
        progress.totalSize = body.contentLength();
        InputStream in = null;
        FileOutputStream out = null;
        boolean done = false;
        try {
            in = body.byteStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (progressAction != null) {
                    Progress.changeProgress(progress, len, progress.totalSize, progressAction);
                }
            }
            out.flush();
            done = true;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(body);
            if (!done) {
                file.delete();
            }
        }
        // With an unknown length no report was marked final, so the finished size is sent once.
        if (progressAction != null && progress.totalSize <= 0) {
            progress.totalSize = progress.currentSize;
            progressAction.call(progress);
        }
        return file;
    }
}
