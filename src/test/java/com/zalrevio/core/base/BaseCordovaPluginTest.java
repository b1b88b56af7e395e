/*
 * Tests BaseCordovaPlugin through Probe, a subclass registered on the running app's plugin
 * manager. It covers the permission flow, including grant, denial, a cancelled system dialog and a
 * permanent denial. It also covers the state saved and restored around activity recreation, and
 * the result shapes CallbackWrapper sends. GsonInit's null and list handling and FileManager's
 * path and URI helpers are checked alongside.
 */
package com.zalrevio.core.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.zalrevio.AppRule;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseCordovaPluginTest {

    /**
     * Asks for the camera on "camera"; keeps "count" across the activity's recreation.
     */
    public static class Probe extends BaseCordovaPlugin {
        /**
         * The only value carried through the saved bundle.
         */
        int count;
        /**
         * Records each granted callback, so the tests can tell whether the action body ran.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
            if (!"camera".equals(action)) {
                // The other-action test shows that exec reports false for actions the base does
                // not handle.
                return super.onExecute(action, args, callback);
            }
            requestPermission(callback, new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    events.add("granted");
                    callback.success();
                }
            }, "android.permission.CAMERA");
            // Returns true before the permission is answered, because the result is sent later
            // through the callback.
            return true;
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // The key must match the one read in onRestoreInstanceState, or the restored count
            // reads 0.
            outState.putInt("count", count);
        }

        @Override
        protected void onRestoreInstanceState(Bundle state) {
            count = state.getInt("count");
        }
    }

    /**
     * Registered under "Probe" after start, so exec calls with that service name reach this
     * instance.
     */
    private static Probe install(AppRule app) {
        Probe probe = new Probe();
        app.webView().getPluginManager().addService(new PluginEntry("Probe", probe));
        return probe;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void permissionGrantedRunsAndDeniedAnswersTheWrapper() {
        AppRule app = AppRule.start();
        Probe probe = install(app);
        AppRule.Calls calls = app.exec("Probe", "camera");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // A denial answers the wrapper with ERROR, names the permission and skips granted().
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        assertTrue(calls.message().contains("android.permission.CAMERA"));
        assertTrue(probe.events.isEmpty());

        // With the permission already granted, the call answers OK at once and runs the granted
        // body.
        shadowOf(app.activity).grantPermissions("android.permission.CAMERA");
        calls = app.exec("Probe", "camera");
        assertEquals(PluginResult.Status.OK.ordinal(), calls.status());
        assertEquals("[granted]", probe.events.toString());
        assertFalse(app.exec("Probe", "other").returned);
    }

    @Test
    public void interruptedDialogGrantsNothingAndAPermanentDenialAnswersDenied() throws Exception {
        AppRule app = AppRule.start();
        Probe probe = install(app);
        AppRule.Calls calls = app.exec("Probe", "camera");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The system cancels the dialog: empty arrays come back.
        app.activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(probe.events.isEmpty());
        // The cancel code sits in the JSON error's "code" field.
        assertEquals(CallbackWrapper.CODE_CANCEL, calls.json().getInt("code"));

        // Asked again with no rationale, the camera counts as permanently denied.
        List<int[]> results = new ArrayList<>();
        // A second request through Cordova, this time with a plain plugin, is answered at once
        // with DENIED, since the result is read right after the call.
        probe.cordova.requestPermissions(new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                results.add(grantResults);
            }
        }, 1, new String[]{"android.permission.CAMERA"});
        assertArrayEquals(new int[]{PackageManager.PERMISSION_DENIED}, results.get(0));
    }

    @Test
    public void stateIsSavedAndRestored() {
        AppRule app = AppRule.start();
        Probe probe = install(app);
        probe.count = 7;
        // The saved bundle is handed to a fresh Probe, as Cordova does when restoring a plugin for
        // an activity result.
        Bundle state = probe.onSaveInstanceState();
        Probe restored = new Probe();
        restored.onRestoreStateForActivityResult(state, new AppRule.Calls(app.webView()) { });
        assertEquals(7, restored.count);
    }

    @Test
    public void callbackWrapperShapes() throws Exception {
        AppRule app = AppRule.start();
        // An anonymous Calls that collects whatever the wrapper sends.
        AppRule.Calls calls = new AppRule.Calls(app.webView()) { };
        CallbackWrapper wrapper = new CallbackWrapper(calls);

        // With no argument, success sends a string-type OK result that does not keep the callback.
        wrapper.success();
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, calls.last().getMessageType());
        assertFalse(calls.last().getKeepCallback());
        // keep returns the wrapper, so the flag chains into the next send.
        wrapper.keep(true).success(5);
        assertEquals("5", calls.message());
        assertTrue(calls.last().getKeepCallback());
        wrapper.success(new JSONObject().put("a", 1));
        assertEquals(1, calls.json().getInt("a"));
        // Several values become a multipart result with one JSON-encoded part each, which is why
        // "open" reads back with quotes.
        wrapper.success(1, "open", true);
        PluginResult multi = calls.last();
        assertEquals(PluginResult.MESSAGE_TYPE_MULTIPART, multi.getMessageType());
        assertEquals(3, multi.getMultipartMessagesSize());
        assertEquals("\"open\"", multi.getMultipartMessage(1).getMessage());

        // Errors carry a JSON object with "code" and "msg"; paramsError and cancel fill in their
        // own codes, and defError takes the exception's message.
        wrapper.keep(false).error(2102, "failed");
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.status());
        assertEquals(2102, calls.json().getInt("code"));
        wrapper.paramsError("p");
        assertEquals(CallbackWrapper.CODE_PARAMS_ERROR, calls.json().getInt("code"));
        wrapper.cancel("c");
        assertEquals(CallbackWrapper.CODE_CANCEL, calls.json().getInt("code"));
        wrapper.defError(new IllegalStateException("boom"));
        assertEquals("boom", calls.json().getString("msg"));
    }

    /**
     * Gson fills these fields by name from the JSON keys.
     */
    static class Item {
        String name;
        int size;
    }

    @Test
    public void gsonInitAndFileManagerPaths() throws Exception {
        // A null object maps to null, but a null array maps to an empty ArrayList.
        assertNull(GsonInit.fromJson((JSONObject) null, Item.class));
        assertTrue(GsonInit.toList(null, Item.class) instanceof ArrayList);
        List<Item> items = GsonInit.toList(new JSONArray("[{\"name\":\"a\",\"size\":2}]"), Item.class);
        assertEquals(2, items.get(0).size);
        assertEquals("a", GsonInit.toJSONObject(items.get(0)).getString("name"));

        // The file scheme is stripped and percent-escapes decoded, so %20 becomes a space; a plain
        // path is returned unchanged.
        assertEquals("/data/a b.txt", FileManager.getAbsolutePath("file:///data/a%20b.txt"));
        assertEquals("/plain/path", FileManager.getAbsolutePath("/plain/path"));
        AppRule app = AppRule.start();
        File file = new File(app.activity.getFilesDir(), "x/y.txt");
        Uri uri = FileManager.getUriForFile(app.activity, file);
        assertEquals("com.zalrevio.ydgcxt.FileProvider", uri.getAuthority());
        assertTrue(FileManager.getWwwDir(app.activity).endsWith("/files/www"));
    }

}
