// Stand-in for OkGo's HeadRequest: a HEAD request.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class HeadRequest<T> extends Request<T, HeadRequest<T>> {
    public HeadRequest(String url) {
        super(url);
    }

    @Override
    protected void applyMethod(okhttp3.Request.Builder builder) {
        builder.head();
    }
}
