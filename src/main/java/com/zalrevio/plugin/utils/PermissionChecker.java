/*
 * Maps an integer check code from a Cordova call to Android runtime permissions or to a service
 * state check, and answers the callback with a boolean. With openRequest set, the permissions are
 * requested through the plugin; on denial with openPrefsSettings also set, the app's settings page
 * opens. Without openRequest, only the current grant is reported. The GPS and Bluetooth codes
 * check provider or adapter state instead. The Bluetooth path may request the Bluetooth
 * permissions and then launch the system enable prompt, leaving its answer to onResume through the
 * shared static fields.
 */
package com.zalrevio.plugin.utils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionChecker {
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Callback for a pending Bluetooth-enable prompt. It is set in the granted branch of code 10
     * and is answered and cleared by onResume, so only one pending request is kept and a newer one
     * replaces it.
     */
    private static CallbackWrapper bluetoothCallback;
    /**
     * True while a BLUETOOTH_CONNECT request is pending, so that the resume after the permission
     * dialog is not taken as the return from the enable prompt.
     */
    private static boolean reqPermissionBluetoothConnect;

    /**
     * Must be called from the host's resume; it reports whether the adapter is now enabled to the
     * pending Bluetooth callback. When the flag is set, this resume is skipped and the flag
     * cleared, so the report waits for the following resume after the enable prompt.
     */
    public static void onResume(){
        if (bluetoothCallback != null && !reqPermissionBluetoothConnect) {
            bluetoothCallback.success(BluetoothAdapter.getDefaultAdapter().isEnabled());
            bluetoothCallback = null;
        }
        reqPermissionBluetoothConnect = false;
    }

    public static void execute(final BaseCordovaPlugin plugin, JSONArray args, final CallbackWrapper callback) {
        // A missing or non-numeric first argument gives -1. Like any code without a case (0, 7, 9,
        // or above 11), it leaves permissions null and ends in the parameter error below.
        int checkEnum = args.optInt(0, -1);
        String[] permissions = null;
        boolean openRequest = false;
        boolean isOpenPrefsSettings = false;
        // The options object is optional; both flags default to false when it or a key is absent.
        JSONObject opts = args.optJSONObject(1);
        if (opts != null) {
            openRequest = opts.optBoolean("openRequest", false);
            isOpenPrefsSettings = opts.optBoolean("openPrefsSettings", false);
        }
        switch (checkEnum) {
            case 1:
                permissions = new String[]{CAMERA};
                break;

            case 2:
                permissions = new String[]{CALL_PHONE};
                break;

            case 3:
                // From API 33 the media read permissions replace READ_EXTERNAL_STORAGE, so both
                // images and video are requested there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{READ_EXTERNAL_STORAGE};
                }
                break;

            case 4:
                permissions = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
                break;

            case 5:
                permissions = new String[]{READ_PHONE_STATE};
                break;

            case 6:
                permissions = new String[]{READ_CONTACTS};
                break;

            // Reports GPS provider state only, not a permission. The result is sent before the
            // location settings screen opens, and opening it needs both openRequest and
            // openPrefsSettings.
            case 8:
                LocationManager locationManager = (LocationManager) plugin.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    boolean isOpenLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    callback.success(isOpenLocation);
                    if (!isOpenLocation && openRequest && isOpenPrefsSettings) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        plugin.cordova.getActivity().startActivity(intent);
                    }
                }
                return;
            case 10: {
                // A device without an adapter counts as disabled.
                boolean isOpenBluetooth = BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
                // When Bluetooth is off and a request is wanted, the Bluetooth permissions are
                // secured first and then the enable prompt is shown. Its outcome reaches the
                // caller through onResume, not here.
                if (!isOpenBluetooth && openRequest) {
                    checkPermission(plugin, new PermissionRequester.Callback() {
                        @Override
                        public void granted() {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            plugin.cordova.getActivity().startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
                            bluetoothCallback = callback;
                        }

                        @Override
                        public void denied(String[] permissions) {
                            super.denied(permissions);
                            callback.success(false);
                        }
                    });
                } else {
                    callback.success(isOpenBluetooth);
                }
                return;
            }
            case 11:
                permissions = new String[]{RECORD_AUDIO};
                break;
        }
        if (permissions == null) {
            callback.paramsError("请传入正确的检查权限项");
        } else {
            // Copied into an effectively final local, because the flag is assigned twice above and
            // the anonymous callback below could not capture it otherwise.
            boolean isOpenPrefsSettings1 = isOpenPrefsSettings;
            if (openRequest) {
                plugin.requestPermission(new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        callback.success(true);
                    }

                    @Override
                    public void denied(String[] permissions) {
                        // The false answer goes out before the app details settings screen is
                        // opened. If opening it throws, the same callback then also receives an
                        // error.
                        callback.success(false);
                        if (!isOpenPrefsSettings1) {
                            return;
                        }
                        try {
                            Uri packageURI = Uri.fromParts("package", plugin.cordova.getActivity().getPackageName(), null);
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            plugin.cordova.getActivity().startActivity(intent);
                        } catch (Exception e) {
                            callback.defError(e.toString());
                        }
                    }

                    @Override
                    public void cancel(String[] permissions) {
                        callback.success(false);
                    }
                }, permissions);
            } else {
                // Nothing is prompted here, and only permissions[0] is checked. For the
                // two-permission codes (4, and 3 on API 33+), the answer reflects the first one
                // listed.
                callback.success(plugin.cordova.hasPermission(permissions[0]));
            }
        }
    }

    /**
     * From API 31, requests the scan, connect and advertise permissions before calling the given
     * callback. A cancel is passed on as denied, so code 10 answers false either way. Below API 31
     * granted runs at once.
     */
    private static void checkPermission(BaseCordovaPlugin plugin,PermissionRequester.Callback callback){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The flag is set only when CONNECT is not yet held; onResume then skips one resume
            // before reporting.
            if (plugin.activity.checkSelfPermission(BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                reqPermissionBluetoothConnect = true;
            }
            plugin.requestPermission(new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    callback.granted();
                }

                @Override
                public void denied(String[] permissions) {
                    super.denied(permissions);
                    callback.denied(permissions);
                }

                @Override
                public void cancel(String[] permissions) {
                    super.cancel(permissions);
                    callback.denied(permissions);
                }
            },new String[]{BLUETOOTH_SCAN,BLUETOOTH_CONNECT,BLUETOOTH_ADVERTISE});
        }else {
            callback.granted();
        }
    }
}
