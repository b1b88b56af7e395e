/*
 * Receives token results per channel and pass-through message payloads.
 */
package com.zalrevio.push.common;

public interface PushCallback {

    void onTokenSuccess(PushChannel pushChannel, String token);

    void onTokenError(PushChannel pushChannel, String message);

    void onPassThrough(String message);

}
