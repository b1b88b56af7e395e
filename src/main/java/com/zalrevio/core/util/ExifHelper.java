package com.zalrevio.core.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Reads a photo's EXIF data.
 */
public class ExifHelper {

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the image upright. Throws
     * IOException when the path is null or the file cannot be read.
     */
    public static int getOrientation(String path) throws IOException {
        if (path == null) {
            throw new IOException("path is null");
        }
        return new ExifInterface(path).getRotationDegrees();
    }

}
