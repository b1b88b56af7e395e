/*
 * Lets Cordova plugins send events to the page. Cordova's execute is passed unchanged to
 * onExecute, which subclasses override. Each event goes out as one multipart OK result: the
 * integer code first, then the data if there is any. The keep flag decides whether the page's
 * callback stays open for more events. Error JSON is built by CallbackWrapper.errorJSON.
 */
package com.zalrevio.core;

import android.content.Context;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin whose events go to the page as a multipart result: the event code, then its data.
 */
public class MCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onExecute(action, args, callbackContext);
    }

    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is unknown, so a subclass must return true for
        // every action it handles.
        return false;
    }

    public Context getContext() {
        return cordova.getActivity();
    }

    public void callback(int code, CallbackContext callbackContext, boolean keep) {
        callback(code, callbackContext, keep, null);
    }

    public void callback(int code, CallbackContext callbackContext, boolean keep, Object data) {
        List<PluginResult> parts = new ArrayList<>();
        // The code is always the first part, so the page can read it in the same place whether or
        // not data follows.
        parts.add(new PluginResult(PluginResult.Status.OK, code));
        if (data instanceof JSONObject) {
            parts.add(new PluginResult(PluginResult.Status.OK, (JSONObject) data));
        } else if (data != null) {
            // Any data that is not a JSONObject is sent as a string. A JSONArray or a number, for
            // example, arrives as its text.
            parts.add(new PluginResult(PluginResult.Status.OK, data.toString()));
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, parts);
        // With keep true the page's callback stays registered, so the same callbackContext can
        // send later events. With false it ends after this result.
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public JSONObject getErrJson(int code, String msg) {
        return CallbackWrapper.errorJSON(code, msg);
    }

}
