/*
 * Tests ImagePickerPlugin's actions inside a Robolectric-run app built by AppRule. Each test sends
 * an action with `run`, takes the screen the plugin started for a result with `started`, and
 * answers it with `answer`. It then checks the JSON or text the plugin sent back and the files
 * left on disk. Every fixture lives under `dir`: `photo` writes a 400x300 JPEG whose left half is
 * red and right half blue, and `red` tells the halves apart. `later` must come between two opens
 * in one test, because it pauses and resumes the page, which lifts the plugin's re-open throttle.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.zalrevio.AppRule;
import com.zalrevio.library_medio.R;
import com.zalrevio.library_medio.activity.TakePhotoActivity;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import me.alnerix.imaging.IMGEditActivity;
import me.alnerix.imaging.IMGEditIntent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen an action opens is answered with its result; Robolectric's camera and media
 * shadows stand in for the device's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerPluginTest {

    /**
     * The running app from AppRule.start: its activity is where the plugin starts screens and
     * receives their results, and its controller pauses, resumes and recreates that activity.
     */
    private AppRule app;
    /**
     * Per-test folder under the app's files dir; every fixture, target and output path in these
     * tests is built inside it.
     */
    private File dir;

    @Before
    public void setUp() {
        // Registers a back and a front camera with the shadow before the app starts, so the camera
        // view can open either facing; the mirroring test switches to the front one.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Grants camera and media-read permissions before any action runs, so the actions go
        // straight to starting their screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        app = AppRule.start();
        // Drops the screens the start opened.
        shadowOf(app.activity).clearNextStartedActivities();
        // The mkdirs result is ignored; `photo` and `video` create any subfolder a fixture name
        // adds.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
        dir.mkdirs();
    }

    /**
     * Closes the app and runs what is left on the main thread, so that no answer is left
     * half-delivered when the next test starts.
     */
    @After
    public void tearDown() {
        AppRule.close();
    }

    @Test
    public void openCameraCustomCropsToThePreviewAndSaves() throws Exception {
        String path = new File(dir, "shot.jpg").getPath();
        AppRule.Calls calls = run("openCamera", "file://" + path, json("{photoConfig:{customCamera:true}}"));
        IntentForResult started = started();
        assertEquals(path, started.intent.getStringExtra(TakePhotoActivity.EXTRA_PATH));
        // Built from the exact intent the plugin started, and taken through setup so its views
        // exist before the shot.
        TakePhotoActivity camera = AppRule.track(Robolectric.buildActivity(TakePhotoActivity.class, started.intent).setup()).get();
        CameraView view = camera.findViewById(R.id.camera_view);
        // The camera handles the picture off the test thread, so the result layout and the
        // finishing state are polled rather than checked at once.
        shoot(view);
        waitFor(() -> camera.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.submit).performClick();
        // The result code and intent are only read after the screen is finishing, so waiting here
        // keeps `answer` from passing an empty result.
        waitFor(camera::isFinishing);
        answer(started, camera);
        // The plugin answers with the plain path, not the prefixed one it was given.
        assertEquals(path, text(calls));
        Bitmap saved = decode(path);
        assertEquals(300, saved.getHeight());
        // The 400x300 shot keeps its full height of 300 and is cut to the preview's
        // width-to-height ratio; with a 320x480 preview the width would be 320 * 300 / 480 = 200.
        // The left edge stays red, so the cut keeps the picture's left side.
        assertEquals(view.getWidth() * 300 / view.getHeight(), saved.getWidth());
        assertTrue(red(saved, 2, 150));
    }

    @Test
    public void openCameraCustomWithEditMirrorsTheFrontShotIntoTheEditor() throws Exception {
        String path = new File(dir, "edited.jpg").getPath();
        AppRule.Calls calls = run("openCamera", path, json("{photoConfig:{customCamera:true,edit:true}}"));
        IntentForResult started = started();
        TakePhotoActivity camera = AppRule.track(Robolectric.buildActivity(TakePhotoActivity.class, started.intent).setup()).get();
        CameraView view = camera.findViewById(R.id.camera_view);
        view.setFacing(Facing.FRONT);
        shoot(view);
        // The camera screen starts the editor, yet `started` still picks it up, because it reads
        // the next started screen from the shared queue.
        IntentForResult editing = started();
        assertEquals(path, editing.intent.getStringExtra(IMGEditIntent.EXTRA_DEST_PATH));
        // The front shot is mirrored: its left edge is now the picture's blue right half.
        assertFalse(red(decode(editing.intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH)), 2, 150));
        Activity editor = edit(editing.intent);
        // The editor's result goes back to the camera screen, which started it; only after that
        // does the camera finish and produce the answer for the app.
        shadowOf(camera).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        answer(started, camera);
        assertEquals(path, text(calls));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void openCameraSystemTurnsThePhotoUprightOrEdits() throws Exception {
        File shot = new File(dir, "sys.jpg");
        AppRule.Calls calls = run("openCamera", shot.getPath(), json("{}"));
        IntentForResult started = started();
        // Without customCamera the plugin asks the system camera for a picture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // Plays the camera app's part: the picture is written at the requested path before the
        // answer, carrying a 90-degree EXIF turn.
        photo(shot.getName(), ExifInterface.ORIENTATION_ROTATE_90);
        // No data intent is given, so the plugin must read the photo from the path it chose rather
        // than from the answer.
        answer(started, Activity.RESULT_OK, null);
        assertEquals(shot.getPath(), text(calls));
        Bitmap upright = decode(shot.getPath());
        // Turning 400x300 by 90 degrees gives 300x400; the red left half becomes the top, so (150,
        // 2) reads red and (150, 397) reads blue.
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        assertTrue(red(upright, 150, 2));
        assertFalse(red(upright, 150, 397));
        // The tag is reset to normal after the pixels are turned, so a viewer does not turn the
        // picture a second time.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(shot.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        later();
        calls = run("openCamera", shot.getPath(), json("{photoConfig:{edit:true}}"));
        // With `edit:true` the plugin sends nothing after the camera's answer; it opens the editor
        // on the same file first.
        answer(started(), Activity.RESULT_OK, null);
        IntentForResult editing = started();
        assertEquals(shot.getPath(), editing.intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH));
        // The editor is answered by hand with a `result` extra naming the file; only then does the
        // plugin answer.
        answer(editing, Activity.RESULT_OK, new Intent().putExtra("result", shot.getPath()));
        assertEquals(shot.getPath(), text(calls));
    }

    @Test
    public void openCameraVideoAnswersOnlyWhenTheFileIsThere() throws Exception {
        File clip = new File(dir, "clip.mp4");
        AppRule.Calls calls = run("openCamera", clip.getPath(), json("{sourceType:video,videoConfig:{recordDuration:15}}"));
        IntentForResult started = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        // `recordDuration` is passed to the system recorder as its duration limit in the intent.
        assertEquals(15, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        answer(started, Activity.RESULT_OK, null);
        // The recorder reported success but no file exists at the path, so the plugin answers with
        // code -1 instead of the path.
        assertEquals(-1, reply(calls).getInt("code"));

        later();
        calls = run("openCamera", clip.getPath(), json("{sourceType:video}"));
        // This time the clip is written before the answer, as the recorder would, so the answer is
        // the path.
        video(clip.getName());
        answer(started(), Activity.RESULT_OK, null);
        assertEquals(clip.getPath(), text(calls));

        later();
        calls = run("openCamera", clip.getPath(), json("{sourceType:video}"));
        // A cancelled recorder gives code 999 even though the file from the run before still
        // exists.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals(999, reply(calls).getInt("code"));
    }

    @Test
    public void mistakesAreAnsweredWithTheirCode() throws Exception {
        // Each row is action, first argument, options, expected code and expected message; the
        // message also labels a failing assertion. The first two rows give a photo action a video
        // path and a video action a photo path.
        String[][] cases = {{"openCamera", "/a/b.mp4", "{}", "1001", "非图片路径"},
                {"openCamera", "/a/b.jpg", "{sourceType:video}", "1001", "非视频路径"},
                {"openCamera", "", "{}", "1001", "path不能为空"},
                {"openAlbum", "[]", "{}", "-2", "paths不能为空"},
                {"editImage", "null", "{}", "-2", "pathGroups不能为空"}};
        for (String[] one : cases) {
            // The throttle is lifted before every case, so each case fails on its own input and
            // not on a recent open.
            later();
            // A first argument starting with `[` becomes a JSON array and `null` becomes JSON
            // null; any other value is passed as a string.
            Object first = one[1].startsWith("[") ? new JSONArray(one[1]) : one[1].equals("null") ? JSONObject.NULL : one[1];
            AppRule.Calls calls = run(one[0], first, json(one[2]));
            assertEquals(one[4], Integer.parseInt(one[3]), reply(calls).getInt("code"));
            assertEquals(one[4], reply(calls).getString("msg"));
        }
    }

    @Test
    public void openAlbumSystemCopiesThePickOrEditsIt() throws Exception {
        File pick = photo("in/gallery.jpg");
        File target = new File(dir, "out/target.jpg");
        // Album actions take an array of target paths; the picked files are copied onto them.
        AppRule.Calls calls = run("openAlbum", paths(target.getPath()), json("{}"));
        IntentForResult started = started();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        // A file Uri is returned as the pick, the way the system picker answers.
        answer(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
        assertEquals(0, code(calls, 0));
        assertEquals(target.getPath(), results(calls).getJSONObject(0).getString("path"));
        // The target's parent folder `out` did not exist, so the plugin creates it; equal lengths
        // show a byte-for-byte copy.
        assertEquals(pick.length(), target.length());

        later();
        File edited = new File(dir, "out/edited.jpg");
        calls = run("openAlbum", paths(edited.getPath()), json("{edit:true}"));
        // With `edit:true` the pick goes to the editor before anything is copied or answered.
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
        IntentForResult editing = started();
        assertEquals(pick.getPath(), editing.intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH));
        Activity editor = edit(editing.intent);
        answer(editing, editor);
        assertEquals(edited.getPath(), results(calls).getJSONObject(0).getString("path"));
        // (300, 150) lies in the blue half on the middle row, so it reads red only because of the
        // stroke `edit` draws.
        assertTrue(red(decode(edited.getPath()), 300, 150));
    }

    @Test
    public void openAlbumCustomCopiesPicksToTargetsInOrder() throws Exception {
        File x = photo("in/x.jpg");
        File y = photo("in/y.jpg");
        // Three targets for two picks; the middle target has a non-image extension.
        JSONArray targets = paths(dir + "/a.jpg", dir + "/c.txt", dir + "/d.jpg");
        AppRule.Calls calls = run("openAlbum", targets, json("{customMode:true}"));
        IntentForResult started = started();
        assertEquals(MatisseActivity.class.getName(), started.intent.getComponent().getClassName());
        // The custom album answers with a list of picked paths, built by `picked`.
        answer(started, Activity.RESULT_OK, picked(x, y));
        JSONArray results = results(calls);
        // One result per pick, not per target.
        assertEquals(2, results.length());
        assertEquals(0, code(calls, 0));
        assertEquals(x.length(), new File(dir, "a.jpg").length());
        // Picks are paired with targets in order, so y lands on c.txt and gets code 1001, and
        // d.jpg is never reached.
        assertEquals(1001, code(calls, 1));
        assertFalse(new File(dir, "d.jpg").exists());
    }

    @Test
    public void openAlbumForVideoCopiesThePickedVideos() throws Exception {
        File clip = video("in/clip.mp4");
        // The custom mode copies the video even with `edit:true`; no editor screen is checked for
        // here.
        AppRule.Calls calls = run("openAlbumForVideo", paths(dir + "/v.mp4"), json("{customMode:true,edit:true}"));
        IntentForResult started = started();
        answer(started, Activity.RESULT_OK, picked(clip));
        assertEquals(0, code(calls, 0));
        assertEquals(clip.length(), new File(dir, "v.mp4").length());

        later();
        calls = run("openAlbumForVideo", paths(dir + "/w.mp4"), json("{edit:true}"));
        started = started();
        // In system mode the picker is filtered to videos.
        assertEquals("video/*", started.intent.getType());
        answer(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertEquals(0, code(calls, 0));
        assertEquals(clip.length(), new File(dir, "w.mp4").length());
    }

    @Test
    public void openAlbumForVideosAndImagesMatchesTargetsByType() throws Exception {
        // x is JPEG data under a .png name; only the extension differs from the other photo
        // fixtures.
        File x = photo("in/x.png");
        File y = video("in/y.mp4");
        File z = video("in/z.mp4");
        JSONArray targets = paths(dir + "/a.jpg", dir + "/b.mp4", dir + "/c.jpg");
        // The action name is used as the plugin registers it, spelling included.
        AppRule.Calls calls = run("openAlubmForVideosAndImages", targets, json("{maxVPSize:2}"));
        answer(started(), Activity.RESULT_OK, picked(x, y, z));
        JSONArray results = results(calls);
        // Targets are matched by type, not by position: the image fills the first .jpg target and
        // y fills the .mp4 target.
        assertEquals(dir + "/a.jpg", results.getJSONObject(0).getString("path"));
        assertEquals(x.length(), new File(dir, "a.jpg").length());
        assertEquals(dir + "/b.mp4", results.getJSONObject(1).getString("path"));
        assertEquals(y.length(), new File(dir, "b.mp4").length());
        // No video target is left for the second video.
        assertEquals(1001, code(calls, 2));
        assertFalse(new File(dir, "c.jpg").exists());

        later();
        // Under this spelling the action rejects a .jpeg target with a format message.
        calls = run("openAlbumForVideosAndImages", paths(dir + "/a.jpeg"), json("{}"));
        assertEquals("paths格式只支持jpg和mp4", reply(calls).getString("msg"));
    }

    @Test
    public void editImageOneGroupGoesThroughTheEditor() throws Exception {
        File src = photo("src.jpg");
        String dest = dir + "/dest.jpg";
        AppRule.Calls calls = run("editImage", new JSONArray("[{srcPath:'file://" + src + "',destPath:'" + dest + "'}]"), json("{}"));
        IntentForResult started = started();
        assertEquals(src.getPath(), started.intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH));
        answer(started, edit(started.intent));
        JSONObject result = results(calls).getJSONObject(0);
        assertEquals(0, result.getInt("code"));
        assertEquals(dest, result.getString("destPath"));
        assertTrue(red(decode(dest), 300, 150));

        later();
        calls = run("editImage", new JSONArray("[{srcPath:'" + dir + "/none.jpg',destPath:'" + dest + "'}]"), json("{}"));
        // A missing source gives code 1001 in that group's result.
        assertEquals(1001, code(calls, 0));
    }

    @Test
    public void editImageSeveralGroupsGoThroughThePreview() throws Exception {
        File one = photo("one.jpg");
        File two = photo("two.jpg");
        // The first destination sits in a folder that does not exist yet, and the third group's
        // source is missing.
        JSONArray groups = new JSONArray().put(group(one.getPath(), dir + "/new/one-out.jpg"))
                .put(group(two.getPath(), dir + "/two-out.jpg")).put(group(dir + "/none.jpg", dir + "/x.jpg"));
        AppRule.Calls calls = run("editImage", groups, json("{}"));
        IntentForResult started = started();
        // More than one group opens a preview screen instead of the editor.
        assertEquals(EditPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(EditPreviewActivity.class, started.intent).setup().get();
        // Clicking the button with this label opens the editor on the first image.
        click(preview, "编辑");
        IntentForResult editing = started();
        assertEquals(one.getPath(), editing.intent.getStringExtra(IMGEditIntent.EXTRA_SRC_PATH));
        Activity editor = edit(editing.intent);
        // The editor answers the preview, which started it; the preview then answers the plugin
        // when its done button is clicked.
        shadowOf(preview).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        click(preview, "完成");
        answer(started, preview);
        JSONArray results = results(calls);
        assertEquals(1001, code(calls, 0));
        assertEquals(0, code(calls, 1));
        // Only the first image went through the editor, so only its destination holds the stroke;
        // the second destination is never written.
        assertTrue(red(decode(dir + "/new/one-out.jpg"), 300, 150));
        assertEquals("图片未编辑", results.getJSONObject(2).getString("msg"));
        assertFalse(new File(dir, "two-out.jpg").exists());
    }

    @Test
    public void imageProcessTurnsScalesAndStampsInPlace() throws Exception {
        // A 400x300 picture tagged with a 90-degree turn, processed in place.
        File image = photo("big.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        AppRule.Calls calls = run("imageProcess", image.getPath(), json("{width:100,height:200}"));
        assertEquals(image.getPath(), text(calls));
        // 400x300 is subsampled to 200x150, scaled by 100/150 and turned upright.
        Bitmap small = decode(image.getPath());
        assertEquals(100, small.getWidth());
        // Turned upright, the red left half sits at the top: (50, 2) reads red and (50, 130) reads
        // blue.
        assertEquals(133, small.getHeight());
        assertTrue(red(small, 50, 2));
        assertFalse(red(small, 50, 130));
        ExifInterface exif = new ExifInterface(image.getPath());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The processed file keeps the EXIF date that `photo` wrote.
        assertEquals("2024:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));

        long modified = image.lastModified();
        // `keepOrigin` alone leaves the file untouched, which the unchanged modified time shows.
        calls = run("imageProcess", image.getPath(), json("{keepOrigin:true}"));
        assertEquals(image.getPath(), text(calls));
        assertEquals(modified, image.lastModified());
        calls = run("imageProcess", image.getPath(), json("{keepOrigin:true,saveToAlbum:true}"));
        assertEquals(image.getPath(), text(calls));
        // Saving to the album inserts a row under the external images collection, as seen by the
        // shadow content resolver.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0).getUri());

        // Even with `keepOrigin`, a watermark rewrites the file: a green text background appears
        // at the bottom-left corner while the top stays red.
        calls = run("imageProcess", image.getPath(), json("{keepOrigin:true,watermarkConfig:{textBackground:'#FF00FF00',textColumns:[{text:'A'}]}}"));
        assertEquals(image.getPath(), text(calls));
        Bitmap stamped = decode(image.getPath());
        assertTrue(Color.green(stamped.getPixel(2, 131)) > 180 && Color.red(stamped.getPixel(2, 131)) < 80);
        assertTrue(red(stamped, 50, 2));

        calls = run("imageProcess", new File(dir, "none.jpg").getPath(), json("{}"));
        assertEquals("图片不存在", reply(calls).getString("msg"));
    }

    @Test
    public void videoProcessReencodesAtTheRatioOfTheBitRate() throws Exception {
        File clip = video("long.mp4");
        MediaFormat[] configured = new MediaFormat[1];
        // Registers an AVC encoder with 512-byte input and output buffers; its codec copies input
        // to output unchanged and records the format it is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));
        // A ratio of 0.5 on the fixture's 800,000 bit rate should configure the encoder at
        // 400,000.
        AppRule.Calls calls = run("videoProcess", clip.getPath(), json("{ratio:0.5}"));
        // The output is a new file next to the source, not the source rewritten.
        File out = new File(text(calls));
        assertNotEquals(clip, out);
        assertEquals(clip.getParent(), out.getParent());
        // Because the codec copies bytes, the output keeps the size of the fixture's single
        // 1000-byte track.
        assertEquals(1000, out.length());
        assertEquals(400_000, configured[0].getInteger(MediaFormat.KEY_BIT_RATE));
        // The progress dialog the plugin shows is closed again once the work is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        calls = run("videoProcess", dir + "/none.mp4", json("{}"));
        assertEquals("视频不存在", reply(calls).getString("msg"));
    }

    @Test
    public void getImageInfoGivesTheUprightSizeAndDate() throws Exception {
        File image = photo("info.jpg", ExifInterface.ORIENTATION_ROTATE_270);
        AppRule.Calls calls = run("getImageInfo", image.getPath());
        JSONObject info = reply(calls);
        // A 270-degree turn swaps 400x300 to 300x400, so the reported size is the upright one.
        assertEquals(300, info.getInt("width"));
        assertEquals(400, info.getInt("height"));
        assertEquals("2024:01:02 03:04:05", info.getString("dateTime"));
        assertEquals(image.length(), info.getLong("size"));

        // The file has a .jpg name but holds the 1000 bytes of a video fixture, so it is not read
        // as an image.
        calls = run("getImageInfo", video("no-image.jpg").getPath());
        assertEquals("非图片文件", reply(calls).getString("msg"));
    }

    @Test
    public void getVideoInfoReadsTheMetadataAndWritesTheFirstFrame() throws Exception {
        // The metadata date is in UTC, so the default zone is set to UTC for the formatted date to
        // keep the same clock time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File clip = video("meta.mp4");
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                MediaMetadataRetriever.METADATA_KEY_DATE};
        // Duration in milliseconds, width, height, rotation in degrees and a compact date, each
        // registered for this path only.
        String[] values = {"2000", "64", "48", "90", "20240102T030405.000Z"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), keys[i], values[i]);
        }
        // The 64x48 frame the metadata shadow returns for this path; its width is checked again
        // once it has been written out.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        String frame = dir + "/frames/first.jpg";
        AppRule.Calls calls = run("getVideoInfo", clip.getPath(), json("{firstFramePath:'file://" + frame + "'}"));
        JSONObject info = reply(calls);
        assertEquals(2000, info.getLong("duration"));
        assertEquals(64, info.getInt("width"));
        assertEquals(48, info.getInt("height"));
        assertEquals(90, info.getInt("rotate"));
        // The date comes back in the EXIF format, so 20240102T030405 becomes 2024:01:02 03:04:05.
        assertEquals("2024:01:02 03:04:05", info.getString("dateTime"));
        assertEquals(frame, info.getString("firstFramePath"));
        assertEquals(64, decode(frame).getWidth());

        // A video whose container gives no duration or size is still answered.
        info = reply(run("getVideoInfo", video("bare.mp4").getPath()));
        assertEquals(0, info.getLong("duration"));
        assertEquals(0, info.getInt("width"));
    }

    @Test
    public void saveToAlbumNeedsAnExistingFile() throws Exception {
        File image = photo("keep.jpg");
        // The second argument is passed as a plain string.
        AppRule.Calls calls = run("saveToAlbum", image.getPath(), "album");
        assertEquals("OK", text(calls));
        // A success answer has status OK and the text OK.
        assertEquals(PluginResult.Status.OK.ordinal(), calls.status());

        calls = run("saveToAlbum", dir + "/none.jpg", "album");
        assertEquals("文件不存在", reply(calls).getString("msg"));
    }

    @Test
    public void screensReopenOnlyAfterTheThrottleAndOneAtATime() throws Exception {
        String path = dir + "/t.jpg";
        AppRule.Calls calls = run("openCamera", path, json("{}"));
        Object plugin = app.loadedPlugins().get("ImagePickerPlugin");
        // Cancelling the first camera clears the pending screen, and the answer is code 999.
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals(999, reply(calls).getInt("code"));
        // A second after an open a camera is still dropped unanswered; an album opens.
        opened(plugin, 1000);
        calls = run("openCamera", path, json("{}"));
        // A throttled camera is dropped without any answer and without starting a screen.
        assertTrue(calls.results.isEmpty());
        assertNull(shadowOf(app.activity).peekNextStartedActivityForResult());
        // The album left open here is what makes the next camera request count as a clash.
        AppRule.Calls album = run("openAlbum", paths(path), json("{}"));
        IntentForResult started = started();
        opened(plugin, 2000);
        // Two seconds later the camera is past the throttle but the album is still open, so the
        // busy message is answered instead.
        calls = run("openCamera", path, json("{}"));
        assertEquals("不能重复打开或是与当前操作同时打开", reply(calls).getString("msg"));
        answer(started, Activity.RESULT_CANCELED, null);
        // The album's own cancel answer must arrive before the next step, or it could still count
        // as open.
        AppRule.await(album, 1, 30);
        // Half a second after an open even an album is dropped; the check shows no screen was
        // started.
        opened(plugin, 500);
        run("openAlbum", paths(path), json("{}"));
        assertNull(shadowOf(app.activity).peekNextStartedActivityForResult());
        // Coming back to the page lifts the throttle at once.
        later();
        run("openAlbum", paths(path), json("{}"));
        assertEquals(Intent.ACTION_PICK, started().intent.getAction());
    }

    /**
     * As if the plugin's last screen had opened this long ago.
     */
    private static void opened(Object plugin, long millisAgo) throws ReflectiveOperationException {
        Field field = ImagePickerPlugin.class.getDeclaredField("mLastOpenCameraTime");
        field.setAccessible(true);
        // The field holds wall-clock milliseconds, since the value is built from
        // System.currentTimeMillis.
        field.setLong(plugin, System.currentTimeMillis() - millisAgo);
    }

    @Test
    public void aPendingAlbumSurvivesTheActivitysRecreation() throws Exception {
        File x = photo("in/x.jpg");
        File y = video("in/y.mp4");
        JSONArray targets = paths(dir + "/a.jpg", dir + "/b.mp4");
        run("openAlbumForVideosAndImages", targets, json("{}"));
        IntentForResult started = started();
        // The activity is rebuilt while the album is still open; the old activity that started the
        // album is gone.
        ActivityController<?> controller = app.controller.recreate();
        // The web view is read from the new activity, since the answer has to reach the page
        // through it.
        CordovaWebView webView = AppRule.field(CordovaActivity.class, controller.get(), "appView");
        List<PluginResult> channel = new CopyOnWriteArrayList<>();
        // Subscribes to the core plugin's message channel and keeps only multipart messages, the
        // kind the resume event is sent as.
        webView.getPluginManager().getPlugin("CoreAndroid").execute("messageChannel", new JSONArray(),
                new CallbackContext("channel", webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                            channel.add(result);
                        }
                    }
                });
        // The album result reaches the new activity, with the picks in the order video, then
        // image.
        shadowOf((Activity) controller.get()).receiveResult(started.intent, Activity.RESULT_OK, picked(y, x));
        waitFor(() -> !channel.isEmpty());
        // Cordova's resume event carries the plugin's answer as its second part.
        JSONArray resumed = new JSONArray(channel.get(0).getMultipartMessage(1).getMessage());
        // Results follow the picks: the video goes to b.mp4 first, the image to a.jpg second.
        assertEquals(dir + "/b.mp4", resumed.getJSONObject(0).getString("path"));
        assertEquals(dir + "/a.jpg", resumed.getJSONObject(1).getString("path"));
        assertEquals(x.length(), new File(dir, "a.jpg").length());
    }

    private AppRule.Calls run(String action, Object... args) {
        // Sends the action to the plugin with the given JSON arguments; the returned Calls
        // collects whatever the plugin sends back.
        return app.exec("ImagePickerPlugin", action, args);
    }

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    private static JSONArray paths(Object... paths) {
        // Builds a JSON array of target paths in the order given.
        return new JSONArray(Arrays.asList(paths));
    }

    private static JSONObject group(String src, String dest) throws JSONException {
        // One editImage group: a source to edit and a destination to write.
        return new JSONObject().put("srcPath", src).put("destPath", dest);
    }

    /**
     * The plugin's answer, once it has come.
     */
    private static String text(AppRule.Calls calls) {
        AppRule.await(calls, 1, 30);
        // Returns the text of the last result once at least one result has arrived.
        return calls.last().getStrMessage();
    }

    /**
     * Waits for the first result, then returns the answer read as a JSON object, as used for codes
     * and messages.
     */
    private static JSONObject reply(AppRule.Calls calls) {
        AppRule.await(calls, 1, 30);
        return calls.json();
    }

    /**
     * Waits for the first result and parses its message as a JSON array, one entry per pick or
     * group.
     */
    private static JSONArray results(AppRule.Calls calls) throws JSONException {
        AppRule.await(calls, 1, 30);
        return new JSONArray(calls.message());
    }

    /**
     * Parses the whole answer again on each call and reads the code of one entry.
     */
    private static int code(AppRule.Calls calls, int index) throws JSONException {
        return results(calls).getJSONObject(index).getInt("code");
    }

    /**
     * Back on the page, which lifts the plugin's re-open throttle.
     */
    private void later() {
        // Pausing and then resuming the activity is what lifts the plugin's throttle between two
        // opens.
        app.controller.pause().resume();
    }

    /**
     * Waits for the next screen started for a result and removes it from the queue, so tests must
     * call it in the order the plugin starts screens; the one-slot array lets the lambda hand the
     * intent out.
     */
    private IntentForResult started() {
        IntentForResult[] next = new IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(app.activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private void answer(IntentForResult started, int resultCode, Intent data) {
        // Delivers the result to the app's activity as if the screen it started had returned it.
        shadowOf(app.activity).receiveResult(started.intent, resultCode, data);
    }

    /**
     * Passes on the result code and data that a finished test-built screen set for itself.
     */
    private void answer(IntentForResult started, Activity screen) {
        answer(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * What the album answers for these picks.
     */
    private static Intent picked(File... files) {
        // Paths are stored in the given order, which is the order the plugin copies them in.
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return new Intent().putStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH, paths);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // Sixty-second deadline in nanoseconds; on each pass AppRule.idle runs pending work, then
        // the loop sleeps 20 ms, and the test fails once the deadline has passed.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end);
            AppRule.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hands the camera view a 400x300 picture the way its engine does.
     */
    private static void shoot(CameraView view) throws Exception {
        // Reaches the view's private callback holder, then builds a picture result whose data is
        // the fixture JPEG and sends it through that holder's taken-picture dispatch.
        Object callbacks = AppRule.field(CameraView.class, view, "mCameraCallbacks");
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
        Constructor<?> constructor = stubClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object stub = constructor.newInstance();
        stubClass.getField("data").set(stub, jpeg());
        Method dispatch = callbacks.getClass().getDeclaredMethod("dispatchOnPictureTaken", stubClass);
        dispatch.setAccessible(true);
        dispatch.invoke(callbacks, stub);
    }

    /**
     * Runs the editor on its intent: a stroke along the middle, then done.
     */
    private static Activity edit(Intent intent) {
        Activity editor = Robolectric.buildActivity(IMGEditActivity.class, intent).setup().get();
        // The drawing view is taken as the first child of the first child of the content root.
        View canvas = ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        float y = canvas.getHeight() / 2f;
        // A press at the left edge and a move to the right edge, both at mid-height, draw one
        // horizontal stroke through the middle.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, canvas.getWidth(), y, 0));
        // The done label ends the edit, so the editor sets its result.
        click(editor, "完成");
        return editor;
    }

    private static void click(Activity activity, String text) {
        // Looks up the view showing this text anywhere under the window and clicks it.
        AppRule.find(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * A 400x300 JPEG, left half red and right half blue.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the whole bitmap blue, then clips to the left 200 columns and fills red, so x
        // below 200 is red and the rest is blue.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 200, 300);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the two halves distinct enough for `red` to tell them apart.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private File photo(String name) throws IOException {
        // Same picture with a normal orientation tag.
        return photo(name, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Writes the picture with this EXIF orientation and a date.
     */
    private File photo(String name, int orientation) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag is written and the pixels stay 400x300, so any reader that follows the tag
        // sees the turned size.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // A fixed date, which the image tests expect to find unchanged.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:01:02 03:04:05");
        exif.saveAttributes();
        return file;
    }

    /**
     * A file that the media shadows take for a video with one 1000-byte track.
     */
    private File video(String name) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // Content is 1000 identical bytes: size is all the copy and re-encode checks compare.
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        // Registered with the shadows for this exact path, so the same bytes under another path
        // are not taken for a video.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 800_000);
        // One AVC track of 64x48 lasting one second at 800,000 bits per second, with the file's
        // 1000 bytes as its only sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, data);
        return file;
    }

    private static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }

    private static boolean red(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Compares red to blue, which is only meaningful for the red, blue and stroke colours
        // these fixtures hold.
        return Color.red(pixel) > Color.blue(pixel);
    }
}
