package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Decoding, rotating, saving and freeing bitmaps.
 */
public class MBitmapUtils {

    /**
     * Largest side a decoded bitmap may have; larger images are sampled down by powers of two.
     * This is the common GPU texture limit, so the result can always be drawn.
     */
    private static final int MAX_SIDE = 4096;

    /**
     * Decodes an image file, sampled down when a side exceeds 4096 pixels. Null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeFile(String path) {
        return decodeFile(path, false);
    }

    /**
     * As decodeFile(String); with mutable true the bitmap can be drawn on with a Canvas.
     */
    public static Bitmap decodeFile(String path, boolean mutable) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The bitmap turned clockwise by the given degrees (as ExifHelper.getOrientation gives them).
     * A multiple of 360 or a null bitmap comes back unchanged; the source is not recycled.
     */
    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to path, creating parent folders. The format follows the extension: ".png"
     * is PNG, ".webp" WEBP, anything else JPEG. quality (0-100) applies to JPEG and WEBP.
     */
    @SuppressWarnings("deprecation")
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException("no bitmap to save");
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String lower = path.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (lower.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (lower.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("cannot encode bitmap to " + path);
            }
            out.flush();
        }
    }

    /**
     * Frees the bitmap's pixels; null and already recycled bitmaps are ignored.
     */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

}
