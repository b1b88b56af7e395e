// Stand-in for OkGo's AbsCallback: callback of an asynchronous request.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * convertResponse runs on OkHttp's background thread; all other methods run on the main thread,
 * in the order onStart, onSuccess or onError, onFinish.
 */
public abstract class AbsCallback<T> {
    @SuppressWarnings("rawtypes")
    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void onFinish() {
    }
}
