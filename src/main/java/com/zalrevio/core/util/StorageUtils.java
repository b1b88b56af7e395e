package com.zalrevio.core.util;

import android.content.Context;
import android.os.Environment;

import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;
import com.zalrevio.core.utils.FileManager;

import java.io.File;

/**
 * The app's directories for images and web content.
 */
public class StorageUtils {

    /**
     * Below this many free bytes the external storage counts as full.
     */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    /**
     * The images folder on external storage (the app's own Pictures folder), created if needed.
     */
    public static String getImagesDir(Context context) throws NoSdcardException, SdcardNoSpaceException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSdcardException("external storage is not mounted");
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            throw new NoSdcardException("external storage is not available");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new NoSdcardException("cannot create " + dir);
        }
        if (dir.getUsableSpace() < MIN_FREE_BYTES) {
            throw new SdcardNoSpaceException("not enough space in " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * The external images folder when it can be used, otherwise "images" under the app's internal
     * files folder.
     */
    public static String getAvailableImagesDir(Context context) {
        try {
            return getImagesDir(context);
        } catch (NoSdcardException | SdcardNoSpaceException e) {
            File dir = new File(context.getFilesDir(), "images");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }
    }

    /**
     * The folder that holds the web content folder www (FileManager.getWwwDir): its caller
     * appends paths that begin with "www/".
     */
    public static String getWwwDir(Context context) {
        return new File(FileManager.getWwwDir(context)).getParent();
    }

}
