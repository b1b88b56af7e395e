/*
 * Static helpers for media screens: building camera intents and preferring a system app for an
 * action, treating blank or "null" text as empty, reading an image's upright size from its header
 * and EXIF orientation, reformatting date strings and timestamps, turning file URIs into paths,
 * copying a file into the shared media store and rendering a throwable's stack trace as text. The
 * methods share no state. syncToAlbum does blocking reads and writes, so it needs a background
 * thread.
 */
package com.zalrevio.library_photo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.alnerix.imaging.core.util.ExifInterfaceCompat;

import okhttp3.Response;

import timber.log.Timber;

public class CommonUtils {

    /**
     * 拍照
     */
    public static Intent generateCameraIntent(Context context, String action) {
        // No component is set, so the system picks the handler; only the two launch flags are
        // added.
        Intent cameraIntent = new Intent(action);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return cameraIntent;
    }

    /**
     * 跳转系统相机
     */
    public static Intent generateSystemIntent(Context context, String action) {
        Intent intent = new Intent(action);
        PackageManager pm = context.getPackageManager();
        // Lists every activity that can handle the action; with none the bare intent is returned
        // unchanged.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list == null || list.size() <= 0) {
            return intent;
        }
        // 查询系统应用
        for (ResolveInfo info : list) {
            // The first handler whose app carries FLAG_SYSTEM is pinned by package and class name;
            // the launch flags are added only in this case, so without a system handler the intent
            // has neither component nor flags.
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                return intent;
            }
        }
        return intent;
    }

    /**
     * 是否为空
     */
    public static boolean isEmpty(String string) {
        // Both "" and the literal text "null" count as empty, while " " does not, since
        // TextUtils.isEmpty checks only null and length.
        return TextUtils.isEmpty(string) || "null".equals(string);
    }

    /**
     * Reads only the header for width and height, then swaps them for a 90 or 270 orientation, so
     * a 4000x3000 file with orientation 90 returns (3000, 4000).
     */
    public static Point getBitmapSize(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int orientation = ExifInterfaceCompat.getExifOrientation(url);
        if (orientation == 90 || orientation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        return new Point(width, height);
    }

    public static String transformerVideoDate(String date) {
        try {
            Locale locale = Locale.getDefault();
            // Every "Z" becomes " UTC" so the pattern's zone letter can parse it; the result is
            // formatted in the device's default time zone, and a parse failure returns null.
            Date realDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS Z", locale).parse(date.replace("Z", " UTC"));
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", locale)
                    .format(realDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String transformerLongTime(long date) {
        // Formats epoch milliseconds with the same pattern that transformerVideoDate outputs, so
        // both give strings of one shape.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String parsePath(String path) {
        if (!isEmpty(path) && path.startsWith("file")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * 拷贝到相册
     */
    public static void syncToAlbum(Context context, File file) throws IOException {
        Uri inputUri = Uri.fromFile(file);

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Timber.e("contentResolver is null");
            return;
        }

        // The target collection, video or images, is chosen by MediaUtils.isVideo on the URI
        // string.
        Uri insertUri = contentResolver.insert(MediaUtils.isVideo(inputUri.toString()) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

        if (insertUri == null) {
            Timber.e("insert result is null");
            return;
        }

        // The outer catch deletes the inserted row on any failure and rethrows, so the store keeps
        // no half-written entry.
        try (OutputStream outputStream = contentResolver.openOutputStream(insertUri)) {
            if (outputStream == null) {
                Timber.e("openOutputStream failed");
                contentResolver.delete(insertUri, null, null);
                return;
            }
            InputStream inputStream = null;
            try {
                // 按 scheme 打开输入流
                if (inputUri.getScheme() != null) {
                    if (inputUri.getScheme().startsWith("file")) {
                        inputStream = new FileInputStream(inputUri.getPath());
                    } else if (inputUri.getScheme().startsWith("http")) {
                        Response response = OkGo.get(inputUri.toString()).tag(context).execute();
                        if (response != null && response.isSuccessful() && response.body() != null) {
                            inputStream = response.body().byteStream();
                        }
                    }
                }
                // Deletes the empty inserted row when no input can be opened.
                if (inputStream == null) {
                    Timber.e("can't read uri: %s", inputUri);
                    contentResolver.delete(insertUri, null, null);
                    return;
                }
                // copy input to output stream
                byte[] buffer = new byte[8192];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                MediaScannerConnection.scanFile(context, new String[]{}, null, (path, uri) -> {
                    Timber.e("path = %s, uri = %s", path, uri);
                });
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            contentResolver.delete(insertUri, null, null);
            throw e;
        }
    }

    /**
     * Prints the full stack trace into a StringWriter and returns it; getMessage is the fallback
     * only if printing throws, and the writer is closed in finally either way.
     */
    public static String transformThrowable(Throwable e) {
        PrintWriter printWriter = null;
        try {
            StringWriter writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            return writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
        return e.getMessage();
    }
}
