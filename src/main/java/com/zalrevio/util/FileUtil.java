package com.zalrevio.util;

import android.content.Context;
import android.os.Environment;

import com.zalrevio.core.util.FileUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Files and folders, and the page's local resource ids ("file://" plus an absolute path).
 */
public class FileUtil {

    private static final String LOCAL_ID_PREFIX = "file://";

    /**
     * True when path names an existing regular file.
     */
    public static boolean isFileExists(String path) {
        return FileUtils.isExistFile(path);
    }

    /**
     * A byte count as text: "512B", "1.50KB", "2.25MB", "1.00GB".
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left at that
     * path (also when there was nothing to begin with).
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
        return !file.exists();
    }

    /**
     * Creates the folder (and its parents) when missing. True when it exists as a folder.
     */
    public static boolean checkDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    /**
     * Where the app keeps its downloads and generated files: the external folder when it can be
     * used, otherwise the internal one.
     */
    public static String getStoragePath(Context context) {
        String external = getExternalStoragePath(context);
        return external != null ? external : getInternalStoragePath(context);
    }

    /**
     * The app's own folder on external storage, or null when external storage is not mounted.
     */
    public static String getExternalStoragePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * The app's internal files folder.
     */
    public static String getInternalStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The path of a local resource id ("file://" stripped); any other text is taken as a path
     * already. Null stays null.
     */
    public static String localIdToPath(String localId) {
        if (localId != null && localId.startsWith(LOCAL_ID_PREFIX)) {
            return localId.substring(LOCAL_ID_PREFIX.length());
        }
        return localId;
    }

    /**
     * The local resource id of a path: "file://" plus the path (an id stays as it is). Null stays
     * null.
     */
    public static String pathToLocalId(String path) {
        if (path == null || path.startsWith(LOCAL_ID_PREFIX)) {
            return path;
        }
        return LOCAL_ID_PREFIX + path;
    }

    /**
     * Name (with extension), extension (without the dot; "" when none) and size in bytes of the
     * file at path.
     */
    public static FILE_INFO getFileInfo(String path) {
        FILE_INFO info = new FILE_INFO();
        File file = new File(path);
        info.fileName = file.getName();
        int dot = info.fileName.lastIndexOf('.');
        info.fileExt = dot >= 0 ? info.fileName.substring(dot + 1) : "";
        info.fileSize = file.length();
        return info;
    }

    /**
     * What getFileInfo reports about a file.
     */
    public static class FILE_INFO {

        public String fileName;
        public String fileExt;
        public long fileSize;

    }

}
