/*
 * Loads media thumbnails and previews into ImageViews with Glide, in two hops per request. A
 * worker thread first builds a cache signature from the file's path and modification time, and a
 * main-thread task then starts the Glide request. Each load method records the requested uri for
 * its view in a shared map. The main-thread hop checks that record, so a view reused for a newer
 * uri never receives an older image. Both hops run inside SmartRunnable, which skips the work once
 * the context is gone or its Activity is finishing or destroyed.
 */
package com.zalrevio.library_photo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public class GlideEngine implements ImageEngine {

    /**
     * Runs the signature lookups off the main thread; they may finish in any order, which is why
     * the latest map is checked afterwards.
     */
    private final Executor executor;
    /**
     * Bound to the main looper, where the latest map is read and every Glide request is started.
     */
    private final Handler mainHandler;
    /**
     * The uri each view was last asked to show (main thread only). A load whose lookup finishes
     * after a newer request for the same view is dropped.
     */
    private final Map<ImageView, Uri> latest = new WeakHashMap<>();

    public GlideEngine() {
        executor = AsyncTask.THREAD_POOL_EXECUTOR;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Works in two hops: the cache key is built on a worker thread because it touches the file
     * system, then Glide is started on the main thread. Either hop is dropped if the context has
     * gone away, and the second also if the view has been asked for another uri since.
     */
    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, final Uri uri) {
        // The map is a plain WeakHashMap that is also read in the main-thread hop, so this put
        // must happen on the main thread too; its weak keys let unreferenced views drop out.
        latest.put(imageView, uri);
        executor.execute(new SmartRunnable(context) {
            @Override
            void exec(Context context) {
                // Runs on the worker with the context SmartRunnable has just found alive; the
                // second hop checks that context again before Glide starts.
                final ObjectKey key = new ObjectKey(getSignature(context, uri));
                mainHandler.post(new SmartRunnable(context) {
                    @Override
                    void exec(Context glideContext) {
                        // Compared by reference, not equals, so any later request for this view,
                        // even with an equal Uri, makes this hop stop. Example: a is requested,
                        // then b; when a's lookup finishes, latest holds b and a is skipped.
                        if (latest.get(imageView) != uri) {
                            return;
                        }
                        // The signature makes an edited file at the same uri a new cache entry;
                        // thumbnails are forced to a resize-by-resize square and center-cropped,
                        // with the placeholder shown meanwhile.
                        Glide.with(glideContext)
                                .load(uri)
                                .signature(key)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(placeholder)
                                .override(resize, resize)
                                .centerCrop()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, final Uri uri) {
        // Same two hops, staleness check and request options as loadThumbnail.
        latest.put(imageView, uri);
        executor.execute(new SmartRunnable(context) {
            @Override
            void exec(Context context) {
                final ObjectKey key = new ObjectKey(getSignature(context, uri));
                mainHandler.post(new SmartRunnable(context) {
                    @Override
                    void exec(Context glideContext) {
                        if (latest.get(imageView) != uri) {
                            return;
                        }
                        Glide.with(glideContext)
                                .load(uri)
                                .signature(key)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(placeholder)
                                .override(resize, resize)
                                .centerCrop()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, final Uri uri) {
        // Same flow, but sized resizeX by resizeY, fitted inside rather than cropped, and given
        // high priority over queued thumbnails.
        latest.put(imageView, uri);
        executor.execute(new SmartRunnable(context) {
            @Override
            void exec(Context context) {
                final ObjectKey key = new ObjectKey(getSignature(context, uri));
                mainHandler.post(new SmartRunnable(context) {
                    @Override
                    void exec(Context glideContext) {
                        if (latest.get(imageView) != uri) {
                            return;
                        }
                        Glide.with(glideContext)
                                .load(uri)
                                .signature(key)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(resizeX, resizeY)
                                .priority(Priority.HIGH)
                                .fitCenter()
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, final Uri uri) {
        // Same flow as loadImage, but decoded as an animated GIF and without fitCenter.
        latest.put(imageView, uri);
        executor.execute(new SmartRunnable(context) {
            @Override
            void exec(Context context) {
                final ObjectKey key = new ObjectKey(getSignature(context, uri));
                mainHandler.post(new SmartRunnable(context) {
                    @Override
                    void exec(Context glideContext) {
                        if (latest.get(imageView) != uri) {
                            return;
                        }
                        Glide.with(glideContext)
                                .asGif()
                                .load(uri)
                                .signature(key)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(resizeX, resizeY)
                                .priority(Priority.HIGH)
                                .into(imageView);
                    }
                });
            }
        });
    }

    @Override
    public boolean supportAnimatedGif() {
        return true;
    }

    /**
     * Example: a uri that resolves to /sdcard/a.jpg, last modified at 1234 ms, yields
     * "/sdcard/a.jpg_1234", so overwriting the file changes the key; with no path or no file, the
     * uri string is the key. It touches the file system, and every call is on the worker hop.
     */
    private String getSignature(Context context, Uri uri) {
        String filePath = FileHelper.getPath(context, uri);
        if (TextUtils.isEmpty(filePath)) {
            return uri.toString();
        }
        File file = new File(filePath);
        if (file.exists()) {
            return String.format(Locale.CHINA, "%s_%d", file.getAbsolutePath(), file.lastModified());
        }
        return uri.toString();
    }

    /**
     * Holds its context weakly so a queued task never keeps an Activity alive; run calls exec only
     * with a live context.
     */
    private static abstract class SmartRunnable implements Runnable {

        private final WeakReference<Context> contextRef;

        SmartRunnable(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // Glide.with rejects a destroyed Activity; isDestroyed exists only from API 17, so
            // older devices rely on isFinishing alone.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed()) {
                        return;
                    }
                }
            }
            exec(context);
        }

        abstract void exec(Context context);
    }

}
