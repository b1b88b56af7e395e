/*
 * Saves local or downloaded media into the device's MediaStore. The target collection is chosen
 * from the source's file extension. An empty row is inserted, and its output stream is opened. The
 * source is then opened as either a file path or a synchronous HTTP GET, copied in 8 KB chunks,
 * and followed by a media scan request.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lzy.okgo.OkGo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

public class MediaStoreUtils {
    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "MediaStoreExecutor";

    /**
     * Copies the file or http(s) content at uri into a new MediaStore entry and returns that
     * entry's Uri, or null when any step fails; an entry whose copy fails is deleted again.
     */
    public static Uri storeToMedia(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            Log.e(TAG, "storeToMedia: contentResolver is null");
            return null;
        }

        String pathStr = MediaUtils.isVideo(uri.toString()) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
        // The row is inserted with no metadata; it only reserves an entry to write into.
        Uri mediaUri = resolver.insert(Uri.parse(pathStr), new ContentValues());

        if (mediaUri == null) {
            Log.e(TAG, "storeToMedia: insert result is null");
            return null;
        }

        try (OutputStream out = resolver.openOutputStream(mediaUri)) {
            if (out == null) {
                Log.e(TAG, "storeToMedia: openOutputStream failed");
                return null;
            }

            // The nested try closes the input stream before the output stream.
            try(InputStream in = getUriStream(context, uri)){
                if (in == null) {
                    Log.e(TAG, "storeToMedia: can't read uri: " + uri);
                    // An unreadable source removes the freshly inserted row before returning null.
                    resolver.delete(mediaUri, null, null);
                    return null;
                }

                // Copy the bits from instream to outstream
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                MediaScannerConnection.scanFile(context, new String[]{}, null, (scannedPath, scannedUri) -> {

                    Log.e(TAG, "storeToMedia: path:" + scannedPath + "Uri：" + scannedUri);
                });
            }
        } catch (IOException e) {
            // The entry inserted above is removed, so no empty item stays in the gallery.
            resolver.delete(mediaUri, null, null);
            // Rethrown after cleanup, so the caller sees the I/O failure itself rather than a null
            // result.
            throw e;
        }
        return mediaUri;
    }


    /**
     * 打开 file 或 http(s) uri 对应的输入流，无法读取时返回 null
     */
    private static InputStream getUriStream(Context context, Uri fileUri) throws IOException {
        InputStream in = null;
        // A URI with no scheme, or a scheme other than file or http (for example content), yields
        // null.
        if (fileUri.getScheme() != null) {
            // Prefix matching, so "http" also covers "https".
            if (fileUri.getScheme().startsWith("file")) {
                in = new FileInputStream(fileUri.getPath());
            } else if (fileUri.getScheme().startsWith("http")) {
                // execute() runs the request synchronously and blocks the calling thread until the
                // response arrives.
                Response response = OkGo.get(fileUri.toString())
                        .tag(context).execute();
                // A failed status or a missing body gives null, which the caller treats as an
                // unreadable source.
                if (response != null && response.isSuccessful() && response.body() != null) {
                    in = response.body().byteStream();
                }
            }
        }
        return in;
    }
}
