// Stand-in for OkGo's Request: common base of the request builders (url, tag, headers, execute).
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

/**
 * T is the type the callback converts the body to; R is the concrete request type returned by the
 * chained setters.
 */
@SuppressWarnings("rawtypes")
public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected final Headers.Builder headers = new Headers.Builder();

    protected Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R headers(String key, String value) {
        headers.set(key, value);
        return self();
    }

    /** Sets the HTTP method (and body) on the builder. */
    protected abstract void applyMethod(okhttp3.Request.Builder builder);

    @SuppressWarnings("unchecked")
    protected final R self() {
        return (R) this;
    }

    private okhttp3.Request buildRequest() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).headers(headers.build());
        if (tag != null) {
            builder.tag(tag);
        }
        applyMethod(builder);
        return builder.build();
    }

    /** Blocking call on the current thread; the raw response is returned whatever its status. */
    public okhttp3.Response execute() throws IOException {
        return OkGo.getInstance().getOkHttpClient().newCall(buildRequest()).execute();
    }

    /**
     * Asynchronous call. convertResponse runs on OkHttp's thread; onStart, then onSuccess or
     * onError, then onFinish run on the main thread. A non-2xx status is an error.
     */
    public void execute(final AbsCallback<T> callback) {
        final Handler delivery = OkGo.getInstance().getDelivery();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onStart(this);
        } else {
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart(Request.this);
                }
            });
        }
        Call call;
        try {
            call = OkGo.getInstance().getOkHttpClient().newCall(buildRequest());
        } catch (RuntimeException e) {
            deliver(delivery, callback, Response.<T>error(null, e), false);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(delivery, callback, Response.<T>error(null, e), false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                Response<T> result;
                boolean success = false;
                try {
                    if (!raw.isSuccessful()) {
                        String message = raw.message();
                        result = Response.error(raw, new IOException("HTTP " + raw.code()
                                + (message == null || message.isEmpty() ? "" : " " + message)));
                    } else {
                        result = Response.success(callback.convertResponse(raw), raw);
                        success = true;
                    }
                } catch (Throwable t) {
                    result = Response.error(raw, t);
                } finally {
                    raw.close();
                }
                deliver(delivery, callback, result, success);
            }
        });
    }

    private static <T> void deliver(Handler delivery, final AbsCallback<T> callback,
                                    final Response<T> response, final boolean success) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                } finally {
                    callback.onFinish();
                }
            }
        });
    }
}
