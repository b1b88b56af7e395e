/*
 * Checks the MQRcode scan plugin and how its result is handled. Each test calls scan with a
 * scanMode, and open() starts ScanActivity with the intent the plugin launched, keeping that
 * intent so the result can be routed back. The first test builds a camera frame that holds a QR
 * code and feeds it through the shadow camera. The second calls handleDecode directly to cover
 * opening a URL and showing text for copying. The third checks how QRCodeResultHandler sorts
 * strings into URL, login and text.
 */
package com.zalrevio.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrevio.AppRule;
import com.zalrevio.ydgcxt.R;
import com.zalrevio.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MQRcodeTest {

    /**
     * JUnit makes a new instance for each test, so every test starts its own AppRule.
     */
    private final AppRule app = AppRule.start();

    private Intent started;

    private ScanActivity open(AppRule.Calls calls) {
        // The beep: Robolectric's player plays a source it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Kept so that the scan's result can be passed back to the plugin's activity later.
        started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        return AppRule.track(Robolectric.buildActivity(ScanActivity.class, started).setup()).get();
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void scanMode1AnswersTheTextOfAFrameTheCameraSends() throws Exception {
        AppRule.Calls calls = app.exec("MQRcode", "scan", new JSONObject().put("scanMode", 1));
        ScanActivity scan = open(calls);
        // surfaceCreated is called by hand in place of a real preview surface, and the loop waits
        // up to 250 rounds for the activity's handler to exist.
        scan.surfaceCreated(null);
        for (int i = 0; i < 250 && scan.getHandler() == null; i++) {
            AppRule.await(calls, 1, 0);
            Thread.sleep(20);
        }
        // Reads the private camera field so the frame can match the preview size.
        Camera camera = AppRule.field(CameraManager.class, CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame as the camera hands it over: NV21, the luminance plane first.
        BitMatrix qr = new QRCodeWriter().encode("hello 15", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 needs width times height bytes of luminance plus half that again for chroma, e.g.
        // 640x480 gives 460800 bytes; only the luminance is filled, with 0 for dark modules and
        // 255 for light ones.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // The shadow camera passes the frame to the preview callback, and a successful decode
        // makes the activity finish.
        shadowOf(camera).invokePreviewCallback(frame);
        for (int i = 0; i < 250 && !scan.isFinishing(); i++) {
            AppRule.await(calls, 1, 0);
            Thread.sleep(20);
        }
        assertTrue(scan.isFinishing());
        // Hands the scan's result back so the plugin can answer the call.
        shadowOf(app.activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        AppRule.await(calls, 1, 5);
        assertEquals("hello 15", calls.json().getString("data"));

        // Mode 2 is answered with code -1 without any activity being launched.
        assertEquals(-1, app.exec("MQRcode", "scan", new JSONObject().put("scanMode", 2)).json().getInt("code"));
    }

    @Test
    public void scanMode0OpensUrlsAndShowsTextForCopying() throws Exception {
        ScanActivity scan = open(app.exec("MQRcode", "scan", new JSONObject().put("scanMode", 0)));
        // In mode 0 a URL starts a VIEW intent for that URL and the scan finishes.
        scan.handleDecode(new Result("https://example.org/a?b=1", null, null, BarcodeFormat.QR_CODE), null);
        Intent view = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a?b=1", view.getDataString());
        assertTrue(scan.isFinishing());

        // Without a scanMode, text is shown in QRSacnnerResultActivity and the scan still reports
        // RESULT_OK.
        scan = open(app.exec("MQRcode", "scan", new JSONObject()));
        scan.handleDecode(new Result(" some text ", null, null, BarcodeFormat.QR_CODE), null);
        Intent shown = shadowOf(scan).getNextStartedActivity();
        assertEquals(QRSacnnerResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        QRSacnnerResultActivity result = Robolectric.buildActivity(QRSacnnerResultActivity.class, shown).setup().get();
        result.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the text on the clipboard with the surrounding spaces removed.
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void resultHandlerTellsUrlsLoginsAndText() {
        final List<String> seen = new ArrayList<>();
        QRCodeResultHandler handler = new QRCodeResultHandler(RuntimeEnvironment.getApplication(), new QRCodeResultHandler.QRHandlerCallback() {
            public void handleText(Context context, String text) { seen.add("text " + text); }
            public void handleUrl(Context context, String url) { seen.add("url " + url); }
            public void handleLogin(Context context, String url) { seen.add("login " + url); }
        });
        // An http URL is a url and a URL with title, app_id, client_id and redirect_url is a
        // login; without the last two it is a plain url, ftp is text, and a host with a space
        // still counts as a url.
        handler.handleResult("http://a.b/c");
        handler.handleResult("https://a.b/login?title=t&app_id=1&client_id=2&redirect_url=x");
        handler.handleResult("https://a.b/login?title=t&app_id=1");
        handler.handleResult("ftp://a.b/c");
        handler.handleResult("http://bad host/");
        assertEquals("[url http://a.b/c, login https://a.b/login?title=t&app_id=1&client_id=2&redirect_url=x, "
                + "url https://a.b/login?title=t&app_id=1, text ftp://a.b/c, url http://bad host/]", seen.toString());
    }
}
