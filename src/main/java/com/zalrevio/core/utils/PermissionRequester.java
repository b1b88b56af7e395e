/*
 * Asks Cordova for whichever of a set of permissions are not yet held and reports the outcome
 * through a Callback. execute keeps the callback in a field and requests only the missing ones.
 * onRequestPermissionsResult must later receive the system result to choose granted, denied or
 * cancel, so a second execute before then replaces the pending callback.
 */
package com.zalrevio.core.utils;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

/**
 * 用于在 Cordova 里获取单个或多个权限
 */
public class PermissionRequester {

    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE = 910820;

    private CordovaPlugin cordovaPlugin;
    private Callback callback;

    public PermissionRequester(CordovaPlugin cordovaPlugin) {
        this.cordovaPlugin = cordovaPlugin;
    }

    public void execute(Callback callback, String... permissions) {
        this.callback = callback;
        List<String> requestPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (!this.cordovaPlugin.cordova.hasPermission(permission)) {
                requestPermissions.add(permission);
            }
        }

        // When every permission is already held, or none were passed, granted runs synchronously
        // and no dialog is shown.
        if (requestPermissions.isEmpty()) {
            if (callback != null) {
                callback.granted();
            }
        } else {
            this.cordovaPlugin.cordova.requestPermissions(this.cordovaPlugin, REQUEST_CODE, requestPermissions.toArray(new String[0]));
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        List<String> denied = new ArrayList<>();

        // grantResults is read by position, so it needs an entry for each permission.
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }

        // Empty arrays mean the system interrupted or cancelled the dialog: nothing was granted.
        if (permissions.length == 0) {
            if (this.callback != null) {
                this.callback.cancel(permissions);
            }
        } else if (denied.isEmpty()) {
            if (this.callback != null) {
                this.callback.granted();
            }
        } else {
            if (this.callback != null) {
                this.callback.denied(denied.toArray(new String[0]));
            }
        }
    }

    /**
     * Only granted must be implemented; denied and cancel do nothing unless overridden.
     */
    public static abstract class Callback {

        public abstract void granted();

        public void denied(String[] permissions) {}

        public void cancel(String[] permissions) {}
    }
}
