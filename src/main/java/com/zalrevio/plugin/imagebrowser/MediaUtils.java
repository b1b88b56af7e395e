/*
 * Helpers for the media browser: a file-extension test for video, ExoPlayer media source
 * construction with an optional shared disk cache, and two ways to turn a uri into a path.
 * buildMediaSource lazily creates the single cache through buildVideoCache, then picks the source
 * type from the uri's last path segment.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class MediaUtils {

    /**
     * Created once under double-checked locking in buildMediaSource. volatile makes the fully
     * built cache visible to threads that skip the lock.
     */
    private static volatile Cache sVideoCache;

    private MediaUtils() {
    }

    /**
     * Lower-cases before comparing, so "VIDEO.MP4" counts as a video. Null or empty input returns
     * false, and only the listed suffixes count.
     */
    public static boolean isVideo(String uri){
        if(TextUtils.isEmpty(uri)){
            return false;
        }
        boolean isVideo = false;
        uri = uri.toLowerCase();
        if (
                uri.endsWith(".mp4")
                        || uri.endsWith(".avi")
                        || uri.endsWith(".asf")
                        || uri.endsWith(".mkv")
                        || uri.endsWith(".wmv")
                        || uri.endsWith(".mpeg4")
                        || uri.endsWith(".rm")
                        || uri.endsWith(".mov")
                        || uri.endsWith(".rmvb")
                        || uri.endsWith(".flv")
                ) isVideo = true;
        return isVideo;
    }


    /**
     * Uses the external cache dir when there is one, otherwise the internal cache dir.
     * Least-recently-used entries are evicted once the cache passes 512 * 1024 * 1024 = 536870912
     * bytes.
     */
    private static Cache buildVideoCache(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File cacheSpace = new File(cacheDir, "media_previewer_video_cache");
        return new SimpleCache(cacheSpace, new LeastRecentlyUsedCacheEvictor(512 * 1024 * 1024));
    }

    @SuppressWarnings("deprecation")
    public static MediaSource buildMediaSource(Context context, Uri uri, boolean enableVideoCache) {
        // The cache is built on the first call even when enableVideoCache is false, so later calls
        // that enable it share that same instance.
        if (sVideoCache == null) {
            synchronized (MediaUtils.class) {
                if (sVideoCache == null) {
                    sVideoCache = buildVideoCache(context);
                }
            }
        }
        DataSource.Factory factory = new DefaultDataSourceFactory(context, "MediaPreviewer");
        if (enableVideoCache) {
            // Reads try the cache first and fall back to the default factory's source on a miss.
            factory = new CacheDataSourceFactory(sVideoCache, factory);
        }
        // ExoPlayer infers the type from the segment's extension, for example .mpd as DASH, .m3u8
        // as HLS and an .ism ending as SmoothStreaming. Anything else is TYPE_OTHER and is demuxed
        // by the default extractors.
        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming use the data factory twice: once for media chunks and
                // once, wrapped again, for loading the manifest.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(factory),
                        new DefaultDataSourceFactory(context, null, factory))
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(factory),
                        new DefaultDataSourceFactory(context, null, factory))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(factory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(factory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * 获取sd卡路径
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // Reads the DATA column of the first row. Returns null when the query gives no cursor or
        // no row. The cursor is always closed.
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            // Throws IllegalArgumentException when the result has no DATA column. The finally
            // block still closes the cursor.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String realPath(String uri){

        if (uri != null && uri.startsWith("file")) {
            return Uri.parse(uri).getPath();
        }

        return uri;
    }

}
