package com.zalrevio.libwebview;

import android.net.Uri;

import java.io.File;

import org.apache.cordova.CordovaPlugin;

/**
 * The core plugin of WebViewActivity's pages: a request whose path starts with /app_web/, such as
 * the injected /app_web&lt;www path&gt;/cordova.js, is answered from the local file at the rest of
 * the path.
 */
public class MicCore extends CordovaPlugin {

    @Override
    public Uri remapUri(Uri uri) {
        String path = uri.getPath();
        if (path != null && path.startsWith("/app_web/")) {
            return Uri.fromFile(new File(path.substring("/app_web".length())));
        }
        return null;
    }
}
