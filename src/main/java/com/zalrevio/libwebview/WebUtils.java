/*
 * Static helpers for the web view: locating the www directory, styling views from color strings or
 * image sources, deleting and creating directories, and saving an image to the shared image store.
 * getWwwDir prefers a program path from a host class found by reflection and otherwise falls back
 * to FileManager's www directory. The file helpers ignore the boolean results of delete and
 * mkdirs. saveImage blocks on a Glide load and writes a JPEG through the ContentResolver, asking
 * the media scanner to index it on versions before Android 10.
 */
package com.zalrevio.libwebview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

public class WebUtils {
    public static String getWwwDir(Context context) {
        String wwwDir = "";
        try {
            // Any failure here, such as the class being absent, leaves wwwDir empty and selects
            // the fallback below.
            Class<?> clazz = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method method = clazz.getMethod("getProgramPath");
            Object programPath = method.invoke(null);
            if (programPath != null) {
                String path = String.valueOf(programPath);
                // Adds a slash only when needed, so "/a/b" and "/a/b/" both become "/a/b/www".
                wwwDir = path + (path.endsWith("/") ? "" : "/") + "www";
            }
        } catch (Exception e) {
            // host app class not available, fall back to the local www dir
        }
        if (TextUtils.isEmpty(wwwDir)) {
            AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
            // When an identifier is set, the directory is a subfolder named after it inside
            // FileManager's www directory.
            if (TextUtils.isEmpty(appPrefs.getIdentifier())) {
                wwwDir = FileManager.getWwwDir(context);
            } else {
                wwwDir = new File(FileManager.getWwwDir(context), appPrefs.getIdentifier()).getAbsolutePath();
            }
        }
        // Never returns null, because a null or empty result becomes "".
        return !TextUtils.isEmpty(wwwDir) ? wwwDir : "";
    }

    static void tintColor(ImageView imageView, String color) {
        Drawable drawable = imageView.getDrawable();
        // mutate keeps the tint from spreading to other drawables that share this image's state.
        // An unparseable color string makes parseColor throw IllegalArgumentException.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        imageView.setImageDrawable(drawable);
    }

    static void setBackground(View view, String data) {
        // A value starting with # is parsed as a color. Anything else goes to Glide as an image
        // source and is applied asynchronously once the bitmap arrives.
        if (data.startsWith("#")) {
            view.setBackgroundColor(Color.parseColor(data));
        } else {
            Glide.with(view.getContext())
                    .asBitmap().load(data)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            view.setBackground(new BitmapDrawable(view.getContext().getResources(), resource));
                        }

                        // Does nothing on clear, so the last background set stays on the view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    static void tintProgressColor(ProgressBar progressBar, String color) {
        Drawable drawable = new ColorDrawable(Color.parseColor(color));
        // The ClipDrawable reveals the solid color from the left in proportion to its level, which
        // the ProgressBar sets from the current progress.
        progressBar.setProgressDrawable(new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));
    }

    static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. No
        // failure is reported.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        file.delete();
    }

    static void createDirectory(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return;
            }
            // A regular file at this path is removed so that mkdirs can create the directory along
            // with any missing parents.
            dir.delete();
        }
        dir.mkdirs();
    }

    static boolean saveImage(Context context, String image) throws ExecutionException, InterruptedException {
        // get blocks until the bitmap is loaded, so this must run off the main thread. Load
        // failures surface as ExecutionException.
        Bitmap bitmap = Glide.with(context).asBitmap().load(image).submit().get();
        if (bitmap == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }
        // Inserts an empty row into the external images collection, then writes the bitmap into it
        // as a JPEG at quality 100.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        if (uri == null) {
            return false;
        }
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) {
                return false;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Before Android 10, the saved file's path is passed to the media scanner. For a content
        // URI the path comes from the DATA column; for a file URI it is the URI path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            switch (uri.getScheme()) {
                case ContentResolver.SCHEME_CONTENT:
                    Cursor c = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA},
                            null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String path = c.getString(0);
                            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                        }
                        c.close();
                    }
                    break;
                case ContentResolver.SCHEME_FILE:
                    MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
                    break;
            }
        }
        // Success is reported once the JPEG is written, whether or not a scan ran.
        return true;
    }
}
