package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone does (Application, LauncherActivity, the intent it starts,
 * DaemonActivity) and runs plugin actions the way Cordova's bridge does.
 */
public class AppRule {

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    public final ActivityController<DaemonActivity> controller;
    public final DaemonActivity activity;

    private AppRule(ActivityController<DaemonActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        OPENED.add(controller);
    }

    /**
     * Has close() also close a screen the test built itself that registers on EventBus or runs a
     * timer.
     */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller;
    }

    /**
     * Closes, last first, every app and screen the test opened, so that their onDestroy stops their
     * timers and unregisters them and their plugins from EventBus before the next test. Tests that
     * open one call it when they end.
     */
    public static void close() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).close();
        }
        OPENED.clear();
        idle();
    }

    public static AppRule start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        AppRule app = new AppRule(Robolectric.buildActivity(DaemonActivity.class, next).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /**
     * Opens DaemonActivity with the given intent, as the system does for a link to the app.
     */
    public static AppRule open(Intent intent) {
        AppRule app = new AppRule(Robolectric.buildActivity(DaemonActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    public CordovaWebView webView() {
        return field(CordovaActivity.class, activity, "appView");
    }

    @SuppressWarnings("unchecked")
    public List<PluginEntry> pluginEntries() {
        return (List<PluginEntry>) field(CordovaActivity.class, activity, "pluginEntries");
    }

    /**
     * The plugins that are instantiated, by service name.
     */
    public Map<String, CordovaPlugin> loadedPlugins() {
        return field(PluginManager.class, webView().getPluginManager(), "pluginMap");
    }

    public String launchUrl() {
        return field(CordovaActivity.class, activity, "launchUrl");
    }

    /**
     * Runs service.action(args) and idles the main thread; what the plugin sends back goes to
     * the returned recorder.
     */
    public Calls exec(String service, String action, Object... args) {
        Calls calls = new Calls(webView());
        CordovaPlugin plugin = webView().getPluginManager().getPlugin(service);
        try {
            JSONArray array = args.length == 1 && args[0] instanceof JSONArray
                    ? (JSONArray) args[0] : new JSONArray(java.util.Arrays.asList(args));
            calls.returned = plugin.execute(action, array.toString(), calls);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        return calls;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to the given seconds, idling the main thread, until the plugin has sent n results.
     */
    public static void await(Calls calls, int n, int seconds) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (calls.results.size() < n && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /**
     * The first TextView under view, depth first, whose text is the given text; null if none.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Class<?> owner, Object target, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the next permission dialog the activity opened as the user does (allow or refuse,
     * after which the platform offers a rationale), except that from API 33 the platform itself
     * refuses WRITE_EXTERNAL_STORAGE to this app (it targets 34). Returns the permissions asked.
     */
    public static String[] answerPermissions(Activity activity, boolean allow) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction())) {
            asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean granted = allow && !(Build.VERSION.SDK_INT >= 33 && names[i].equals("android.permission.WRITE_EXTERNAL_STORAGE"));
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            } else if (!allow) {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return names;
    }

    /**
     * A CallbackContext that records every result a plugin sends.
     */
    public static class Calls extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        public boolean returned;

        public Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }

        public int status() {
            return last().getStatus();
        }

        public String message() {
            return last().getMessage();
        }

        /**
         * The last message as plain text (a string message is sent JSON-quoted).
         */
        public String text() {
            try {
                return String.valueOf(new org.json.JSONTokener(message()).nextValue());
            } catch (Exception e) {
                throw new AssertionError(message(), e);
            }
        }

        public JSONObject json() {
            try {
                return new JSONObject(message());
            } catch (Exception e) {
                throw new AssertionError(message(), e);
            }
        }
    }

}
