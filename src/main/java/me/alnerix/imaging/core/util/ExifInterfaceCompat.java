package me.alnerix.imaging.core.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * EXIF helpers for edited images. Orientation is given in degrees, 0 when unknown.
 */
public class ExifInterfaceCompat {

    /**
     * What an edit keeps; sizes are left out, as the pixels change.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP
    };

    public static ExifInterface newInstance(String path) throws IOException {
        return new ExifInterface(path);
    }

    public static int getExifOrientation(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getExifOrientation(String path) {
        try {
            return getExifOrientation(newInstance(path));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The EXIF "yyyy:MM:dd HH:mm:ss" date, or null when there is none.
     */
    public static String getExifDateTime(String path) {
        try {
            return newInstance(path).getAttribute(ExifInterface.TAG_DATETIME);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies src's tags (none when src is null) onto dst and saves dst's file.
     */
    public static void copyExif(ExifInterface src, ExifInterface dst) throws IOException {
        if (src != null) {
            for (String tag : TAGS) {
                String value = src.getAttribute(tag);
                if (value != null) {
                    dst.setAttribute(tag, value);
                }
            }
        }
        dst.saveAttributes();
    }
}
