package com.zalrevio.util;

import java.io.IOException;

/**
 * Reads a photo's EXIF data (see com.zalrevio.core.util.ExifHelper).
 */
public class ExifHelper {

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the image upright.
     */
    public static int getOrientation(String path) throws IOException {
        return com.zalrevio.core.util.ExifHelper.getOrientation(path);
    }

}
