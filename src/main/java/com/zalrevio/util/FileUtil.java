package com.zalrevio.util;

import android.content.Context;
import android.os.Environment;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.ydgcxt.file.FileChooseActivity;
import com.zalrevio.ydgcxt.file.FileChooseBean;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Files and folders, and the page's local resource ids ("file://" plus an absolute path).
 */
public class FileUtil {

    private static final String LOCAL_ID_PREFIX = "file://";

    /**
     * The picker's categories, in the order they are listed.
     */
    private static final String[] FILE_TYPES = {"doc", "xls", "ppt", "pdf", "txt", "zip", "cad"};

    /**
     * True when path names an existing regular file.
     */
    public static boolean isFileExists(String path) {
        return FileUtils.isExistFile(path);
    }

    /**
     * A byte count as text: "512B", "1.50KB", "2.25MB", "1.00GB".
     */
    public static String formatFileSize(long size) {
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
     * Fills MySoftDataManager.getFileDatas() with the files received through QQ and WeChat (their
     * receive folders on external storage, sub-folders included) whose extension
     * FileChooseActivity.mapFileType knows: a category row per type, then its files, newest first.
     */
    public static void getSpecificTypeOfFile(Context context) {
        File root = new File(Environment.getExternalStorageDirectory(), "tencent");
        ArrayList<File> files = new ArrayList<File>();
        listFiles(new File(root, "QQfile_recv"), files);
        listFiles(new File(root, "MicroMsg/Download"), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<FileChooseBean> datas = new ArrayList<FileChooseBean>();
        for (String type : FILE_TYPES) {
            int categoryIndex = datas.size();
            for (File file : files) {
                String ext = getFileInfo(file.getPath()).fileExt;
                // Unknown extensions map to "txt" too: only real .txt files count as txt.
                if (type.equals(FileChooseActivity.mapFileType(ext))
                        && (!"txt".equals(type) || "txt".equalsIgnoreCase(ext))) {
                    datas.add(new FileChooseBean(file, type));
                }
            }
            if (datas.size() > categoryIndex) {
                datas.add(categoryIndex, new FileChooseBean(type.toUpperCase(Locale.ROOT)));
            }
        }
        ArrayList<FileChooseBean> fileDatas = MySoftDataManager.getInstance().getFileDatas();
        fileDatas.clear();
        fileDatas.addAll(datas);
    }

    private static void listFiles(File dir, ArrayList<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    listFiles(child, files);
                } else {
                    files.add(child);
                }
            }
        }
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
