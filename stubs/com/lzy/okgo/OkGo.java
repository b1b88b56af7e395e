// Stand-in for OkGo's OkGo: entry point holding the shared OkHttpClient and creating requests.
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public final class OkGo {
    public static final long DEFAULT_MILLISECONDS = 60000;

    private static final OkGo INSTANCE = new OkGo();

    private Application context;
    private OkHttpClient okHttpClient;
    private Handler delivery;
    // Dispatchers of every client installed so far, so cancelTag also reaches calls that were
    // started before setOkHttpClient replaced the client.
    private final Set<Dispatcher> dispatchers = Collections.newSetFromMap(new WeakHashMap<Dispatcher, Boolean>());

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<T>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<T>(url);
    }

    public static <T> HeadRequest<T> head(String url) {
        return new HeadRequest<T>(url);
    }

    /** Keeps the application context and installs a client with the default timeouts. */
    public OkGo init(Application app) {
        context = app;
        setOkHttpClient(defaultClient());
        return this;
    }

    public synchronized OkGo setOkHttpClient(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("okHttpClient == null");
        }
        okHttpClient = client;
        dispatchers.add(client.dispatcher());
        return this;
    }

    /** The client every request goes through; built with the defaults if init was never called. */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            setOkHttpClient(defaultClient());
        }
        return okHttpClient;
    }

    /** Handler on the main looper through which asynchronous callbacks are delivered. */
    public synchronized Handler getDelivery() {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }

    /** Cancels every queued or running call whose request tag equals the given tag. */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        List<Call> calls = new ArrayList<Call>();
        synchronized (this) {
            getOkHttpClient();
            for (Dispatcher dispatcher : dispatchers) {
                calls.addAll(dispatcher.queuedCalls());
                calls.addAll(dispatcher.runningCalls());
            }
        }
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .readTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }
}
