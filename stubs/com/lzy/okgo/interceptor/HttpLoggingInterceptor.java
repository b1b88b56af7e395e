// Stand-in for OkGo's HttpLoggingInterceptor: logs requests and responses via java.util.logging.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * At BODY level this interceptor prints only text bodies up to 64 KiB. A request body longer than
 * that, or of unknown length, is left out, and a response is cut to 64 KiB by peekBody. OkGo's
 * interceptor instead prints the whole of any plain-text request or response body.
 */
public class HttpLoggingInterceptor implements Interceptor {
    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    /** Larger or non-text bodies are not printed. */
    private static final long MAX_BODY_BYTES = 64 * 1024;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Logger logger;
    private volatile Level printLevel = Level.NONE;
    private volatile java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level == null ? Level.NONE : level;
    }

    /** The java.util.logging level every line is logged at. */
    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level == null ? java.util.logging.Level.INFO : level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Level level = printLevel;
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean details = level == Level.HEADERS || level == Level.BODY;
        StringBuilder sb = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        RequestBody requestBody = request.body();
        if (details) {
            if (requestBody != null && requestBody.contentType() != null) {
                sb.append("\nContent-Type: ").append(requestBody.contentType());
            }
            appendHeaders(sb, request.headers());
            if (level == Level.BODY && requestBody != null) {
                long length = requestBody.contentLength();
                if (isText(requestBody.contentType()) && length >= 0 && length <= MAX_BODY_BYTES) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    sb.append("\n\n").append(buffer.readString(charset(requestBody.contentType())));
                } else {
                    sb.append("\n(body of ").append(length).append(" bytes omitted)");
                }
            }
        }
        log(sb.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        sb = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms)");
        if (details) {
            appendHeaders(sb, response.headers());
            ResponseBody body = response.body();
            if (level == Level.BODY && body != null && isText(body.contentType())) {
                // peekBody leaves the body unread for the caller.
                sb.append("\n\n").append(response.peekBody(MAX_BODY_BYTES).string());
            }
        }
        log(sb.toString());
        return response;
    }

    private void log(String message) {
        logger.log(colorLevel, message);
    }

    private static void appendHeaders(StringBuilder sb, Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            sb.append('\n').append(headers.name(i)).append(": ").append(headers.value(i));
        }
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        if ("text".equals(type.type())) {
            return true;
        }
        String subtype = type.subtype().toLowerCase();
        return subtype.contains("json") || subtype.contains("xml") || subtype.contains("html")
                || subtype.contains("plain") || subtype.contains("x-www-form-urlencoded");
    }

    private static Charset charset(MediaType type) {
        return type == null ? UTF_8 : type.charset(UTF_8);
    }
}
