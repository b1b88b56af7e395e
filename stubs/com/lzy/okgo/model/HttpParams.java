// Stand-in for OkGo's HttpParams: only the media-type constant the app uses.
package com.lzy.okgo.model;

import okhttp3.MediaType;

public final class HttpParams {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private HttpParams() {
    }
}
