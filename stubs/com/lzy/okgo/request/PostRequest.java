// Stand-in for OkGo's PostRequest: a POST with a string body or a (multipart) form body.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final List<String> fileKeys = new ArrayList<String>();
    private final List<File> files = new ArrayList<File>();
    private String content;
    private MediaType contentType;

    public PostRequest(String url) {
        super(url);
    }

    /** Adds a file part; files are always sent as multipart/form-data. */
    public PostRequest<T> params(String key, File file) {
        fileKeys.add(key);
        files.add(file);
        return this;
    }

    /**
     * Only files become parts here, and a file can only travel as multipart/form-data, so a body
     * with files is multipart whatever this says and one without files is an empty form.
     */
    public PostRequest<T> isMultipart(boolean isMultipart) {
        return this;
    }

    /** Sends the string as the whole body with the given media type (which may be null). */
    public PostRequest<T> upString(String string, MediaType mediaType) {
        content = string;
        contentType = mediaType;
        return this;
    }

    @Override
    protected void applyMethod(okhttp3.Request.Builder builder) {
        RequestBody body;
        if (content != null) {
            body = RequestBody.create(contentType, content);
        } else if (!files.isEmpty()) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                mb.addFormDataPart(fileKeys.get(i), file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
            body = mb.build();
        } else {
            body = new FormBody.Builder().build();
        }
        builder.post(body);
    }
}
