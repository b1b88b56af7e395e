/*
 * Drives the image browser plugin end to end under Robolectric and checks what its callbacks
 * receive. Each test starts the host through start() and calls a plugin action with AppRule.exec.
 * It then builds the ImagePagerActivity the plugin launched from its recorded intent, and works
 * its pages, dialogs, broadcasts and activity results. Events come back as multipart results: a
 * numeric code plus a JSON payload, read through code, data and last. Images are solid-colour PNGs
 * written to the files dir or served by MockWebServer, and colour checks go through near so that
 * compression does not fail them.
 */
package com.zalrevio.plugin.imagebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.AppRule;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real pixel data to Bitmap compress, decode and getPixel; every colour
 * and size assertion below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserTest {

    /**
     * Grants the media read permissions and mounts external storage before AppRule.start, so they
     * hold from the first plugin call; the camera permission is left out and is granted inside the
     * one test that needs it.
     */
    private static AppRule start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return AppRule.start();
    }

    /**
     * Builds a w×h bitmap filled with one colour and encodes it as PNG; PNG is lossless, so the
     * quality argument of 100 has no effect on it.
     */
    private static byte[] png(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }

    /**
     * A 60×40 PNG of the given colour as the response body; each enqueued or dispatched response
     * answers one request.
     */
    private static MockResponse image(int color) {
        return new MockResponse().setBody(new Buffer().write(png(color, 60, 40)));
    }

    /** The pager the plugin started, run to resumed. */
    private static ActivityController<ImagePagerActivity> pager(AppRule app) {
        // getNextStartedActivity removes the recorded intent, so this can run once per launch;
        // tests that still need the intent afterwards take it first with peek.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // setup drives the activity through create, start and resume, so its ViewPager and first
        // pages exist when this returns.
        return Robolectric.buildActivity(ImagePagerActivity.class, intent).setup();
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager view id>:<position>", so this
     * finds only pages the adapter has already instantiated and returns null otherwise.
     */
    private static <T extends Fragment> T page(ImagePagerActivity pager, int position) {
        int id = ResourceUtils.id(pager, "view_pager");
        return (T) pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + id + ":" + position);
    }

    /**
     * Polls the condition for up to 10 seconds. Between checks it idles through AppRule and sleeps
     * 20 ms, so main-thread callbacks from background loads get to run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // met holds the last value checked, so a condition that turns true on the final pass still
        // passes; a timeout fails the assertTrue below.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            AppRule.idle();
            Thread.sleep(20);
        }
        assertTrue(met);
    }

    /**
     * Sends only ACTION_DOWN at (5, 5) and then advances the main looper by one second, past the
     * long-press timeout, so the view's pending long click fires; no ACTION_UP is sent.
     */
    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks the item showing text in the dialog shown last. */
    private static void clickItem(String text) {
        View item = AppRule.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        // The matched text is often a label inside a clickable row, so this climbs the parent
        // chain until it reaches a view that takes clicks.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppRule.idle();
    }

    /**
     * Part 0 of a multipart event is its code as text, e.g. "5" gives 5.
     */
    private static int code(PluginResult result) {
        return Integer.parseInt(result.getMultipartMessage(0).getMessage());
    }

    /**
     * Part 1 is the payload as JSON text; a string payload keeps its quotes, e.g. "\"v.mp4\"".
     */
    private static String data(PluginResult result) {
        return result.getMultipartMessage(1).getMessage();
    }

    /** The data of the newest event with this code: a page's image load may answer after it. */
    private static JSONObject last(AppRule.Calls calls, int code) throws Exception {
        // Walks the results from newest to oldest and skips plain status results that are not
        // multipart, so the first match is the latest event with that code.
        for (int i = calls.results.size() - 1; i >= 0; i--) {
            PluginResult result = calls.results.get(i);
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART && code(result) == code) {
                return new JSONObject(data(result));
            }
        }
        throw new AssertionError("no event " + code);
    }

    /**
     * Resolves the view id by resource name through ResourceUtils against the page's activity,
     * then searches only inside that page's view.
     */
    private static View view(Fragment page, String name) {
        return page.getView().findViewById(ResourceUtils.id(page.getActivity(), name));
    }

    /** Same colour but for JPEG and RGB_565 rounding. */
    private static boolean near(int expected, int pixel) {
        // Each colour channel must differ by less than 24, and alpha is ignored. For example,
        // expected red (255, 0, 0) against (240, 10, 5) passes, but against (230, 0, 0) it fails
        // because 25 is not below 24.
        return Math.abs(Color.red(expected) - Color.red(pixel)) < 24
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 24;
    }

    @After
    public void close() {
        // Runs after every test, including failed ones.
        AppRule.close();
    }

    /**
     * Opens a served image and a local file at index 1, then saves the local page with a watermark
     * band and shares it through a chooser.
     */
    @Test
    public void openShowsImagesFromIndexAndSavesWithWatermarkOrShares() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Only the first URL goes to the server, so one queued green response is enough; the
            // second page is the blue local file.
            server.enqueue(image(Color.GREEN));
            String local = "file://" + file("local.png", png(Color.BLUE, 60, 40));
            AppRule app = start();
            // isSave turns on the long-press menu; text and textBackground set a red watermark
            // band, and verticalOrientation 1 puts it at the top edge, as in the last test.
            JSONObject options = new JSONObject().put("isSave", true).put("text", "W")
                    .put("textBackground", "#FFFF0000").put("verticalOrientation", 1);
            // The index argument 1 selects the local page, the second of the two.
            AppRule.Calls calls = app.exec("MImageBrowser", "open",
                    new JSONArray().put(server.url("/a.png").toString()).put(local), 1, options);
            // open answers with a plain OK status, not an event stream.
            assertEquals(PluginResult.Status.OK.ordinal(), calls.status());
            ImagePagerActivity pager = pager(app).get();
            ImageFragment page = page(pager, 1);
            // The title shows the position counted from one, over the number of images: position 1
            // of 2 reads "2/2".
            assertEquals("2/2", page.mTvTitle.getText().toString());
            waitFor(() -> page.mPhotoView.getDrawable() instanceof BitmapDrawable);

            longPress(page.mPhotoView);
            clickItem("保存");
            // The save folder is the cache dir plus a subfolder named by the app's label.
            File dir = new File(pager.getCacheDir(), pager.getString(pager.getApplicationInfo().labelRes));
            // The toast follows the written file.
            waitFor(() -> "已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, dir.list().length);
            Bitmap saved = BitmapFactory.decodeFile(new File(dir, dir.list()[0]).getPath());
            // Pixel (1, 1) sits under the top red band, and (1, 38), near the bottom of the
            // 40-pixel-high image, keeps the original blue, so the band covers only the top.
            assertTrue(near(Color.RED, saved.getPixel(1, 1)));
            assertTrue(near(Color.BLUE, saved.getPixel(1, 38)));

            longPress(page.mPhotoView);
            clickItem("分享");
            Intent[] chooser = new Intent[1];
            // getNextStartedActivity removes each intent it returns, so the intent is kept in the
            // array for reading after the wait ends on the chooser.
            waitFor(() -> Intent.ACTION_CHOOSER.equals((chooser[0] = shadowOf(pager).getNextStartedActivity()) == null
                    ? null : chooser[0].getAction()));
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.zalrevio.ydgcxt.FileProvider", stream.getAuthority());
            assertTrue(near(Color.RED, BitmapFactory.decodeStream(pager.getContentResolver().openInputStream(stream)).getPixel(1, 1)));
            // Neither saving nor sharing adds a result to an open call, which keeps only its first
            // status.
            assertEquals(1, calls.results.size());
        }
    }

    /**
     * openWithCallback streams coded events: 1 on open, 2 when a page loads, 3 on an error, 5
     * after a save and 4 when the browser closes.
     */
    @Test
    public void openWithCallbackReportsOpenLoadedErrorSavedAndClose() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The two pages load at once, so each answer goes by its path.
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Answers the image path with a green PNG and every other path with 404, so
                    // the second page reports a load error.
                    return "/img/a.png".equals(request.getPath()) ? image(Color.GREEN) : new MockResponse().setResponseCode(404);
                }
            });
            AppRule app = start();
            String url = server.url("/img/a.png").toString();
            AppRule.Calls calls = app.exec("MImageBrowser", "openWithCallback",
                    new JSONArray().put(url).put(server.url("/missing.png").toString()), 0,
                    new JSONObject().put("isSave", true));
            // Code 1 arrives as soon as the pager is launched, before any page loads.
            assertEquals(1, code(calls.last()));
            // Peeked, not taken, so pager() can still consume it and receiveResult below can name
            // the same intent.
            Intent intent = shadowOf(app.activity).peekNextStartedActivity();
            ImagePagerActivity pager = pager(app).get();
            AppRule.await(calls, 3, 10);
            // The loaded event carries the requested URL and the path of the downloaded copy on
            // disk.
            PluginResult loaded = calls.results.stream().filter(r -> code(r) == 2).findFirst().get();
            assertEquals(url, new JSONObject(data(loaded)).getString("url"));
            assertTrue(new File(new JSONObject(data(loaded)).getString("path")).isFile());
            assertTrue(calls.results.stream().anyMatch(r -> code(r) == 3));

            ImageFragment page = page(pager, 0);
            longPress(page.mPhotoView);
            clickItem("保存");
            AppRule.await(calls, 4, 10);
            // A save from the long-press menu adds a code 5 event as the newest result.
            assertEquals(5, code(calls.last()));

            pager.finish();
            // When the host gets the browser's cancelled result, the plugin sends code 4 with
            // keepCallback off; this ends the callback.
            shadowOf(app.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            assertEquals(4, code(calls.last()));
            assertFalse(calls.last().getKeepCallback());
        }
    }

    /**
     * mixOpen mixes image and video pages; the video page's play, pause, network and save flows
     * are driven by hand through the shadow VideoView.
     */
    @Test
    public void mixOpenPlaysVideoAndVideoSaveCompleteLetsItBeSaved() throws Exception {
        AppRule app = start();
        String thumb = "file://" + file("thumb.png", png(Color.GRAY, 60, 40));
        // The shadow VideoView only records this path, so nothing is fetched from it.
        String video = "http://127.0.0.1:1/v/clip.mp4";
        // Page 0 is a described image; page 1 is a video with a thumbnail, opened at index 1.
        AppRule.Calls calls = app.exec("MImageBrowser", "mixOpen", new JSONArray()
                .put(new JSONObject().put("imgUrl", thumb).put("description", "说明"))
                .put(new JSONObject().put("imgUrl", thumb).put("videoPath", video)), 1);
        assertEquals(1, code(calls.last()));
        // Keeps the request code of the first launch for the final cancelled result at the end of
        // the test.
        ShadowActivity.IntentForResult opened = shadowOf(app.activity).peekNextStartedActivityForResult();
        ActivityController<ImagePagerActivity> controller = pager(app);
        Fragment described = page(controller.get(), 0);
        assertEquals("说明", ((TextView) view(described, "tv_description")).getText().toString());
        // With no toolbar options the change-picture button stays hidden.
        assertEquals(View.GONE, view(described, "tv_change_pic").getVisibility());

        VideoFragment page = page(controller.get(), 1);
        VideoView videoView = (VideoView) view(page, "videoView");
        assertEquals(video, shadowOf(videoView).getVideoPath());
        // Starting playback hides both the thumbnail and the play button.
        view(page, "tv_play").performClick();
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(View.GONE, view(page, "videoThumb").getVisibility());
        assertEquals(View.GONE, view(page, "tv_play").getVisibility());
        videoView.performClick();
        assertEquals(View.VISIBLE, view(page, "ll_controller").getVisibility());
        // performClick still fires on the hidden play button, and here it pauses playback.
        view(page, "tv_play").performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());

        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        view(page, "tv_play").performClick();
        // The shadow connectivity manager's default active network is not Wi-Fi, so a connectivity
        // broadcast during playback stops the video, shows the data-cost warning and brings back
        // the play button.
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
        assertEquals("您正在使用非wifi网络，播放将产生流量费用", ((TextView) view(page, "tv_error")).getText());
        assertEquals(View.VISIBLE, view(page, "tv_play").getVisibility());
        // Switching the active network to connected Wi-Fi and broadcasting again clears the
        // warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRule.idle();
        assertEquals(View.GONE, view(page, "tv_error").getVisibility());
        view(page, "tv_play").performClick();
        // Completion restores the thumbnail.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, view(page, "videoThumb").getVisibility());

        view(page, "videoThumb").performClick();
        view(page, "iv_more").performClick();
        clickItem("保存");
        // Saving a video first sends code 7 with the video URL as a JSON string and shows a
        // loading indicator while the host downloads it.
        assertEquals(7, code(calls.last()));
        assertEquals(video, new JSONTokener(data(calls.last())).nextValue());
        assertEquals(View.VISIBLE, view(page, "head_loading").getVisibility());

        // Stands in for the host's finished download: videoSaveComplete passes the downloaded file
        // path back for that video URL.
        String saved = file("clip.mp4", new byte[]{1, 2, 3});
        AppRule.Calls done = app.exec("MImageBrowser", "videoSaveComplete",
                new JSONObject().put("videoPath", video).put("downloadPath", saved));
        assertEquals(PluginResult.Status.OK.ordinal(), done.status());
        // videoSaveComplete starts the pager again; newIntent delivers that intent to the live
        // activity, which hides the loading indicator.
        controller.newIntent(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(View.GONE, view(page, "head_loading").getVisibility());
        view(page, "iv_more").performClick();
        clickItem("保存");
        // The second save now reports code 5 straight away, with no new code 7.
        assertEquals(5, code(calls.last()));
        controller.get().finish();
        // By its request code: the shadow files request codes by intent, and videoSaveComplete
        // started the same screen again.
        shadowOf(app.activity).callOnActivityResult(opened.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(4, code(calls.last()));
    }

    /**
     * The toolbar's change-picture menu replaces the image from the camera or the album. Camera
     * photos are rotated upright from EXIF; permission denials and unreadable picks come back as
     * code 3 events.
     */
    @Test
    public void toolbarChangesPictureByCameraWithExifFixedAndReportsAlbumAndPermissionErrors() throws Exception {
        AppRule app = start();
        String url = "file://" + file("old.png", png(Color.BLUE, 60, 40));
        AppRule.Calls calls = app.exec("MImageBrowser", "openWithCallback", new JSONArray().put(url), 0,
                new JSONObject().put("toolBar", new JSONObject().put("isShow", true)
                        .put("changeOption", new JSONArray().put(3).put(2).put(1))));
        ImagePagerActivity pager = pager(app).get();
        ToolbarImageFragment page = page(pager, 0);
        assertEquals(View.VISIBLE, page.mIvMore.getVisibility());
        AppRule.await(calls, 2, 10);
        // For a file URL the loaded path is the plain file path without its scheme.
        assertEquals(url.substring("file://".length()), last(calls, 2).getString("path"));

        view(page, "tv_change_pic").performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, menu.getListView().getCount());
        assertEquals("相册选取", menu.getListView().getItemAtPosition(0));
        // Position 1 is the camera entry; without the CAMERA permission it only requests the
        // permission.
        menu.getListView().performItemClick(null, 1, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(pager).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // A result of -1, which is PERMISSION_DENIED, produces an error event carrying code 1100.
        pager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        AppRule.idle();
        assertEquals(1100, last(calls, 3).getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        view(page, "tv_change_pic").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent capture = shadowOf(pager).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo file the fragment handed to the camera intent, read by reflection; the test
        // writes a red 40×20 JPEG tagged rotate-90 into it in place of a real capture.
        File photo = AppRule.field(ToolbarImageFragment.class, page, "cameraFile");
        Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(pager).receiveResult(capture, Activity.RESULT_OK, null);
        AppRule.idle();
        // A change event gives the original URL, the new file and changeMode 1 for the camera.
        JSONObject changed = last(calls, 6);
        assertEquals(url, changed.getString("imagePath"));
        assertEquals(photo.getPath(), changed.getString("exchangePath"));
        assertEquals(1, changed.getInt("changeMode"));
        Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
        // The file was rewritten upright: the 40×20 shot rotated by 90 degrees becomes 20 wide and
        // 40 high.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        view(page, "tv_change_pic").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppRule.idle();
        // With no media provider registered the picked URI cannot be resolved, so the change ends
        // in an error event.
        assertEquals("save fail :更换图片失败", last(calls, 3).getString("msg"));

        // The media store answers a picked picture's file (7), or a row with no file column (8).
        String picked = file("album.png", png(Color.GREEN, 30, 20));
        byte[] original = java.nio.file.Files.readAllBytes(new File(picked).toPath());
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Row 7 answers with the data column holding the file path; row 8 puts the same
                // path under "_id", so it has no file column.
                MatrixCursor cursor = new MatrixCursor(new String[]{uri.getLastPathSegment().equals("7") ? MediaStore.Images.Media.DATA : "_id"});
                cursor.addRow(new Object[]{picked});
                return cursor;
            }
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Counts error events, so that exactly one more can be checked after the two picks.
        java.util.function.LongSupplier errors = () -> calls.results.stream()
                .filter(r -> r.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART && code(r) == 3).count();
        long errorsBefore = errors.getAsLong();
        // Row 7 should succeed and row 8 should fail; the newest change event therefore comes from
        // row 7.
        for (String row : new String[]{"7", "8"}) {
            view(page, "tv_change_pic").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            shadowOf(pager).receiveResult(shadowOf(pager).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + row)));
            AppRule.idle();
        }
        changed = last(calls, 6);
        // changeMode 2 marks an album pick; the exchange path is a copy with the album's green
        // pixels, and the picked file is left byte for byte unchanged.
        assertEquals(2, changed.getInt("changeMode"));
        assertTrue(near(Color.GREEN, BitmapFactory.decodeFile(changed.getString("exchangePath")).getPixel(1, 1)));
        assertFalse(picked.equals(changed.getString("exchangePath")));
        assertTrue(java.util.Arrays.equals(original, java.nio.file.Files.readAllBytes(new File(picked).toPath())));
        assertEquals(errorsBefore + 1, errors.getAsLong());
    }

    /**
     * Checks empty-input errors and how toolbar, long-list and watermark options are parsed into
     * the global parameters.
     */
    @Test
    public void emptyAndLongListsAndToolbarAndWatermarkOptionsMapAsThePageGivesThem() throws Exception {
        AppRule app = start();
        // An empty image list makes open answer with the plain text error.
        AppRule.Calls calls = app.exec("MImageBrowser", "open", new JSONArray().put(new JSONArray()));
        assertEquals("no image data", calls.text());
        // An empty URL string is treated as no image; with a callback, the error arrives as a code
        // 3 event whose payload is the message as a JSON string.
        calls = app.exec("MImageBrowser", "openWithCallback", new JSONArray().put(new JSONArray().put("")));
        assertEquals(3, code(calls.last()));
        assertEquals("\"no image data\"", data(calls.last()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.exec("MImageBrowser", "mixOpen", new JSONArray().put(new JSONArray())).status());

        // isShow false leaves no toolbar parameters, isShow alone gives showChange true and
        // options [1, 2], and a non-numeric option such as 'x' becomes 0.
        String[] toolBars = {"{isShow:false}", "{isShow:true}", "{isShow:true,isShowChange:false,changeOption:[2,'x']}"};
        String[] expected = {"null", "ToolbarParams{show=true, showChange=true, savePhotoOptions=[1, 2]}",
                "ToolbarParams{show=true, showChange=false, savePhotoOptions=[2, 0]}"};
        for (int i = 0; i < toolBars.length; i++) {
            app.exec("MImageBrowser", "open", new JSONArray().put("a.png"), 0,
                    new JSONObject().put("toolBar", new JSONObject(toolBars[i])));
            // The global parameters hold whatever the latest open call set.
            assertEquals(expected[i], String.valueOf(GlobalImageBrowserParams.getInstance().getToolbarParams()));
        }
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < 200; i++) {
            pictures.put("p" + i + ".png");
        }
        app.exec("MImageBrowser", "open", new JSONArray().put(pictures));
        // 200 or more go through the static list, which must outlive the screen's recreation.
        ImagePagerActivity turned = pager(app).recreate().get();
        assertEquals(200, ((ViewPager) turned.findViewById(ResourceUtils.id(turned, "view_pager"))).getAdapter().getCount());
        WaterPhotoOptions water = GlobalImageBrowserParams.getInstance().getWaterPhotoOptions();
        // With no watermark options given, the defaults are white text on #40000000 with both
        // orientations 3.
        assertEquals("#FFFFFF #40000000 3 3", water.textColor + " " + water.textBackground + " "
                + water.textHorizontalOrient + " " + water.textVerticalOrient);
        // Long-press saving stays off unless isSave is passed.
        assertFalse(GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
    }

    /**
     * Local broadcasts from the browser map to coded events on the latest callback open; every
     * event keeps the callback alive.
     */
    @Test
    public void eventsReachTheLastCallbackOpenInTheirShapes() throws Exception {
        AppRule app = start();
        AppRule.Calls calls = app.exec("MImageBrowser", "mixOpen", new JSONArray()
                .put(new JSONArray().put(new JSONObject().put("imgUrl", "assets/www/img/a.png"))));
        MImageBrowser.MediaObj obj = shadowOf(app.activity).getNextStartedActivity().<MImageBrowser.MediaObj>getParcelableArrayListExtra("mediaObjList").get(0);
        // A path under "assets/www" is rewritten to a file URL under the files dir's "www" folder.
        assertEquals("file://" + new File(app.activity.getFilesDir(), "www/img/a.png"), obj.getImgUrl());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app.activity);
        // Each row is an action followed by key/value extras. Every intent also carries errorCode
        // 1100, which only the error action reports.
        String[][] sent = {
                {MImageBrowser.IMAGE_BROWSER_ACTION, "url", "error://Unknown error"},
                {MImageBrowser.IMAGE_SAVE_ACTION},
                {MImageBrowser.IMAGE_EXCHANGE_ACTION, "imagePath", "old.png", "exchangePath", "new.png"},
                {MImageBrowser.ERROR_ACTION, "errorMsg", "相机权限被拒"},
                {MImageBrowser.IMAGE_BEFORE_SAVE_ACTION, "videoPath", "v.mp4"}};
        String[] expected = {
                "3 {\"code\":-1,\"msg\":\"error://Unknown error\"}",
                "5",
                "6 {\"imagePath\":\"old.png\",\"exchangePath\":\"new.png\",\"changeMode\":-1}",
                "3 {\"code\":1100,\"msg\":\"相机权限被拒\"}",
                "7 \"v.mp4\""};
        for (int i = 0; i < sent.length; i++) {
            Intent intent = new Intent(sent[i][0]).putExtra("errorCode", 1100);
            for (int k = 1; k < sent[i].length; k += 2) {
                intent.putExtra(sent[i][k], sent[i][k + 1]);
            }
            broadcasts.sendBroadcastSync(intent);
            PluginResult last = calls.last();
            // JSONObject.toString escapes "/" as "\/", so slashes are restored before comparing.
            assertEquals(expected[i], code(last) + (last.getMultipartMessagesSize() > 1 ? " " + data(last).replace("\\/", "/") : ""));
            assertTrue(last.getKeepCallback());
        }
        // open without a callback replaces the one the events went to, so the next save broadcast
        // reaches nothing new: one open result plus five events stays six.
        app.exec("MImageBrowser", "open", new JSONArray().put(new JSONArray().put("a.png")));
        broadcasts.sendBroadcastSync(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));
        assertEquals(6, calls.results.size());
    }

    /**
     * Each row pairs an orientation, used for both axes, with the pixel row its red band covers: 1
     * gives the top row 0, 2 the middle row 50 and 3 the bottom row 99.
     */
    @Test
    public void watermarkBandAndTextFollowTheCornerGiven() {
        int[][] bands = {{1, 0}, {2, 50}, {3, 99}};
        for (int[] band : bands) {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            DrawWaterMarkUtils.draw("MMMM", band[0], "#FF000000", band[0], "#FFFF0000", bitmap);
            assertTrue(near(Color.RED, bitmap.getPixel(100, band[1])));
            // The edge opposite the band stays white: row 99 for the top band, row 0 otherwise.
            assertEquals(Color.WHITE, bitmap.getPixel(100, band[1] == 0 ? 99 : 0));
            boolean leftText = false;
            boolean rightText = false;
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 100; y++) {
                    // Both the red band and the white background have red 255, so a red channel
                    // below 100 can only be black text.
                    if (Color.red(bitmap.getPixel(x, y)) < 100) {
                        leftText |= x < 60;
                        rightText |= x > 140;
                    }
                }
            }
            // Text falls inside x < 60 only for orientation 1 and past x > 140 only for 3, so
            // orientation 2 leaves both edges free of text.
            assertEquals(band[0] == 1, leftText);
            assertEquals(band[0] == 3, rightText);
        }
    }
}
