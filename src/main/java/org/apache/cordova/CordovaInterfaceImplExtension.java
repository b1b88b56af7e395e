/*
 * Extends Cordova's CordovaInterfaceImpl so an explanation is shown around each runtime permission
 * request. requestPermissions defers a call while a dialog is open. Otherwise it loads the
 * descriptions from permission_description.json once per process and sorts each permission into
 * one of two cases. If the permission was asked before, is not granted and needs no rationale, it
 * counts as a permanent denial: the plugin gets all denied and a dialog offers the app settings.
 * If it still needs a rationale, a top banner shows its description while the system prompt is up.
 * onRequestPermissionResult and the denied dialog's buttons close the dialog and run the next
 * deferred request.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CordovaInterfaceImplExtension extends CordovaInterfaceImpl {
    /**
     * A stack, so the most recently deferred request runs first.
     */
    private final Stack<RequestTask> waitRequestTasks = new Stack<>();
    /**
     * The banner shown during a system prompt; while it is non-null a request is in progress and
     * new ones are deferred.
     */
    private volatile PermissionDialog permissionDialog;
    private AlertDialog alertDialog;
    /**
     * Parsed once and shared by all instances. If loading fails it stays null and is retried on
     * the next call, and that call goes straight to the system prompt with no dialogs.
     */
    private static volatile JSONObject descriptionJson;

    public CordovaInterfaceImplExtension(Activity activity) {
        super(activity);
    }

    @Override
    public synchronized void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        if (permissionDialog != null || alertDialog != null) {
            waitRequestTasks.push(new RequestTask(plugin, requestCode, permissions));
            return;
        }

        if (descriptionJson == null) {
            try {
                // Lines are joined without separators before parsing, which JSON allows.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContext().getAssets().open("permission_description.json")))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    descriptionJson = new JSONObject(stringBuilder.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (descriptionJson != null) {
            Set<String> shouldShows = new LinkedHashSet<>();
            Set<String> descriptions = new LinkedHashSet<>();
            StringBuilder newPermissions = new StringBuilder();
            // A single string that concatenates, with no separator, every permission name ever
            // asked for; the checks below are substring tests on it.
            String savedPermission = SharedPreferencesManager.getString(activity);
            for (String permission : permissions) {
                boolean shouldShow = false;
                // Below Android M there is no rationale API, so shouldShow starts false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shouldShow = activity.shouldShowRequestPermissionRationale(permission);
                }

                // A permission asked for the first time is forced to shouldShow, so a never-asked
                // permission gets the banner instead of being taken as permanently denied.
                // Checking newPermissions counts a name repeated in one call only once.
                if (!savedPermission.contains(permission) && !newPermissions.toString().contains(permission)) {
                    newPermissions.append(permission);
                    shouldShow = true;
                }

                // Not granted, no rationale and asked before means permanent denial. The break
                // stops the scan, so only this permission's description is collected.
                if (!hasPermission(permission) && !shouldShow) {
                    descriptions.add(descriptionJson.optString(permission));
                    break;
                }

                // optString returns an empty string for a permission missing from the JSON, and
                // such permissions add nothing to the banner.
                if (!hasPermission(permission) && shouldShow) {
                    String description = descriptionJson.optString(permission);
                    if (!TextUtils.isEmpty(description)) {
                        shouldShows.add(description);
                    }
                }
            }

            // For a permanent denial, every result is reported to the plugin as denied and the system
            // request is skipped. The dialog that leads to settings is shown instead.
            if (!descriptions.isEmpty()) {
                if (plugin != null) {
                    try {
                        // Every result is reported as denied, including permissions that are
                        // already granted.
                        int[] grantResults = new int[permissions.length];
                        Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                        plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returns without calling super, and newPermissions is not saved in this branch.
                getDeniedDialog(String.join("\n", descriptions)).show();
                return;
            }

            if (!shouldShows.isEmpty()) {
                permissionDialog = new PermissionDialog(activity, String.join("\n", shouldShows));
                permissionDialog.show();
                // Permissions are recorded as asked only when the banner is shown.
                SharedPreferencesManager.saveString(activity, savedPermission + newPermissions);
            }
        }
        // Reached in every case except a permanent denial, including when the JSON is missing or
        // every permission is granted.
        super.requestPermissions(plugin, requestCode, permissions);
    }


    /**
     * The dialog is built once and reused until nextWaitRequestTasks clears it, while the message
     * is rebuilt on each call. Joining a single string returns it unchanged.
     */
    public AlertDialog getDeniedDialog(String descriptions) {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Both buttons and a cancel move on to the next deferred request; the positive button
            // also opens the app's settings screen.
            builder.setPositiveButton("去设置", (dialog, which) -> {
                nextWaitRequestTasks();
                openPrefsSettings();
            }).setNegativeButton("拒绝", (dialog, which) -> {
                nextWaitRequestTasks();
            }).setOnCancelListener(dialog -> nextWaitRequestTasks());
            alertDialog = builder.create();
        }
        alertDialog.setMessage("您已拒绝提供该功能必要的权限申请，如需继续使用此功能，请你同意以下权限：\n "
                + String.join("\n", descriptions));
        return alertDialog;
    }

    private void nextWaitRequestTasks() {
        // Cleared before the deferred request runs, so that request is not deferred again by this
        // dialog; at most one task is popped.
        alertDialog = null;
        if (!waitRequestTasks.isEmpty()) {
            RequestTask waitTask = waitRequestTasks.pop();
            if (waitTask != null) {
                requestPermissions(waitTask.plugin, waitTask.requestCode, waitTask.permissions);
            }
        }
    }

    private void openPrefsSettings() {
        try {
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
            // The settings screen for this package; any exception, such as no activity handling
            // the intent, is printed and ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The plugin gets its results first; then the banner is closed and one deferred request,
        // if any, is started.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if (!waitRequestTasks.isEmpty()) {
            RequestTask waitTask = waitRequestTasks.pop();
            if (waitTask != null) {
                requestPermissions(waitTask.plugin, waitTask.requestCode, waitTask.permissions);
            }
        }
    }

    private static class RequestTask {
        CordovaPlugin plugin;
        int requestCode;
        String[] permissions;

        public RequestTask(CordovaPlugin plugin, int requestCode, String[] permissions) {
            this.plugin = plugin;
            this.requestCode = requestCode;
            this.permissions = permissions;
        }
    }

    /**
     * Stores the concatenated string of permissions already asked for in the app's private
     * preferences.
     */
    private static class SharedPreferencesManager {
        private static final String SHARED_PREFERENCES_NAME = "MySoftPermissionPreferences";
        private static final String KEY_STRING = "mySoftNonFirstPermissionString";

        public static void saveString(Context context, String value) {
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(KEY_STRING, value);
            editor.apply();
        }

        public static String getString(Context context) {
            return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_STRING, "");
        }
    }

    /**
     * A banner near the top of the screen with a bold title and the descriptions below it: no
     * dimming, white rounded corners, and the screen width less 18 dp on each side.
     */
    private static class PermissionDialog extends Dialog {
        public PermissionDialog(Context context, CharSequence descriptions) {
            super(context);
            TextView titleView = new TextView(context);
            titleView.getPaint().setFakeBoldText(true);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(Color.parseColor("#333333"));
            titleView.setText("设备权限申请说明");

            TextView contentView = new TextView(context);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            contentView.setTextColor(Color.parseColor("#333333"));
            contentView.setText(descriptions);

            LinearLayout dialogLayout = new LinearLayout(context);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setPadding(dp(20), dp(16), dp(20), dp(16));

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            dialogLayout.addView(titleView, titleLayoutParams);

            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            contentLayoutParams.topMargin = dp(4);
            dialogLayout.addView(contentView, contentLayoutParams);
            setContentView(dialogLayout);

            //设置弹窗位置
            if (getWindow() != null) {
                WindowManager.LayoutParams layoutAttributes = getWindow().getAttributes();
                if (layoutAttributes != null) {
                    layoutAttributes.y = dp(18);
                    layoutAttributes.gravity = Gravity.TOP;

                    layoutAttributes.dimAmount = 0f;

                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Example: a screen 1080 px wide at density 3 makes dp(18) equal 54, so the
                    // width is 1080 - 108 = 972 px.
                    layoutAttributes.width = dm.widthPixels - dp(18) * 2;

                    getWindow().setAttributes(layoutAttributes);

                    GradientDrawable background = new GradientDrawable();
                    background.setCornerRadius(dp(10));
                    background.setColor(Color.WHITE);
                    getWindow().setBackgroundDrawable(background);
                }
            }
        }

        private static int dp(int value) {
            // Uses the system display density and rounds by adding 0.5 before truncating. Example:
            // 20 at density 2.75 gives 55.5, which becomes 55.
            return (int) (value * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        }
    }
}
