/*
 * Robolectric tests of the MPicture plugin with native graphics, so that bitmaps hold real pixels.
 * They cover picking pictures in PhotoSelectorActivity, previewing them in PhotoPreviewActivity,
 * reading them back as size-limited Base64 JPEGs, and drawing on them in EditPhotoActivity's
 * TuyaView. A test calls the plugin through AppRule and takes the intent it started. It then
 * builds that activity by hand, drives its views, passes the activity's result back to the app,
 * and awaits the plugin's answer. image writes test photos to disk, Media serves media-store rows,
 * and stroke plays a touch gesture.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.zalrevio.AppRule;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.PictureUtil;
import com.zalrevio.ydgcxt.R;
import com.zalrevio.ydgcxt.graffiti.EditPhotoActivity;
import com.zalrevio.ydgcxt.graffiti.TuyaView;
import com.zalrevio.ydgcxt.picture.PhotoPreviewActivity;
import com.zalrevio.ydgcxt.picture.PhotoSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPictureTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started app.
     */
    private final AppRule app = AppRule.start();

    /** A JPEG of the given size: a gradient with some noise, so it does not compress to nothing. */
    private String image(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeded with the width, so an image of a given size comes out the same on every run.
        Random random = new Random(w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red rises across and green rises downward. At w = 400 and x = 200, red is
                // 200*255/400 = 127.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, random.nextInt(256)));
            }
        }
        File file = new File(app.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** The device's media store, holding the photos the test made. */
    public static class Media extends ContentProvider {
        /**
         * Static, because the provider instance Robolectric creates reads the rows the test sets
         * here before buildContentProvider.
         */
        static MatrixCursor cursor;

        public boolean onCreate() { return true; }
        /**
         * Every query returns the same cursor, whatever it asks.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return cursor; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private Intent forResult() {
        // The plugin starts its screens for a result; this takes the latest one started.
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    @After
    public void close() {
        AppRule.close();
    }

    @Test
    public void choosePictureAnswersThePickedIdsAndThumbnails() throws Exception {
        String big = image("big.jpg", 400, 400), small = image("small.jpg", 40, 30), third = image("c.jpg", 60, 60);
        // The cursor has a single DATA column holding the three file paths.
        Media.cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        Media.cursor.addRow(new Object[] { big });
        Media.cursor.addRow(new Object[] { small });
        Media.cursor.addRow(new Object[] { third });
        // Registers Media under the media store's authority so the selector's query reaches it.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        AppRule.Calls calls = app.exec("MPicture", "choosePicture", new JSONObject().put("maxCount", 2).put("thumbnailSize", 100));
        Intent started = forResult();
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, started).setup().get();
        GridView grid = selector.findViewById(R.id.gv_photos);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // All three are clicked with maxCount 2, and the counter below still reads 2/2.
            grid.performItemClick(null, i, i);
        }
        // Turning on the original toggle sets isOriginal in the answer.
        selector.findViewById(R.id.original).performClick();
        TextView done = selector.findViewById(R.id.rightBtn);
        assertEquals("完成(2/2)", done.getText().toString());
        done.performClick();
        // Hands the selector's result to the app, as the system would.
        shadowOf(app.activity).receiveResult(started, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        AppRule.await(calls, 1, 10);

        JSONArray data = calls.json().getJSONArray("data");
        assertEquals(2, data.length());
        JSONObject first = data.getJSONObject(0), second = data.getJSONObject(1);
        assertEquals(FileUtil.pathToLocalId(big), first.getString("localResourceId"));
        assertTrue(first.getBoolean("isOriginal"));
        String thumb = FileUtil.localIdToPath(first.getString("localResourceId_thumbnail"));
        assertNotEquals(big, thumb);
        // A 400 px picture with thumbnailSize 100 gives a thumbnail 100 px wide.
        assertEquals(100, BitmapFactory.decodeFile(thumb).getWidth());
        // An image within the thumbnail size is its own thumbnail.
        assertEquals(second.getString("localResourceId"), second.getString("localResourceId_thumbnail"));

        // Cancelled: success with no pictures.
        calls = app.exec("MPicture", "choosePicture");
        // Result code 0 is RESULT_CANCELED, and no data is sent.
        shadowOf(app.activity).receiveResult(forResult(), 0, null);
        AppRule.await(calls, 1, 10);
        assertEquals(0, calls.json().getJSONArray("data").length());
    }

    @Test
    public void previewPictureShowsThePagesAndLoadsTheOriginal() throws Exception {
        String small = image("s.jpg", 50, 50), big = image("b.jpg", 300, 300);
        JSONArray urls = new JSONArray()
                .put(new JSONObject().put("normal", new JSONObject().put("url", "http://127.0.0.1:9/none.jpg")))
                .put(new JSONObject().put("description", "second").put("normal", new JSONObject().put("url", "file://" + small))
                        .put("original", new JSONObject().put("url", "file://" + big).put("size", "88K")));
        // current matches the second url, so the pager opens on page 2 of 2.
        app.exec("MPicture", "previewPicture", new JSONObject().put("current", "file://" + small).put("urls", urls));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, started).setup().get();
        AppRule.idle();
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_percent_app)).getText().toString());
        assertEquals("second", ((TextView) preview.findViewById(R.id.description)).getText().toString());
        TextView original = preview.findViewById(R.id.rightBtn);
        // The button shows the size string given for the original.
        assertEquals("查看原图(88K)", original.getText().toString());
        ViewGroup pages = preview.findViewById(R.id.vp_base_app);
        // The user sees the 50 px picture before asking for its original.
        for (int n = 0; n < 500 && !shows(pages, 50); n++, Thread.sleep(20)) {
            AppRule.idle();
        }
        original.performClick();
        // The button hides once the original has been asked for.
        assertEquals(View.GONE, original.getVisibility());
        // The page then shows the original (300 px) in place of the 50 px picture.
        for (int n = 0; n < 500 && !shows(pages, 300); n++, Thread.sleep(20)) {
            AppRule.idle();
        }
        assertTrue(shows(pages, 300));

        AppRule.Calls calls = app.exec("MPicture", "previewPicture", new JSONObject().put("urls", new JSONArray()));
        // An empty urls array is refused with code -1.
        assertEquals(-1, calls.json().getInt("code"));
    }

    @Test
    public void getPictureByLocalIdKeepsUnderTheSizeGiven() throws Exception {
        String big = image("big.jpg", 300, 300);
        // maxK 8 asks for at most 8 KB. The second id's file does not exist.
        AppRule.Calls calls = app.exec("MPicture", "getPictureByLocalId", new JSONObject().put("maxK", 8)
                .put("localResourceIds", new JSONArray().put(FileUtil.pathToLocalId(big)).put("file:///none.jpg")));
        AppRule.await(calls, 1, 10);
        JSONArray data = calls.json().getJSONArray("data");
        String base64 = data.getJSONObject(0).getString("imgBase64");
        assertTrue(base64.startsWith("data:image/jpg;base64,"));
        // 22 is the length of "data:image/jpg;base64,".
        byte[] jpeg = Base64.decode(base64.substring(22), Base64.DEFAULT);
        // The limit is checked with a 1 KB margin above maxK.
        assertTrue(jpeg.length + " bytes", jpeg.length < 9 * 1024);
        // An unreadable file gives "" at its position instead of failing the whole call.
        assertEquals("", data.getJSONObject(1).getString("imgBase64"));

        // The rule beneath: the size limit lowers the quality only as far as it must.
        assertTrue(PictureUtil.bitmapToString(big, 2000).length() > PictureUtil.bitmapToString(big, 8).length());
        // Thumbnails shrink by the whole ratio of the sides to the size asked for.
        String thumb = new File(app.activity.getFilesDir(), "t.jpg").getPath();
        // 300 px fitted to 150 x 150 shrinks by a ratio of 2 to 150 px.
        assertTrue(PictureUtil.createThumb(big, 150, 150, thumb));
        assertEquals(150, BitmapFactory.decodeFile(thumb).getWidth());
        // createThumb reports false when the source cannot be read.
        assertFalse(PictureUtil.createThumb("/none.jpg", 150, 150, thumb));
        // Without localResourceIds the call is refused with code -1.
        assertEquals(-1, app.exec("MPicture", "getPictureByLocalId", new JSONObject()).json().getInt("code"));
    }

    /**
     * Whether a page of the pager shows a picture of the given width.
     */
    private static boolean shows(ViewGroup pages, int width) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Each pager child holds its image in iv_content_vpp. Intrinsic width is the decoded
            // picture's width, which tells the 50 px picture from the 300 px one.
            Drawable page = ((ImageView) pages.getChildAt(i).findViewById(R.id.iv_content_vpp)).getDrawable();
            if (page != null && page.getIntrinsicWidth() == width) {
                return true;
            }
        }
        return false;
    }

    private static void stroke(TuyaView view, float x0, float y0, float x1, float y1) {
        // All three events share one time, which serves as the down time of the gesture.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The screen draws between touches, which sets the paint's colour.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // The move goes to the midpoint, so the stroke is a line from start to end.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        // The screen draws the view, which bakes the finished strokes into its image.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void graffitiDrawsUndoesAndSaves() throws Exception {
        Bitmap white = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File src = new File(app.activity.getFilesDir(), "w.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppRule.Calls calls = app.exec("MPicture", "graffiti", new JSONObject().put("url", FileUtil.pathToLocalId(src.getPath())).put("thumbnailSize", 60));
        Intent started = forResult();
        EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, started).setup().get();
        AppRule.idle();
        TuyaView tuya = edit.findViewById(R.id.tuya);
        // An exact 400 x 400 size gives the view an area to map touches onto.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        tuya.measure(spec, spec);
        stroke(tuya, 10, 10, 100, 10);
        // The second stroke is drawn with the paint that blue selects.
        edit.findViewById(R.id.blue).performClick();
        stroke(tuya, 10, 60, 100, 60);
        assertTrue(tuya.canUndo());
        // cancel takes back the last stroke, the blue one.
        edit.findViewById(R.id.cancel).performClick();
        // Redraws so the undo reaches the image before saving.
        tuya.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        edit.findViewById(R.id.save).performClick();
        Intent result = shadowOf(edit).getResultIntent();
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("graffitiImageUrl"));
        // The picture is saved at the source's 120 px, not at the 400 px view size.
        assertEquals(120, saved.getWidth());
        // The red stroke stays; the blue one was undone.
        assertTrue(Color.red(saved.getPixel(50, 10)) > 200 && Color.green(saved.getPixel(50, 10)) < 80);
        // The background is white with green at 255, and a blue stroke would lower it, so green
        // above 200 shows that stroke is gone.
        assertTrue(Color.green(saved.getPixel(50, 60)) > 200);
        shadowOf(app.activity).receiveResult(started, shadowOf(edit).getResultCode(), result);
        AppRule.await(calls, 1, 10);
        JSONObject data = calls.json().getJSONObject("data");
        assertEquals(result.getStringExtra("graffitiImageUrl"), FileUtil.localIdToPath(data.getString("localResourceId")));
        // thumbnailSize 60 gives a 60 px wide thumbnail.
        assertEquals(60, BitmapFactory.decodeFile(FileUtil.localIdToPath(data.getString("localResourceId_thumbnail"))).getWidth());

        // A missing url
        calls = app.exec("MPicture", "graffiti", new JSONObject());
        assertEquals(-1, calls.json().getInt("code"));
    }

    /** The graffiti view of the screen opened on the picture at path, measured at w x h. */
    private TuyaView graffiti(String path, int w, int h) throws Exception {
        app.exec("MPicture", "graffiti", new JSONObject().put("url", FileUtil.pathToLocalId(path)));
        EditPhotoActivity edit = AppRule.track(Robolectric.buildActivity(EditPhotoActivity.class, forResult()).setup()).get();
        TuyaView tuya = edit.findViewById(R.id.tuya);
        measure(tuya, w, h);
        return tuya;
    }

    private static void measure(TuyaView tuya, int w, int h) {
        tuya.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    private static Bitmap saved(TuyaView tuya) {
        // The view's context is the EditPhotoActivity that hosts it.
        EditPhotoActivity edit = (EditPhotoActivity) tuya.getContext();
        edit.findViewById(R.id.save).performClick();
        // save writes a file and returns its path in the graffitiImageUrl extra.
        return BitmapFactory.decodeFile(shadowOf(edit).getResultIntent().getStringExtra("graffitiImageUrl"));
    }

    @Test
    public void graffitiClearsItsStrokesAndShowsANewImage() throws Exception {
        TuyaView tuya = graffiti(image("first.jpg", 120, 120), 400, 400);
        // The pixel before any stroke, kept for comparison.
        int before = saved(tuya).getPixel(50, 10);
        stroke(tuya, 10, 10, 100, 10);
        // redo clears the stroke just drawn, so after the redraw the saved pixel matches the one
        // taken before.
        tuya.redo();
        tuya.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(before, saved(tuya).getPixel(50, 10));

        // Loading a new image needs a new measure, and the saved copy then has the new image's 60
        // px width.
        tuya.setTuyaImgUri(image("second.jpg", 60, 40));
        measure(tuya, 400, 400);
        assertEquals(60, saved(tuya).getWidth());
    }

    @Test
    public void graffitiFitsAPhotoTurnedAQuarterInsideTheView() throws Exception {
        String path = image("turned.jpg", 300, 100);
        ExifInterface exif = new ExifInterface(path);
        // Rotating by 90 turns the 300 x 100 photo into one 100 wide and 300 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        TuyaView tuya = graffiti(path, 400, 200);
        // In a 400 x 200 view the height binds: 200 px tall gives a width of 200*100/300, about
        // 66, which is under 100.
        assertEquals(200, tuya.getMeasuredHeight());
        assertTrue(tuya.getMeasuredWidth() < 100);
    }
}
