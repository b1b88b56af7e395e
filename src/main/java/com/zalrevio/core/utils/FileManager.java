/*
 * Resolves the app's storage locations and moves files. Page paths given as file URLs become plain
 * paths, the hot-update web root and a temp folder are derived from the app's private dirs, and
 * files are exposed to other apps as FileProvider content URIs. Copy walks folders recursively and
 * unzip delegates to ZipUtil; both log failures with Timber instead of throwing.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrevio.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * The app's directories, page paths and file sharing.
 */
public class FileManager {

    /**
     * A page's path ("file://…" or a plain path) as a file system path.
     */
    public static String getAbsolutePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * The web content put in place by hot updates.
     */
    public static String getWwwDir(Context context) {
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    public static Uri getUriForFile(Context context, File file) {
        // The authority must match a provider the app declares as "<package>.FileProvider";
        // FileProvider throws IllegalArgumentException for a file outside its configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
    }

    public static Uri getUriForPath(Context context, String path) {
        return getUriForFile(context, new File(getAbsolutePath(path)));
    }

    /**
     * Copies a file, or a folder with all it holds.
     */
    public static void copy(File src, File dst) {
        // listFiles is non-null only for a readable directory, so it decides between recursing
        // into children and streaming the bytes of a single file.
        File[] children = src.listFiles();
        if (children != null) {
            dst.mkdirs();
            for (File child : children) {
                copy(child, new File(dst, child.getName()));
            }
            return;
        }
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static boolean unZip(File zip, File dir) {
        try {
            return ZipUtil.unzip(zip.getPath(), dir.getPath());
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

}
