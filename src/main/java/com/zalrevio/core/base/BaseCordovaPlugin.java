/*
 * Base class for the app's Cordova plugins. Each Cordova call gets a new CallbackWrapper, stored
 * in callback and handed to onExecute, which subclasses override. initialize must run first: it
 * sets activity and creates the PermissionRequester that both requestPermission forms and
 * Cordova's permission results go through. Cordova's state save and restore are turned into two
 * protected Bundle hooks, and callback is rebuilt on restore. LoadObserver ties a non-cancellable
 * ProgressDialog to the life of an Rx stream.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.zalrevio.core.utils.PermissionRequester;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the app's plugins: each call is wrapped in a CallbackWrapper and handed to onExecute;
 * permissions go through PermissionRequester; state is kept across the activity's recreation.
 */
public class BaseCordovaPlugin extends CordovaPlugin {

    /**
     * Null until Cordova calls initialize.
     */
    public Activity activity;
    /**
     * The wrapper of the latest call.
     */
    public CallbackWrapper callback;

    private PermissionRequester permissionRequester;
    private ProgressDialog loadDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
        this.permissionRequester = new PermissionRequester(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each call replaces callback. A plugin that answers later through this field therefore
        // answers the newest call; to answer an earlier call, keep the wrapper passed to
        // onExecute.
        this.callback = new CallbackWrapper(callbackContext);
        return onExecute(action, args, callback);
    }

    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        // False makes Cordova report the action as unknown.
        return false;
    }

    public void requestPermission(PermissionRequester.Callback callback, String... permissions) {
        permissionRequester.execute(callback, permissions);
    }

    /**
     * As requestPermission, answering a denial on the wrapper with the refused permissions, and a
     * cancelled request with a cancel.
     */
    public void requestPermission(final CallbackWrapper wrapper, final PermissionRequester.Callback callback,
                                  String... permissions) {
        // The caller's callback always runs first; only after it returns does the page get its
        // error.
        permissionRequester.execute(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                callback.granted();
            }

            @Override
            public void denied(String[] permissions) {
                callback.denied(permissions);
                // Sent with CODE_DEFAULT_ERROR (-1). Arrays.toString lists the refused
                // permissions, for example "[android.permission.CAMERA]".
                wrapper.defError("权限被拒绝: " + Arrays.toString(permissions));
            }

            @Override
            public void cancel(String[] permissions) {
                callback.cancel(permissions);
                // Sent with CODE_CANCEL (-3), so the page can tell a cancelled request from a
                // refusal.
                wrapper.cancel("权限申请被取消");
            }
        }, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        // Subclasses fill this fresh Bundle through the protected hook, and Cordova keeps what is
        // returned.
        onSaveInstanceState(state);
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // The wrapper is rebuilt around the CallbackContext that Cordova hands back, so results
        // sent after the restore reach the page. It is rebuilt before the hook runs, so the hook
        // can already use callback.
        this.callback = new CallbackWrapper(callbackContext);
        onRestoreInstanceState(state);
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void runOnUiThread(Runnable runnable) {
        // Cordova runs execute off the main thread, so dialog work has to be posted to the UI
        // thread.
        cordova.getActivity().runOnUiThread(runnable);
    }

    protected void showLoadDialog() {
        runOnUiThread(() -> {
            // The dialog is created once and then reused. Because it is not cancellable, the back
            // key cannot close it; only hideLoadDialog can.
            if (loadDialog == null) {
                loadDialog = new ProgressDialog(activity);
                loadDialog.setCancelable(false);
            }
            loadDialog.show();
        });
    }

    protected void hideLoadDialog() {
        runOnUiThread(() -> {
            if (loadDialog != null) {
                // Dismissed but kept, so the next showLoadDialog shows the same dialog again.
                loadDialog.dismiss();
            }
        });
    }

    /**
     * An Rx observer that shows the load dialog while it runs; errors arrive as a message.
     */
    public abstract class LoadObserver<T> implements Observer<T> {

        @Override
        public void onSubscribe(Disposable d) {
            // The dialog shows before the first item arrives.
            showLoadDialog();
        }

        @Override
        public void onError(Throwable e) {
            hideLoadDialog();
            // The dialog is hidden before the subclass handles the error. A null message reaches
            // it as the text "null".
            onError(String.valueOf(e.getMessage()));
        }

        public abstract void onError(String message);

        @Override
        public void onComplete() {
            // onNext leaves the dialog alone; only completion or an error hides it.
            hideLoadDialog();
        }
    }

}
