/*
 * Tests PushPlugin and the push setup around it: bind info, starting push on a later launch,
 * events sent to addEventListener, and badge numbers. It also covers the notification permission,
 * the notification settings page and the sound channels VoiceHelper creates. Before each test,
 * setUp calls PushTest.mainProcess and PushTest.reset, and close shuts the app after it. Events
 * arrive as keep-callback multipart results, and event flattens each one to "code payload" so that
 * a test compares a single string. Device makers and push keys are set with PushTest.device before
 * AppRule.start in the tests that need them.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import com.zalrevio.AppRule;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.push.VoiceHelper;
import com.zalrevio.push.PushTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    /**
     * Calls reports a status as an int, so the Status ordinals are kept for comparison.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Before
    public void setUp() throws Exception {
        PushTest.mainProcess();
        PushTest.reset();
    }

    /**
     * An event as "code payload", the payload as the page gets it.
     */
    private static String event(PluginResult result) {
        // Every event keeps its callback open, so further events can follow on the same listener.
        assertTrue(result.getKeepCallback());
        // The payload prefers the string form of the second part and falls back to its message.
        // Example: code 2 with the JSON {"id":7} gives "2 {\"id\":7}".
        return result.getMultipartMessage(0).getMessage() + " " + (result.getMultipartMessage(1).getStrMessage() != null
                ? result.getMultipartMessage(1).getStrMessage() : result.getMultipartMessage(1).getMessage());
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void getBindInfoAnswersTheTokensOrTheConfigurationError() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("PushPlugin", "getBindInfo");
        // Without push configuration, getBindInfo answers ERROR synchronously, with the
        // configuration message under "unknown".
        assertEquals(ERROR, calls.status());
        assertEquals("{\"unknown\":\"请检查推送配置信息\"}", calls.json().getString("msg"));

        // A fresh install on a Huawei phone, with JPush.
        PushTest.reset();
        // Resetting PushTest and clearing the push_config preferences make this start behave like
        // a first install.
        PrefsHelper.getSharePrefs("push_config").edit().clear().commit();
        PushTest.device("HUAWEI", "com.huawei.hms.client.appid", "appid=10", "jpush_appkey", "j", "JPUSH_APPKEY", "j");
        app = AppRule.start();
        calls = app.exec("PushPlugin", "getBindInfo");
        AppRule.await(calls, 1, 5);
        JSONObject info = calls.json();
        // The answer carries the package name, the lowercased maker, and one token per configured
        // channel; two channels are configured here, and the jiguang token is non-empty.
        assertEquals("com.zalrevio.ydgcxt", info.getString("applicationId"));
        assertEquals("huawei", info.getString("manufacturer"));
        assertEquals(2, info.getJSONObject("pushChannel").length());
        assertTrue(info.getJSONObject("pushChannel").getString("jiguang").length() > 0);
    }

    @Test
    public void aSecondLaunchStartsPushThroughAppInit() throws Exception {
        PushTest.device("Xiaomi", "xiaomi_app_id", "appid=1", "xiaomi_app_key", "appkey=2");
        AppRule.start();
        // The first start records allow_init in push_config.
        assertTrue(PrefsHelper.getSharePrefs("push_config").getBoolean("allow_init", false));
        // The process ends; the plugin alone starts no push on the next launch.
        PushTest.reset();
        // After a reset, starting the app and calling the plugin alone leaves getBindInfo
        // answering ERROR.
        assertEquals(ERROR, AppRule.start().exec("PushPlugin", "getBindInfo").status());
        PushTest.reset();
        // Running the application's onCreate again makes the next getBindInfo succeed, reporting
        // the maker from the earlier configuration.
        RuntimeEnvironment.getApplication().onCreate();
        AppRule.Calls calls = AppRule.start().exec("PushPlugin", "getBindInfo");
        AppRule.await(calls, 1, 5);
        assertEquals("xiaomi", calls.json().getString("manufacturer"));
    }

    @Test
    public void addEventListenerGetsThePushIntentAndPassThroughMessagesWithTheirSound() {
        // Every data source gets media info, so the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The payload is the JSON between "${" and "}$" in the data parameter.
        Intent push = view("mic_scheme://com.zalrevio.ydgcxt/push?data=${\"id\":7}$");
        assertEquals(DaemonActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(push, 0).activityInfo.name);
        AppRule app = AppRule.open(push);
        AppRule.Calls events = app.exec("PushPlugin", "addEventListener");
        // The launch intent is delivered once a listener is added. The activity's intent is then
        // null, so that push is not sent a second time.
        assertEquals("2 {\"id\":7}", event(events.last()));
        assertNull(app.activity.getIntent());
        // A new intent reaches a listener that is already registered right away, and query values
        // become strings.
        app.controller.newIntent(view("mic_scheme://com.zalrevio.ydgcxt/push?id=8"));
        assertEquals("2 {\"id\":\"8\"}", event(events.last()));

        // A pass-through message is event code 3. Its fileName names the sound VoiceHelper plays.
        PushTest.broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "message", "{\"fileName\":\"push_notice\"}");
        assertEquals("3 {\"fileName\":\"push_notice\"}", event(events.last()));
        // Reads VoiceHelper's static player field to check that the sound is playing.
        MediaPlayer player = AppRule.field(VoiceHelper.class, null, "mPlayer");
        assertTrue(player.isPlaying());
        // A sound the app has no raw resource for plays nothing; the message still reaches the page.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        PushTest.broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "message", "{\"fileName\":\"no_sound\"}");
        assertEquals("3 {\"fileName\":\"no_sound\"}", event(events.last()));
        // A message that is not JSON is passed on as plain text.
        PushTest.broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "message", "plain text");
        assertEquals("3 plain text", event(events.last()));
        // Five results: two code 2 events and three code 3 events, so addEventListener added none
        // of its own.
        assertEquals(5, events.results.size());
    }

    @Test
    public void pushIntentPayloadIsTheJsonBetweenDollarsElseTheQuery() {
        AppRule app = AppRule.start();
        // This intent arrives before any listener exists; the counts below are taken per case, so
        // it does not affect them.
        app.controller.newIntent(view("mic_scheme://com.zalrevio.ydgcxt/push?id=1"));
        AppRule.Calls events = app.exec("PushPlugin", "addEventListener");
        // In order: JSON between dollars; a query whose empty t is dropped; dollars around text
        // that is not JSON, which falls back to the query; no query, which gives {}; and two
        // intents with the wrong path or scheme, which send no event.
        String[][] cases = {
                {"mic_scheme://com.zalrevio.ydgcxt/push?data=${\"id\":7,\"t\":\"a\"}$", "2 {\"id\":7,\"t\":\"a\"}"},
                {"mic_scheme://com.zalrevio.ydgcxt/push?id=7&t=", "2 {\"id\":\"7\"}"},
                {"mic_scheme://com.zalrevio.ydgcxt/push?a=$not json$&b=2", "2 {\"a\":\"$not json$\",\"b\":\"2\"}"},
                {"mic_scheme://com.zalrevio.ydgcxt/push", "2 {}"},
                {"mic_scheme://com.zalrevio.ydgcxt/notify?id=7", null},
                {"other://com.zalrevio.ydgcxt/push?id=7", null}};
        List<String> got = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (String[] c : cases) {
            int before = events.results.size();
            app.controller.newIntent(view(c[0]));
            // null means this intent added no result.
            got.add(events.results.size() == before ? null : event(events.last()));
            expected.add(c[1]);
        }
        assertEquals(expected, got);
    }

    @Test
    public void badgeNumbersGoToTheVivoLauncherAndClearingCancelsNotifications() {
        // With the vivo maker, badge numbers go to the launcher as broadcasts.
        PushTest.device("vivo", "com.vivo.push.app_id", "1", "com.vivo.push.api_key", "2");
        AppRule app = AppRule.start();
        NotificationManager nm = app.activity.getSystemService(NotificationManager.class);
        // Posts a notification so the test can see clearPushBadgeNumber cancel it.
        nm.notify(1, new Notification.Builder(app.activity, "default_notification")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        AppRule.Calls set = app.exec("PushPlugin", "setPushBadgeNumber", 5);
        AppRule.Calls clear = app.exec("PushPlugin", "clearPushBadgeNumber");
        List<Intent> badges = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(intent.getAction())) {
                badges.add(intent);
            }
        }
        // setPushBadgeNumber sends 5 with the package and LauncherActivity, and clearing sends 0.
        // Neither call answers the page.
        assertEquals(2, badges.size());
        assertEquals(5, badges.get(0).getIntExtra("notificationNum", -1));
        assertEquals("com.zalrevio.ydgcxt", badges.get(0).getStringExtra("packageName"));
        assertEquals(LauncherActivity.class.getName(), badges.get(0).getStringExtra("className"));
        assertEquals(0, badges.get(1).getIntExtra("notificationNum", -1));
        assertEquals(0, shadowOf(nm).size());
        assertTrue(set.results.isEmpty() && clear.results.isEmpty());
    }

    @Test
    public void requestNotificationPermissionAnswersTheChoice() throws Exception {
        AppRule app = AppRule.start();
        AppRule.Calls calls = app.exec("PushPlugin", "requestNotificationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, request.requestedPermissions);
        // The denial is fed back through the activity's permission callback. That answers ERROR,
        // naming the denied permission.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ERROR, calls.status());
        assertEquals("权限被拒绝: [android.permission.POST_NOTIFICATIONS]", calls.json().getString("msg"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Once the permission is granted, the request answers OK synchronously.
        assertEquals(OK, app.exec("PushPlugin", "requestNotificationPermission").status());
    }

    @Test
    public void notificationStateAndItsSettingsPage() {
        AppRule app = AppRule.start();
        // Notification state is answered as the text "true" or "false".
        assertEquals("true", app.exec("PushPlugin", "isNotificationEnabled").message());
        shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("false", app.exec("PushPlugin", "isNotificationEnabled").message());
        assertTrue(app.exec("PushPlugin", "openNotificationSetting").results.isEmpty());
        Intent settings;
        // Skips other started activities until the app notification settings page, which the
        // plugin starts without answering the page.
        do {
            settings = shadowOf(app.activity).getNextStartedActivity();
        } while (!Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(settings.getAction()));
        assertEquals("com.zalrevio.ydgcxt", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The flags must equal FLAG_ACTIVITY_NEW_TASK alone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void soundChannelsComeFromTheVoiceConfigOnHuaweiAndOppo() throws Exception {
        // With the HUAWEI maker, starting the app creates default_notification and the push_notice
        // sound channel.
        PushTest.device("HUAWEI");
        AppRule app = AppRule.start();
        NotificationManager nm = app.activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("default_notification"));
        assertEquals(Uri.parse("android.resource://com.zalrevio.ydgcxt/raw/push_notice"),
                nm.getNotificationChannel("push_notice").getSound());
        // A config under files/www/voice comes first; an entry without a channel id is skipped.
        File config = new File(app.activity.getFilesDir(), "www/voice/config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("[{\"channelName\":\"n\",\"channelId\":\"c2\",\"fileName\":\"f2\"},"
                + "{\"channelName\":\"n\",\"fileName\":\"f3\"}]").getBytes());
        VoiceHelper.initChannel(app.activity);
        assertEquals(Uri.parse("android.resource://com.zalrevio.ydgcxt/raw/f2"), nm.getNotificationChannel("c2").getSound());
        assertEquals(3, nm.getNotificationChannels().size());
        // Under the Xiaomi maker, initChannel does not create c2 again.
        PushTest.device("Xiaomi");
        nm.deleteNotificationChannel("c2");
        VoiceHelper.initChannel(app.activity);
        assertNull(nm.getNotificationChannel("c2"));
    }
}
