/*
 * Forwards push events from the service receivers to one app-wide callback held in a static field.
 */
package com.zalrevio.push.common;

public class PushCallbackHandler {

    /**
     * Until this is set, or after it is set to null, every event is silently dropped; nothing is
     * queued, so earlier tokens are lost.
     */
    private static PushCallback pushCallback;

    public static void onTokenSuccess(PushChannel pushChannel, String token) {
        if (pushCallback != null) {
            pushCallback.onTokenSuccess(pushChannel, token);
        }
    }

    public static void onTokenError(PushChannel pushChannel, String message) {
        if (pushCallback != null) {
            pushCallback.onTokenError(pushChannel, message);
        }
    }

    public static void onPassThrough(String message) {
        if (pushCallback != null) {
            pushCallback.onPassThrough(message);
        }
    }

    public static void setPushCallback(PushCallback pushCallback) {
        PushCallbackHandler.pushCallback = pushCallback;
    }

}
