/*
 * Copies a local file or a downloaded http resource into a new MediaStore row in the external
 * images or video collection, chosen by the source uri's extension through MediaUtils.isVideo.
 * storeToMedia inserts the empty row first, then opens its output stream and copies the source
 * into it, deleting the row on each exit that does not return its uri. rethrow lets the http
 * call's checked exceptions reach that cleanup without being wrapped.
 */
package com.zalrevio.plugin.imagebrowser;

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

    private static final String TAG = "MImageBrowser";

    /**
     * Copies the media at uri, read from a file or over http, into a new MediaStore row and
     * returns that row's uri. Returns null when the resolver, the insert, the output stream or the
     * source cannot be obtained. A row inserted but not filled is deleted again.
     */
    public static Uri storeToMedia(Context context, Uri uri) throws IOException {

        ContentResolver resolver = context.getContentResolver();

        if (resolver == null) {
            Log.e(TAG, "storeToMedia: contentResolver is null");
            return null;
        }

        boolean isVideo = MediaUtils.isVideo(uri.toString());
        Uri contentUri = isVideo ?
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();

        // values is still empty here, so the row gets no column from this code; its content comes
        // only through the output stream below.
        Uri insertUri = resolver.insert(contentUri, values);
        if (insertUri == null) {
            Log.e(TAG, "storeToMedia: insert result is null");
            return null;
        }
        try (OutputStream os = resolver.openOutputStream(insertUri)) {
            if (os != null) {
                InputStream inputStream = null;
                try {
                    if (uri.getScheme() != null) {
                        if (uri.getScheme().startsWith("file")) {
                            inputStream = new FileInputStream(uri.getPath());
                        } else if (uri.getScheme().startsWith("http")) {
                            Response response;
                            try {
                                // execute runs the request synchronously on the calling thread.
                                // Its checked exceptions pass through rethrow unwrapped, so the
                                // outer catch still deletes the row.
                                response = OkGo.get(uri.toString()).tag(context).execute();
                            } catch (Exception e) {
                                throw rethrow(e);
                            }
                            if (response != null && response.isSuccessful() && response.body() != null) {
                                inputStream = response.body().byteStream();
                            }
                        }
                    }
                    // Other schemes and failed HTTP responses end here, after the row was already
                    // inserted, so the row is deleted.
                    if (inputStream == null) {
                        Log.e(TAG, "storeToMedia: can't read uri: " + uri);
                        resolver.delete(insertUri, null, null);
                        return null;
                    }
                    byte[] buffer = new byte[8192];
                    int length;
                    // Copies in 8192-byte chunks until read returns -1. A 20000-byte source takes
                    // three reads of 8192, 8192 and 3616 bytes.
                    while ((length = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    MediaScannerConnection.scanFile(context, new String[]{uri.toString()}, null, (path, scannedUri) -> {
                        Log.e(TAG, "storeToMedia: path:" + path + "Uri：" + scannedUri);
                    });
                    return insertUri;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } else {
                Log.e(TAG, "storeToMedia: openOutputStream failed");
                resolver.delete(insertUri, null, null);
            }
        } catch (Exception e) {
            // Any exception from the stream setup, the download or the copy removes the
            // half-written row before it is rethrown. Java's precise rethrow lets the method still
            // declare only IOException.
            resolver.delete(insertUri, null, null);
            throw e;
        }
        // Reached only when openOutputStream returned null.
        return null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves exactly as it came. The
        // RuntimeException return type lets callers write throw rethrow(e) so the compiler sees
        // that branch end.
        throw (T) thrown;
    }

}
