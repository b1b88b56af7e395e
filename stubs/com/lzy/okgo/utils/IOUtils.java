// Stand-in for OkGo's IOUtils: small file and stream helpers.
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;

public final class IOUtils {
    private IOUtils() {
    }

    /** Closes the stream, ignoring null and any error. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // quietly
        }
    }

    /** Creates the folder with its parents; true if it exists as a folder afterwards. */
    public static boolean createFolder(String folderPath) {
        return folderPath != null && createFolder(new File(folderPath));
    }

    /** Creates the folder with its parents; true if it exists as a folder afterwards. */
    public static boolean createFolder(File folder) {
        if (folder == null) {
            return false;
        }
        return folder.isDirectory() || folder.mkdirs() || folder.isDirectory();
    }

    /** Deletes the file, or the folder with everything in it; true if nothing is left. */
    public static boolean delFileOrFolder(String path) {
        return path == null || delFileOrFolder(new File(path));
    }

    /** Deletes the file, or the folder with everything in it; true if nothing is left. */
    public static boolean delFileOrFolder(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delFileOrFolder(child);
                }
            }
        }
        return file.delete();
    }
}
