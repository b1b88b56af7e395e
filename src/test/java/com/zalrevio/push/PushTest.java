/*
 * Robolectric tests of Push, which picks push clients by device brand and manifest meta-data,
 * gathers their tokens, and relays vendor callbacks to a PushCallback. Static helpers fake the
 * main process, clear Push's singleton, set the device and send broadcasts. setUp routes RxJava's
 * io and computation schedulers to a TestScheduler, so polling time advances only when a test
 * advances it, and tearDown restores RxJava's defaults. Tests read Push's private fields through
 * AppRule.field.
 */
package com.zalrevio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zalrevio.AppRule;
import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallback;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.huawei.MessageService;
import com.zalrevio.push.huawei.HuaweiPushClient;
import com.zalrevio.push.jiguang.JGPushClient;
import com.zalrevio.push.meizu.MeizuPushClient;
import com.zalrevio.push.oppo.OppoPushClient;
import com.zalrevio.push.vivo.VivoPushClient;
import com.zalrevio.push.xiaomi.XiaomiPushClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started once and shared by every test: a long-lived process whose command line names the app
     * package.
     */
    private static Process mainProcess;

    /**
     * Push starts only in the main process, read from /proc/<pid>/cmdline: the pid Robolectric
     * reports becomes that of a helper process named as the package.
     */
    public static void mainProcess() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (mainProcess == null) {
            // exec -a sets the program name seen in cmdline to the package name; cat waits on its
            // stdin, so the process stays alive.
            mainProcess = new ProcessBuilder("bash", "-c", "exec -a " + pkg + " cat").start();
            // Until bash has exec'd, cmdline still names bash, so the loop waits for the package
            // name to appear.
            while (!new String(Files.readAllBytes(Paths.get("/proc/" + mainProcess.pid() + "/cmdline"))).startsWith(pkg)) {
                Thread.sleep(10);
            }
        }
        ShadowProcess.setPid((int) mainProcess.pid());
    }

    /**
     * A new process: Push's singleton starts empty.
     */
    public static void reset() {
        for (String name : new String[]{"pushClients", "pushTokenMap", "pushErrorMap", "onTokenListeners", "onPassThroughListeners"}) {
            // Only Map and Collection values are expected; any other field type would fail the
            // cast below.
            Object value = AppRule.field(Push.class, Push.getInstance(), name);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
    }

    /**
     * The device's maker, and manifest meta-data as key, value pairs.
     */
    public static void device(String maker, String... metaData) {
        // Manufacturer and brand are set to the same value.
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setBrand(maker);
        Context context = RuntimeEnvironment.getApplication();
        // Meta-data is added to the installed package info and stays there, so keys from an
        // earlier call remain available to later calls in the same test; an odd count of arguments
        // fails with an index error.
        for (int i = 0; i < metaData.length; i += 2) {
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .applicationInfo.metaData.putString(metaData[i], metaData[i + 1]);
        }
    }

    public static void broadcast(String action, Object... extras) {
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            // The value's runtime type picks the putExtra overload: Long, ArrayList of strings,
            // otherwise String.
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof ArrayList) {
                intent.putStringArrayListExtra((String) extras[i], (ArrayList<String>) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to receivers before the caller checks results.
        AppRule.idle();
    }

    private final TestScheduler scheduler = new TestScheduler();
    private final List<String> answers = new ArrayList<>();
    /**
     * Records every answer as text, so tests check order and content of successes and errors
     * together.
     */
    private final OnTokenListener listener = new OnTokenListener() {
        @Override
        public void onTokenSuccess(Map<PushChannel, String> tokenInfo) {
            answers.add("ok " + tokenInfo);
        }

        @Override
        public void onTokenError(Map<PushChannel, String> errorInfo) {
            answers.add("error " + errorInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        mainProcess();
        reset();
        RxJavaPlugins.setIoSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Clears the singleton first so that init chooses clients from scratch, then returns their
     * classes in list order.
     */
    private List<Class<?>> init() {
        reset();
        Push.getInstance().init(RuntimeEnvironment.getApplication());
        List<Class<?>> classes = new ArrayList<>();
        for (BasePushClient client : AppRule.<List<BasePushClient>>field(Push.class, Push.getInstance(), "pushClients")) {
            classes.add(client.getClass());
        }
        return classes;
    }

    @Test
    public void oneVendorByBrandAndKeysPlusJPush() {
        // Keys alone select nothing: with an unknown brand no client is made.
        device("robolectric", "xiaomi_app_id", "appid=1", "xiaomi_app_key", "appkey=2", "oppo_app_key", "k");
        assertEquals(Arrays.asList(), init());
        device("Xiaomi");
        // The Xiaomi keys set by the first call still apply here.
        assertEquals(Arrays.asList(XiaomiPushClient.class), init());
        device("HUAWEI");
        assertEquals(Arrays.asList(HuaweiPushClient.class), init());
        // An HONOR device gets the Huawei client, and a jpush_appkey adds JPush after the vendor
        // client.
        device("HONOR", "jpush_appkey", "j");
        assertEquals(Arrays.asList(HuaweiPushClient.class, JGPushClient.class), init());
        device("OPPO");
        // OPPO with only the app key, and no secret, gets no vendor client; JPush remains because
        // of the earlier key.
        assertEquals(Arrays.asList(JGPushClient.class), init());
        device("OPPO", "oppo_app_secret", "s");
        assertEquals(Arrays.asList(OppoPushClient.class, JGPushClient.class), init());
        device("vivo", "com.vivo.push.app_id", "1", "com.vivo.push.api_key", "2");
        assertEquals(Arrays.asList(VivoPushClient.class, JGPushClient.class), init());
        device("Meizu", "meizu_app_id", "1", "meizu_app_key", "2");
        assertEquals(Arrays.asList(MeizuPushClient.class, JGPushClient.class), init());
        // A second init keeps the clients it has.
        device("Xiaomi");
        Push.getInstance().init(RuntimeEnvironment.getApplication());
        // Without a reset, init leaves the two Meizu-era clients in place and adds no Xiaomi
        // client.
        assertEquals(2, AppRule.<List<?>>field(Push.class, Push.getInstance(), "pushClients").size());
    }

    @Test
    public void bindInfoPollsFifteenTimesThenAnswersWhatCame() throws Exception {
        device("Xiaomi", "xiaomi_app_id", "appid=1", "xiaomi_app_key", "appkey=2", "jpush_appkey", "j", "JPUSH_APPKEY", "j");
        init();
        // JPush's id is known at once; MiPush's answer is still on its way.
        Push.getInstance().getBindInfo(listener);
        // No answer after 13 seconds of polling; the answer comes at 14.
        scheduler.advanceTimeBy(13, TimeUnit.SECONDS);
        assertEquals(0, answers.size());
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("ok {jiguang="));
        // At that point only JPush has a token, so it is the reported manufacturer.
        assertEquals(PushChannel.jiguang, Push.getInstance().getPushManufacturer());
        AppRule.idle();
        Push.getInstance().getBindInfo(listener);
        // After idling, Xiaomi's token has arrived, and the next request answers at once with both
        // tokens, with Xiaomi now reported as the manufacturer.
        assertTrue(answers.get(1), answers.get(1).contains("xiaomi=") && answers.get(1).contains("jiguang="));
        assertEquals(PushChannel.xiaomi, Push.getInstance().getPushManufacturer());

        // A token during the wait answers at the next poll, once.
        device("Xiaomi", "jpush_appkey", "");
        init();
        Push.getInstance().getBindInfo(listener);
        // triggerActions runs the poll due at time zero, idle delivers Xiaomi's token, and the
        // poll one second later answers.
        scheduler.triggerActions();
        AppRule.idle();
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        scheduler.advanceTimeBy(20, TimeUnit.SECONDS);
        // The further 20 seconds add no answer: the wait ends with its first answer.
        assertEquals(3, answers.size());
        assertTrue(answers.get(2), answers.get(2).startsWith("ok {xiaomi="));

        // Nothing came: an unknown error.
        init();
        // The main looper is not idled here, so no token reaches Push and the 14-second wait ends
        // in the unknown error.
        Push.getInstance().getBindInfo(listener);
        scheduler.advanceTimeBy(14, TimeUnit.SECONDS);
        assertEquals("error {unknown=未知异常}", answers.get(3));

        // Every client failed: the errors at once.
        device("HUAWEI");
        init();
        // The Huawei error is recorded outside the test scheduler, so the loop waits in real time
        // until pushErrorMap is filled.
        while (AppRule.<Map<?, ?>>field(Push.class, Push.getInstance(), "pushErrorMap").isEmpty()) {
            Thread.sleep(10);
        }
        Push.getInstance().getBindInfo(listener);
        assertTrue(answers.get(4), answers.get(4).startsWith("error {huawei=com.huawei.hms.common.ApiException: appId is empty"));

        // No client: the configuration error.
        device("robolectric");
        init();
        Push.getInstance().getBindInfo(listener);
        // With no client the configuration error is answered at once, and the total of six shows
        // no late extra answer.
        assertEquals("error {unknown=请检查推送配置信息}", answers.get(5));
        assertEquals(6, answers.size());
    }

    @Test
    public void vendorReceiversRelayTokensErrorsAndMessages() {
        List<String> relayed = new ArrayList<>();
        PushCallbackHandler.setPushCallback(new PushCallback() {
            @Override
            public void onTokenSuccess(PushChannel pushChannel, String token) {
                relayed.add(pushChannel + " " + token);
            }

            @Override
            public void onTokenError(PushChannel pushChannel, String message) {
                // Only the first line of an error message is kept, which trims multi-line
                // exception texts.
                relayed.add(pushChannel + " error " + message.split("\n")[0]);
            }

            @Override
            public void onPassThrough(String message) {
                relayed.add("message " + message);
            }
        });
        // A register command with arguments yields a token; the same command without arguments
        // becomes an error carrying the command's text.
        broadcast("com.xiaomi.mipush.RECEIVE_MESSAGE", "command", "register", "resultCode", 0L,
                "commandArguments", new ArrayList<>(Arrays.asList("x1")));
        broadcast("com.xiaomi.mipush.RECEIVE_MESSAGE", "command", "register", "resultCode", 0L);
        // A set-alias result relays nothing: it has no entry in the expected list.
        broadcast("com.xiaomi.mipush.RECEIVE_MESSAGE", "command", "set-alias", "resultCode", 0L);
        broadcast("com.meizu.flyme.push.intent.REGISTER.FEEDBACK", "code", "200", "pushId", "m1");
        broadcast("com.meizu.flyme.push.intent.REGISTER.FEEDBACK", "code", "400", "message", "bad");
        broadcast("com.vivo.pushclient.action.RECEIVE", "regId", "v1");
        broadcast("com.vivo.pushclient.action.RECEIVE", "regId", "");
        broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "registrationId", "j1");
        broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "registrationId", "");
        broadcast("cn.jpush.android.intent.RECEIVE_MESSAGE", "message", "hello");
        for (String[] extras : new String[][]{{"new_token", "device_token", "h1"}, {"new_token", "device_token", ""},
                {"error", "error", "no service"}}) {
            Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT")
                    .putExtra("message_type", extras[0]).putExtra(extras[1], extras[2]);
            // Huawei events arrive through MessageService; message_type picks a new token or an
            // error.
            Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        }
        // The order follows the calls, since each broadcast idles before the next; empty tokens
        // from vivo, JPush and Huawei become errors.
        assertEquals(Arrays.asList("xiaomi x1", "xiaomi error command={register}, resultCode={0}, reason={null}, commandArguments={null}",
                "meizu m1", "meizu error RegisterStatus{code='400', message='bad', pushId='null'}",
                "vivo v1", "vivo error 获取失败: token为空", "jiguang j1", "jiguang error 获取失败: token为空", "message hello",
                "huawei h1", "huawei error 获取失败: token为空", "huawei error com.huawei.hms.common.ApiException: no service"), relayed);
    }
}
