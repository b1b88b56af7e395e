package com.zalrevio.util;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Bitmap decoding and saving for the legacy screens (the work is in
 * com.zalrevio.core.util.MBitmapUtils).
 */
public class MBitmapUtils {

    /**
     * Decodes an image file (sampled down when a side exceeds 4096 pixels); with mutable true the
     * bitmap can be drawn on. The result is never null; its bitmap is null when the file cannot be
     * decoded.
     */
    public static BitmapEntity decodeFileEntity(String path, boolean mutable) {
        BitmapEntity entity = new BitmapEntity();
        entity.bitmap = com.zalrevio.core.util.MBitmapUtils.decodeFile(path, mutable);
        return entity;
    }

    /**
     * Writes the bitmap to path (PNG for ".png", WEBP for ".webp", otherwise JPEG at quality).
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        com.zalrevio.core.util.MBitmapUtils.bitmapSaveToFile(bitmap, path, quality);
    }

    /**
     * A decoded image.
     */
    public static class BitmapEntity {

        public Bitmap bitmap;

    }

}
