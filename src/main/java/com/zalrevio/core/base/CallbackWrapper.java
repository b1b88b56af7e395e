/*
 * Answers one Cordova call, wrapping its CallbackContext. Every success and error form ends in
 * send, which shapes the result by the number of arguments: none gives a status-only result, one
 * gives a single typed value, and more give a multipart list. toResult converts each value. The
 * error helpers send errorJSON's {code, msg} object with -1, -2 or -3.
 */
package com.zalrevio.core.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call's answer to the page. Several values go out as one multipart result; errors are
 * {code, msg}.
 */
public class CallbackWrapper {

    public static final int CODE_DEFAULT_ERROR = -1;
    public static final int CODE_PARAMS_ERROR = -2;
    public static final int CODE_CANCEL = -3;

    private final CallbackContext callbackContext;
    /**
     * False by default, so the first result ends the call unless keep(true) was set.
     */
    private boolean keep;

    public CallbackWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public CallbackWrapper keep(boolean keep) {
        this.keep = keep;
        // Returns this for chaining, as in callback.keep(true).success(data). The flag applies to
        // every later send.
        return this;
    }

    public void success(Object... args) {
        send(PluginResult.Status.OK, args);
    }

    public void error(Object... args) {
        send(PluginResult.Status.ERROR, args);
    }

    public void error(int code, String msg) {
        // Java prefers this form over the varargs error when the arguments are an int and a
        // String. error(-2, "x") therefore sends {code:-2, msg:"x"}, not a two-part result.
        send(PluginResult.Status.ERROR, errorJSON(code, msg));
    }

    public void defError(String msg) {
        error(CODE_DEFAULT_ERROR, msg);
    }

    public void defError(Throwable t) {
        // Without a message, the throwable's own toString is sent instead. A bare
        // NullPointerException, for example, sends "java.lang.NullPointerException".
        defError(String.valueOf(t.getMessage() != null ? t.getMessage() : t));
    }

    public void paramsError(String msg) {
        error(CODE_PARAMS_ERROR, msg);
    }

    public void cancel(String msg) {
        error(CODE_CANCEL, msg);
    }

    public static JSONObject errorJSON(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException ignored) {
            // Only a non-finite number can fail here.
        }
        return json;
    }

    private void send(PluginResult.Status status, Object... args) {
        PluginResult result;
        if (args.length == 0) {
            // With no arguments the page gets the status with no payload.
            result = new PluginResult(status);
        } else if (args.length == 1) {
            result = toResult(status, args[0]);
        } else {
            List<PluginResult> parts = new ArrayList<>();
            for (Object arg : args) {
                parts.add(toResult(status, arg));
            }
            // For example, success(1, "a") sends the multipart result [1, "a"], each part with the
            // same status.
            result = new PluginResult(status, parts);
        }
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    private static PluginResult toResult(PluginResult.Status status, Object value) {
        if (value == null) {
            // The cast selects the String constructor, so a null value goes out as a null string.
            return new PluginResult(status, (String) null);
        } else if (value instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) value);
        } else if (value instanceof Boolean) {
            return new PluginResult(status, (Boolean) value);
        } else if (value instanceof Integer) {
            return new PluginResult(status, (Integer) value);
        } else if (value instanceof Number) {
            // Long and Double values are narrowed to float and can lose precision. For example,
            // the long 16777217 arrives as 16777216.
            return new PluginResult(status, ((Number) value).floatValue());
        } else if (value instanceof byte[]) {
            return new PluginResult(status, (byte[]) value);
        } else if (value instanceof Throwable) {
            // Only the throwable's message is sent, or "null" when it has none.
            return new PluginResult(status, String.valueOf(((Throwable) value).getMessage()));
        }
        return new PluginResult(status, value.toString());
    }

}
