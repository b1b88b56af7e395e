/*
 * Boots the app through AppRule and prints its top activity, any activity that activity started,
 * the launch URL and every plugin entry, marking the ones already loaded. When a service property
 * is given, it then runs that one plugin action with the parsed arguments. It builds and sets up
 * the activity the action started, waits for a result and prints each result the plugin sent.
 */
package com.zalrevio;

import android.app.Activity;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in Robolectric and, given -Dservice, -Daction and -Dargs (a JSON array), runs
 * that plugin action, opens the app's screen it starts and prints what it sends back (README,
 * "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        AppRule app = AppRule.start();
        Activity top = app.activity;
        // Robolectric removes an intent from the started-activity queue when it is read, so the
        // later read at the action step sees only what the action itself started.
        android.content.Intent next = Shadows.shadowOf(app.activity).getNextStartedActivity();
        System.out.println("screen: " + top.getClass().getName()
                + (next == null ? "" : " (over it: " + next.getComponent().getClassName() + ")"));
        System.out.println("launch url: " + app.launchUrl());
        for (PluginEntry entry : app.pluginEntries()) {
            System.out.println("plugin: " + entry.service + " = " + entry.pluginClass
                    + (app.loadedPlugins().get(entry.service) != null ? " (loaded)" : ""));
        }
        String service = System.getProperty("service");
        // With no service property the run ends after the listing and passes, so plain starts need
        // no other properties.
        if (service == null || service.isEmpty()) {
            return;
        }
        // A missing -Daction reaches exec as null, and a missing -Dargs becomes an empty JSON
        // array.
        AppRule.Calls calls = app.exec(service, System.getProperty("action"),
                parse(System.getProperty("args", "[]")));
        next = Shadows.shadowOf(app.activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // asSubclass throws a ClassCastException when the started component is not an
            // Activity, which fails the run rather than building the wrong type.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("opened: " + Robolectric.buildActivity(screen, next).setup().get().getClass().getName());
        }
        // Integer.getInteger falls back to 5 both when the wait property is absent and when it is
        // not a whole number.
        AppRule.await(calls, 1, Integer.getInteger("wait", 5));
        System.out.println("returned: " + calls.returned);
        for (PluginResult result : calls.results) {
            // StatusMessages is indexed by the status ordinal that getStatus returns.
            System.out.println("result: " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
        }
    }

    /**
     * A malformed -Dargs fails with the offending text in the message instead of a bare
     * JSONException.
     */
    private static org.json.JSONArray parse(String json) {
        try {
            return new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("args must be a JSON array: " + json, e);
        }
    }

}
