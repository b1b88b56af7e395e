/*
 * Drives the watermark camera screen end to end under Robolectric: each test calls
 * ImagePickerPlugin through AppRule, builds the activity from the intent the plugin started, and
 * runs the main looper so the screen's delayed work settles before anything is asserted. Plugin
 * answers come back as multipart PluginResults whose first part is a numeric code, and the helpers
 * turn them into lists so that a run of events can be compared as one string. Pictures and videos
 * enter through CameraView's callback dispatcher, called reflectively with stub results, and
 * orientation changes through the container's listener field. The open helper sets the shared
 * screen and controller fields, so it must run before any view lookup.
 */
package com.zalrevio.watermarkcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.zalrevio.AppRule;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;
import com.zalrevio.watermarkcamera.view.CameraContainer;
import com.zalrevio.watermarkcamera.view.CameraIndicator;
import com.zalrevio.watermarkcamera.view.CountTimeView;
import com.zalrevio.watermarkcamera.view.WatermarkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The watermark camera opened through the started app's ImagePickerPlugin; Robolectric's camera
 * stands in for the device's, and pictures and videos are handed to the screen's own camera
 * listener as the camera delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkCameraTest {

    /**
     * Relaxed JSON with unquoted keys and single quotes, which both org.json and Gson accept here;
     * size 0.6 is the share of the container's width the watermark takes, and items hold two
     * groups, the first with two rows.
     */
    private static final String CONFIG = "{size:0.6,opacity:0.5,title:'Site',"
            + "items:[[{title:'ab',content:'one'},{title:'c',content:'two'}],[{title:'abcd',content:'x'}]]}";

    /**
     * Set by AppRule.start() in setUp; its activity hosts the plugin and records the intent the
     * plugin starts.
     */
    private AppRule app;
    /**
     * Not created in setUp, so the video test can check that taking a video creates it.
     */
    private File dir;
    /**
     * Both this and the controller are set by open() and are read by the view helper and the
     * lifecycle tests.
     */
    private WatermarkCameraActivity screen;
    private ActivityController<WatermarkCameraActivity> controller;

    @Before
    public void setUp() {
        // One back-facing camera is registered with the shadow camera so the screen has a device
        // camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        // Camera, audio and media permissions are granted up front so they are already held when
        // the screen checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        app = AppRule.start();
        // Intents started while the app came up are dropped, so the next one read in open() is the
        // camera screen's.
        shadowOf(app.activity).clearNextStartedActivities();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shots");
    }

    @After
    public void tearDown() {
        AppRule.close();
    }

    @Test
    public void openWatermarkCameraAnswersOpenedThenEachEvent() throws Exception {
        // Without cameraParams: refused (-2), and the next open is not taken for a repeat.
        assertEquals(-2, app.exec("ImagePickerPlugin", "openWatermarkCamera").json().getInt("code"));
        // A red JPEG is written to disk so the screen has a real image to load into iv_thumbnail.
        File thumb = image(new File(dir, "thumb.jpg"), 40, 40, Color.RED);
        AppRule.Calls calls = open("{watermarkConfig:" + CONFIG + ",thumbnail:'" + thumb + "',"
                + "watermarkConfigBtnArr:['a','b','c']}");
        // The open call answers first with code 0; every later answer on the same callback is an
        // event.
        assertEquals("[0, onSuccess]", parts(calls.results.get(0)).toString());
        TextView title = (TextView) view(R.id.watermark_view, WatermarkView.class).getChildAt(0);
        assertEquals("Site", title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_more_config).getVisibility());

        screen.findViewById(R.id.btn_watermark_setting).performClick();
        screen.findViewById(R.id.btn_sync).performClick();
        screen.findViewById(R.id.tv_sync_fail).performClick();
        // The second child of the config list stands for button 'b' and is reported as code 7 with
        // its index, 1.
        view(R.id.rv_config, RecyclerView.class).getChildAt(1).performClick();
        ImageView thumbnail = screen.findViewById(R.id.iv_thumbnail);
        // The thumbnail loads asynchronously, so the click waits until a drawable has been set.
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        screen.findViewById(R.id.btn_close).performClick();
        // Runs the posted work, so the close event is sent and the screen starts finishing before
        // the asserts.
        idle(0);
        // events(calls, 1) skips the open answer and checks that each later result keeps the
        // callback.
        assertEquals("[[2, onWatermarkSettingClick], [3, onSyncClick], [4, onSyncFailClick], [7, 1], "
                + "[1, onThumbnailClick], [6, onClose]]", events(calls, 1).toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pictureIsSavedWithTheWatermarkWhereTheContainerHoldsIt() throws Exception {
        AppRule.Calls calls = open("{ratio:1.3333,storeDirectory:'file://" + dir + "',watermarkConfig:" + CONFIG + "}");
        CameraContainer container = view(R.id.camera_container, CameraContainer.class);
        WatermarkView watermark = view(R.id.watermark_view, WatermarkView.class);
        int w = container.getWidth(), h = container.getHeight();
        // The watermark takes 0.6 of the container width, truncated to an int.
        assertEquals((int) (w * 0.6f), watermark.getWidth());
        // Dragged 40 right and 100 up from its place at the bottom left.
        drag(container, watermark, 40, -100);
        screen.findViewById(R.id.btn_take).performClick();
        // The shutter stays disabled until the picture has been saved, and it is enabled again
        // once the answer arrives.
        assertFalse(screen.findViewById(R.id.btn_take).isEnabled());

        // PictureResult.Stub has a hidden constructor, so it is built reflectively.
        PictureResult.Stub picture = stub(PictureResult.Stub.class);
        picture.data = jpeg(600, 800, Color.GREEN);
        deliver("dispatchOnPictureTaken", picture);
        // Waits for two results, the open answer and the picture answer.
        AppRule.await(calls, 2, 60);
        List<Object> taken = parts(calls.last());
        // Code 5 carries the saved path and a flag, true for a picture here and false for the
        // video in the next test.
        assertEquals(5, taken.get(0));
        assertEquals(true, taken.get(2));
        File saved = new File((String) taken.get(1));
        assertEquals(dir, saved.getParentFile());
        assertTrue(screen.findViewById(R.id.btn_take).isEnabled());

        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        // The container is scaled to fit the 600 by 800 picture; for example, a 400 by 533
        // container gives min(1.5, 1.5009) = 1.5 and an output of 600 by 799.
        float scale = Math.min(600f / w, 800f / h);
        assertEquals((int) (w * scale), out.getWidth());
        assertEquals((int) (h * scale), out.getHeight());
        // The watermark's box in output pixels: its left edge 40 from the left, and its bottom 100
        // above the container's bottom, since it started at the bottom left.
        int left = (int) (40 * scale), right = (int) ((40 + watermark.getWidth()) * scale);
        int top = (int) ((h - watermark.getHeight() - 100) * scale);
        int bottom = (int) ((h - 100) * scale);
        // Pixels 4 inside each corner are stamped and pixels 4 outside are not, which pins the box
        // to within a few pixels.
        assertTrue(stamped(out.getPixel(left + 4, top + 4)));
        assertTrue(stamped(out.getPixel(right - 4, bottom - 4)));
        assertFalse(stamped(out.getPixel(left - 4, top + 4)));
        assertFalse(stamped(out.getPixel(right + 4, bottom - 4)));
        assertFalse(stamped(out.getPixel(left + 4, top - 4)));
        assertFalse(stamped(out.getPixel(right - 4, bottom + 4)));
    }

    @Test
    public void videoIsRecordedToTheStoreDirectoryWithItsTimeLimit() throws Exception {
        AppRule.Calls calls = open("{captureMode:'all',storeDirectory:'" + dir + "',"
                + "videoConfig:{recordDuration:1,selectVideo:true},watermarkConfig:" + CONFIG + "}");
        CameraView camera = view(R.id.camera_view, CameraView.class);
        CountTimeView count = view(R.id.count_time_view, CountTimeView.class);
        // The store directory exists only after the shutter is pressed.
        assertFalse(dir.exists());
        screen.findViewById(R.id.btn_take).performClick();
        assertTrue(dir.isDirectory());
        assertEquals(1000, camera.getVideoMaxDuration());
        // While recording, the counter shows, the camera toggle hides and the container is
        // disabled, so drags and turns are dropped.
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_toggle_camera).getVisibility());
        assertFalse(screen.findViewById(R.id.camera_container).isEnabled());
        // Waits for at least one counter tick before the recording ends.
        waitFor(() -> count.getSeconds() >= 1);

        // The limit ends the recording: the camera hands over the file it wrote.
        VideoResult.Stub video = stub(VideoResult.Stub.class);
        video.file = new File(dir, "clip.mp4");
        // The file is created so that the delivered result points at a real file in the store
        // directory.
        assertTrue(video.file.createNewFile());
        deliver("dispatchOnVideoTaken", video);
        AppRule.await(calls, 2, 10);
        // The video answers with code 5, its path, false and the event name.
        assertEquals("[5, " + video.file + ", false, onTakePicture]", parts(calls.last()).toString());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_toggle_camera).getVisibility());
        // After the video, the screen shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closeSyncStateAndConfigChangeTheOpenScreen() throws Exception {
        AppRule.Calls calls = open("{watermarkConfig:" + CONFIG + "}");
        // A state text shows the sync layout with that text and hides the fail text.
        app.exec("ImagePickerPlugin", "updateWatermarkCameraSyncState", new JSONObject("{syncStateText:'3 waiting'}"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_state_layout).getVisibility());
        assertEquals("3 waiting", view(R.id.tv_sync_state, TextView.class).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_sync_fail).getVisibility());
        // A fail text hides the state text and shows the fail text instead.
        app.exec("ImagePickerPlugin", "updateWatermarkCameraSyncState", new JSONObject("{syncFailText:'1 failed'}"));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_sync_state).getVisibility());
        assertEquals("1 failed", view(R.id.tv_sync_fail, TextView.class).getText().toString());
        // An empty object hides the whole sync layout.
        app.exec("ImagePickerPlugin", "updateWatermarkCameraSyncState", new JSONObject());
        assertEquals(View.GONE, screen.findViewById(R.id.sync_state_layout).getVisibility());

        WatermarkView watermark = view(R.id.watermark_view, WatermarkView.class);
        // The new config has no items, so the watermark keeps only its title; size 0.5 makes it
        // half the container width.
        app.exec("ImagePickerPlugin", "updateWatermarkCameraConfig", new JSONObject("{size:0.5,title:'Other'}"));
        // Gives the posted re-layout time to apply.
        idle(100);
        assertEquals("Other", ((TextView) watermark.getChildAt(0)).getText().toString());
        assertEquals(1, watermark.getChildCount());
        assertEquals(screen.findViewById(R.id.camera_container).getWidth() / 2, watermark.getWidth());
        // Without arguments the config update is refused with -2.
        assertEquals(-2, app.exec("ImagePickerPlugin", "updateWatermarkCameraConfig").json().getInt("code"));

        // Closing from the plugin sends 6 onClose on the open call's callback and finishes the
        // screen.
        app.exec("ImagePickerPlugin", "closeWatermarkCamera");
        assertEquals("[6, onClose]", parts(calls.last()).toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void imageWatermarkProcessStampsTheScaledImage() throws Exception {
        File src = image(new File(dir, "src.jpg"), 1200, 1600, Color.GREEN);
        File target = new File(dir, "out/stamped.jpg");
        // The source is passed as a file URI; the 1200 by 1600 image is scaled to the requested
        // 600 by 800.
        AppRule.Calls calls = process(src.toURI().toString(), target.getPath(), "{width:600,height:800,ratio:0.8,watermarkConfig:" + CONFIG + "}");
        assertEquals(PluginResult.Status.OK.ordinal(), calls.status());
        Bitmap out = BitmapFactory.decodeFile(target.getPath());
        assertEquals(600, out.getWidth());
        assertEquals(800, out.getHeight());
        // The watermark spans 0.6 of the width along the bottom.
        assertTrue(stamped(out.getPixel(10, 795)));
        assertTrue(stamped(out.getPixel(350, 795)));
        assertFalse(stamped(out.getPixel(370, 795)));
        // The top of the picture is left unstamped.
        assertFalse(stamped(out.getPixel(300, 20)));

        File text = new File(dir, "note.jpg");
        try (FileOutputStream os = new FileOutputStream(text)) {
            os.write("not an image".getBytes());
        }
        // Bytes that do not decode as an image are answered with code 1001.
        calls = process(text.getPath(), target.getPath(), "{}");
        assertEquals(1001, calls.json().getInt("code"));
    }

    @Test
    public void cameraClosesInTheBackgroundAndOpensOnReturn() throws Exception {
        // The device's camera records at 480p, which the camera's options read as it opens.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        open("{watermarkConfig:" + CONFIG + "}");
        CameraView camera = view(R.id.camera_view, CameraView.class);
        waitFor(camera::isOpened);
        // Pausing and stopping the screen closes the camera; restarting and resuming opens it
        // again.
        controller.pause().stop();
        waitFor(() -> !camera.isOpened());
        controller.restart().start().resume();
        waitFor(camera::isOpened);
    }

    @Test
    public void leavingTheScreenAtOnceReleasesTheOrientationSensor() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so that the orientation listener has a sensor to attach
        // to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.exec("ImagePickerPlugin", "openWatermarkCamera", new JSONObject("{watermarkConfig:" + CONFIG + "}"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // The screen is set up and torn down at once, without the wait in open().
        AppRule.track(Robolectric.buildActivity(WatermarkCameraActivity.class, intent).setup()).pause().stop().destroy();
        // The wait runs past the container's delayed placement, so a listener registered late
        // would show up here.
        idle(1500);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void tabsSetAgainAreLaidOutAroundASelectionOfTheirOwn() throws Exception {
        // Capture mode 'all' with selectVideo starts on the second tab, index 1.
        open("{captureMode:'all',videoConfig:{selectVideo:true},watermarkConfig:" + CONFIG + "}");
        CameraIndicator tabs = view(R.id.camera_indicator, CameraIndicator.class);
        assertEquals(1, tabs.getCurrentIndex());
        // Setting one tab resets the selection to index 0.
        tabs.setTabs(new WatermarkCameraActivity.InitTab("photo"));
        idle(100);
        // The tabs settle on their selection only while drawing, so a frame is drawn before the
        // asserts.
        drawFrame();
        assertEquals(0, tabs.getCurrentIndex());
        View tab = tabs.getChildAt(0);
        assertTrue(tab.getWidth() > 0);
        // The selected tab's centre lies at the middle of the indicator, within 1 pixel.
        assertEquals(tabs.getWidth() / 2, tab.getLeft() + tab.getWidth() / 2, 1);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void containerSnapsToFourOrientationsAndKeepsDragsInside() throws Exception {
        // ratio 1.3333 is passed as a width-to-height ratio for the container.
        open("{ratio:1.3333,watermarkConfig:" + CONFIG + "}");
        CameraContainer outer = view(R.id.camera_container, CameraContainer.class);
        CameraContainer inner = view(R.id.camera_water_container, CameraContainer.class);
        WatermarkView watermark = view(R.id.watermark_view, WatermarkView.class);
        int w = outer.getWidth(), h = outer.getHeight();
        int ww = watermark.getWidth(), wh = watermark.getHeight();
        // Turned by 90 or 270 degrees about its centre, a ww by wh box reaches (ww - wh) / 2 past
        // its laid-out box on each side; for example, 240 by 100 gives 70.
        float offset = (ww - wh) / 2f;
        // No sensor here: the fallback placed it upright and faded it in.
        assertEquals(0, inner.getOrientation());
        assertEquals(1f, watermark.getAlpha(), 0f);

        // Each pair is sensor degrees and the expected orientation: 46 to 135 gives 90, 136 to 225
        // gives 180, 226 to 314 gives 270, and 315 to 45 gives 0; an unknown reading keeps the
        // last value, 270.
        int[][] snaps = {{100, 90}, {135, 90}, {46, 90}, {150, 180}, {225, 180}, {226, 270}, {314, 270},
                {315, 0}, {30, 0}, {300, 270}, {OrientationEventListener.ORIENTATION_UNKNOWN, 270}};
        for (int[] snap : snaps) {
            // Both containers are turned, and both must agree after each step.
            turn(snap[0], outer, inner);
            assertEquals("degrees " + snap[0], snap[1], inner.getOrientation());
            assertEquals(snap[1], outer.getOrientation());
        }
        assertTrue(inner.isLandscape());
        // At 270 the watermark turns -270 degrees, and translations of -offset and wh - h + offset
        // keep it at the bottom left.
        assertEquals(-270f, watermark.getRotation(), 0f);
        assertEquals(-offset, watermark.getTranslationX(), 0.5f);
        assertEquals(wh - h + offset, watermark.getTranslationY(), 0.5f);

        // Landscape: the rotated box may run past the laid-out one by the offset.
        drag(outer, watermark, -1000, 1000);
        assertEquals(-offset, watermark.getTranslationX(), 0.5f);
        assertEquals(-offset, watermark.getTranslationY(), 0.5f);
        // At 180 the watermark starts in the corner given by w - ww and wh - h.
        turn(180, outer, inner);
        assertEquals(w - ww, watermark.getTranslationX(), 0.5f);
        assertEquals(wh - h, watermark.getTranslationY(), 0.5f);
        // It is already at the limit in this direction, so the drag leaves it in place.
        drag(outer, watermark, 1000, -1000);
        assertEquals(w - ww, watermark.getTranslationX(), 0.5f);
        assertEquals(wh - h, watermark.getTranslationY(), 0.5f);
        // Dragged the other way, it stops at zero on both axes.
        drag(outer, watermark, -2000, 2000);
        assertEquals(0f, watermark.getTranslationX(), 0.5f);
        assertEquals(0f, watermark.getTranslationY(), 0.5f);
        // A small drag inside the limits moves it exactly 30 and -50.
        drag(outer, watermark, 30, -50);
        // Each orientation comes back to where the dragging container left it.
        turn(270, outer);
        assertEquals(-offset, watermark.getTranslationY(), 0.5f);
        // 170 snaps to 180, which brings back the 30, -50 left by the earlier drag.
        turn(170, outer);
        assertEquals(30f, watermark.getTranslationX(), 0.5f);
        assertEquals(-50f, watermark.getTranslationY(), 0.5f);

        // While disabled a turn is dropped and a drag ignored; enabled again, it follows turns.
        outer.setEnabled(false);
        inner.setEnabled(false);
        turn(0, outer);
        assertEquals(180, outer.getOrientation());
        // The drag on the disabled container leaves the translation at 30.
        drag(outer, watermark, 40, 0);
        assertEquals(30f, watermark.getTranslationX(), 0.5f);
        outer.setEnabled(true);
        // Only the outer container is enabled again, and it alone is turned.
        turn(0, outer);
        assertEquals(0, outer.getOrientation());
    }

    @Test
    public void watermarkViewLaysOutItsConfig() throws Exception {
        open("{ratio:1.3333}");
        WatermarkView watermark = view(R.id.watermark_view, WatermarkView.class);
        // The parent's width is read from its layout params, which the watermark size is a share
        // of.
        int parent = screen.findViewById(R.id.camera_water_container).getLayoutParams().width;
        List<String> completed = new ArrayList<>();
        watermark.setWatermarkConfigCallback(() -> completed.add("done"));
        // A scaled density of 2 doubles the text: 17 × 0.5 × 2 × the display's scaled density.
        watermark.setScaledDensity(2f);
        watermark.setWatermarkConfig(new Gson().fromJson(CONFIG.replace("size:0.6", "size:0.5"), WatermarkConfig.class));
        idle(0);
        // The callback fires once per config set.
        assertEquals(1, completed.size());
        assertEquals(parent / 2, watermark.getLayoutParams().width);
        // title; per group a spacer, key/value rows, a spacer, and a line between groups
        assertEquals(12, watermark.getChildCount());
        TextView title = (TextView) watermark.getChildAt(0);
        // The title background is blue with alpha 127, alongside opacity 0.5.
        assertEquals(Color.argb(127, 44, 92, 247), ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(17 * 0.5f * 2f * screen.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);
        CharSequence shortKey = ((TextView) watermark.getChildAt(2)).getText();
        // The two-letter key 'ab' comes out with an ideographic space between its letters and a
        // ScaleXSpan of 2, while 'c' and 'abcd' come out plain.
        assertEquals("a　b: ", shortKey.toString());
        ScaleXSpan[] spans = new SpannableStringBuilder(shortKey).getSpans(0, shortKey.length(), ScaleXSpan.class);
        assertEquals(2f, spans[0].getScaleX(), 0f);
        assertEquals("one", ((TextView) watermark.getChildAt(3)).getText().toString());
        assertEquals("c: ", ((TextView) watermark.getChildAt(4)).getText().toString());
        // Child 7 is the line between the groups, a translucent light grey.
        assertEquals(Color.argb(127, 240, 240, 240), ((ColorDrawable) watermark.getChildAt(7).getBackground()).getColor());
        assertEquals("abcd: ", ((TextView) watermark.getChildAt(9)).getText().toString());

        // A logo comes first, sized to the watermark's width and a fifth of it.
        File logo = image(new File(dir, "logo.png"), 500, 100, Color.BLUE);
        watermark.setWatermarkConfig(new Gson().fromJson("{size:0.5,logoPath:'" + logo + "',items:[]}", WatermarkConfig.class));
        waitFor(() -> completed.size() == 2);
        LinearLayout row = (LinearLayout) watermark.getChildAt(0);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap();
        // The 500 by 100 logo is shown at half the parent's width and a tenth of it in height.
        assertEquals(parent / 2, shown.getWidth());
        assertEquals(parent / 10, shown.getHeight());
        // With no title and no items, the logo row is the only child.
        assertEquals(1, watermark.getChildCount());
        // A logo that cannot load leaves it out.
        watermark.setWatermarkConfig(new Gson().fromJson("{size:0.5,logoPath:'" + new File(dir, "none.png") + "',title:'T'}", WatermarkConfig.class));
        waitFor(() -> completed.size() == 3);
        // The missing logo is dropped and only the title remains.
        assertEquals(1, watermark.getChildCount());
        assertTrue(watermark.getChildAt(0) instanceof TextView);
    }

    @Test
    public void countTimeViewCountsSecondsUntilStopped() throws Exception {
        open("{captureMode:'all'}");
        CountTimeView count = view(R.id.count_time_view, CountTimeView.class);
        // Under an hour the counter reads mm:ss; 3725 s is 1 h 2 min 5 s, read as 01:02:05.
        assertEquals("00:00", count.secondConvertHourMinSecond(0L));
        assertEquals("02:05", count.secondConvertHourMinSecond(125L));
        assertEquals("01:02:05", count.secondConvertHourMinSecond(3725L));
        long start = System.currentTimeMillis();
        count.startCountTime();
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(0, count.getSeconds());
        waitFor(() -> count.getSeconds() >= 2);
        long seconds = count.getSeconds();
        // A tick each second, the first after one.
        assertTrue(System.currentTimeMillis() - start >= seconds * 1000 - 20);
        count.stopCountTime();
        assertEquals(View.GONE, count.getVisibility());
        // No tick lands after the counter stops.
        Thread.sleep(1200);
        assertEquals(seconds, count.getSeconds());
        count.startCountTime();
        // Starting again resets the count to zero.
        assertEquals(0, count.getSeconds());
        count.stopCountTime();
    }

    @Test
    public void imageWatermarkProcessErrorsAnswerAndDoNotBlockTheNext() throws Exception {
        File src = image(new File(dir, "src.jpg"), 300, 400, Color.GREEN);
        // An empty path, a missing file and null params are each answered with 1001 up front.
        assertEquals(1001, process("", "", "{}").json().getInt("code"));
        assertEquals(1001, process(new File(dir, "none.jpg").getPath(), "", "{}").json().getInt("code"));
        assertEquals(1001, process(src.getPath(), "", null).json().getInt("code"));
        // A watermark with nothing to draw fails in the pool; the next call still runs.
        AppRule.Calls failed = process(src.getPath(), new File(dir, "a.jpg").getPath(), "{watermarkConfig:{size:0.5}}");
        assertEquals(-1, failed.json().getInt("code"));
        assertEquals(PluginResult.Status.OK.ordinal(),
                process(src.getPath(), new File(dir, "b.jpg").getPath(), "{watermarkConfig:" + CONFIG + "}").status());
        // A directory as target cannot be written.
        assertEquals(-1, process(src.getPath(), dir.getPath(), "{keepOrigin:true}").json().getInt("code"));
        // Kept at its size; an empty target ("null") overwrites the source.
        assertEquals(PluginResult.Status.OK.ordinal(), process(src.getPath(), "null", "{keepOrigin:true,watermarkConfig:" + CONFIG + "}").status());
        Bitmap out = BitmapFactory.decodeFile(src.getPath());
        assertEquals(300, out.getWidth());
        assertEquals(400, out.getHeight());
        // The stamp sits at the bottom left of the kept image.
        assertTrue(stamped(out.getPixel(20, 395)));
    }

    // ---------------------------------------------------------------- helpers

    private AppRule.Calls open(String params) throws Exception {
        // Any argument errors would show in the returned calls; the screen itself comes from the
        // intent the plugin started.
        AppRule.Calls calls = app.exec("ImagePickerPlugin", "openWatermarkCamera", new JSONObject(params));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(WatermarkCameraActivity.class.getName(), intent.getComponent().getClassName());
        // Tracked, so AppRule.close() tears the screen down after each test.
        controller = AppRule.track(Robolectric.buildActivity(WatermarkCameraActivity.class, intent).setup());
        screen = controller.get();
        // The container places the watermark after 800 ms when no sensor reports.
        idle(1500);
        drawFrame();
        // After the wait, the activity reports itself opened.
        assertTrue(WatermarkCameraActivity.isOpened());
        return calls;
    }

    /**
     * One frame drawn, as the display does (the tabs settle on their selection while drawing).
     */
    private void drawFrame() {
        View decor = screen.getWindow().getDecorView();
        // The bitmap is sized to the decor view, so the whole window is drawn once.
        decor.draw(new android.graphics.Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private AppRule.Calls process(String path, String target, String params) throws Exception {
        AppRule.Calls calls = app.exec("ImagePickerPlugin", "imageWatermarkProcess", path, target,
                params == null ? JSONObject.NULL : new JSONObject(params));
        // Waits for one answer, then checks that exactly one arrived.
        AppRule.await(calls, 1, 60);
        assertEquals(1, calls.results.size());
        return calls;
    }

    private <T extends View> T view(int id, Class<T> type) {
        return type.cast(screen.findViewById(id));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due; idle(0)
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, each advancing the looper 10 ms and sleeping 20 ms of real time, so
        // background threads can finish; the final assert fails if the condition never holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The sensor reports the given degrees to each container; the update lands 100 ms later.
     */
    private static void turn(int degrees, CameraContainer... containers) {
        for (CameraContainer container : containers) {
            // The listener is read from the container's private field and called directly, as the
            // sensor would call it.
            OrientationEventListener helper = AppRule.field(CameraContainer.class, container, "orientationHelper");
            helper.onOrientationChanged(degrees);
        }
        // The 600 ms wait covers the 100 ms delay before the update.
        idle(600);
    }

    private static void drag(CameraContainer container, View watermark, float dx, float dy) {
        android.graphics.Rect hit = new android.graphics.Rect();
        // The hit rect includes the current translation, so the drag starts at the watermark's
        // visible centre.
        watermark.getHitRect(hit);
        float x = hit.exactCenterX(), y = hit.exactCenterY();
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is one step, so the whole offset arrives in a single event.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(0);
    }

    /**
     * Hands the result to the screen's camera listener the way the camera engine does.
     */
    private void deliver(String dispatch, Object result) throws Exception {
        Object callbacks = AppRule.field(CameraView.class, view(R.id.camera_view, CameraView.class), "mCameraCallbacks");
        // getMethod finds only public methods, and setAccessible allows the call even when the
        // declaring class is not public.
        Method method = callbacks.getClass().getMethod(dispatch, result.getClass());
        method.setAccessible(true);
        method.invoke(callbacks, result);
    }

    private static <T> T stub(Class<T> type) throws Exception {
        // The stubs have no public constructor, so it is opened reflectively.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Object> parts(PluginResult result) throws Exception {
        List<Object> parts = new ArrayList<>();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            // Each part's message is JSON text; the tokener turns it into an Integer, String or
            // Boolean, giving lists such as [5, path, true].
            parts.add(new JSONTokener(result.getMultipartMessage(i).getMessage()).nextValue());
        }
        return parts;
    }

    private static List<List<Object>> events(AppRule.Calls calls, int from) throws Exception {
        List<List<Object>> events = new ArrayList<>();
        for (PluginResult result : calls.results.subList(from, calls.results.size())) {
            // Every event must keep the callback, so later events can still reach the same call.
            assertTrue(result.getKeepCallback());
            events.add(parts(result));
        }
        return events;
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compressed as JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        return os.toByteArray();
    }

    private static File image(File file, int width, int height, int color) throws Exception {
        // Creates missing parent folders, such as dir itself, before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(jpeg(width, height, color));
        }
        return file;
    }

    /**
     * Whether a pixel of a green photo carries the watermark (its translucent white or blue).
     */
    private static boolean stamped(int pixel) {
        // Green has red and blue near zero even after JPEG, so both channels above 60 mark the
        // overlay.
        return Color.red(pixel) > 60 && Color.blue(pixel) > 60;
    }
}
