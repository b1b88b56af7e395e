/*
 * Forwards each upload progress event to a method on the given MMinIO instance, together with the
 * key, callback, JSON and length captured at construction.
 */
package com.zalrevio.plugin.mminio;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONObject;

public final class PutObjectProgressListener implements ProgressListener {

    public final MMinIO minio;
    public final String key;
    public final CallbackWrapper callback;
    public final JSONObject json;
    public final long length;

    public PutObjectProgressListener(MMinIO minio, String key, CallbackWrapper callback, JSONObject json, long length) {
        this.minio = minio;
        this.key = key;
        this.callback = callback;
        this.json = json;
        this.length = length;
    }

    @Override
    public void progressChanged(ProgressEvent event) {
        // Called once per event with no filtering here; the fields are final, so every call passes
        // the same key, callback, JSON and length.
        minio._lambda$putObject$1$MMinIO(key, callback, json, length, event);
    }
}
