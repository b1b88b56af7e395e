package com.zalrevio.core.util;

import android.text.TextUtils;

import java.io.File;

/**
 * File checks.
 */
public class FileUtils {

    /**
     * True when path names an existing regular file; false for null, empty or a folder.
     */
    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

}
