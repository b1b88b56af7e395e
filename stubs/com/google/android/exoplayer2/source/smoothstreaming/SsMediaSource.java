// Stand-in for ExoPlayer 2's SsMediaSource: a SmoothStreaming stream at a uri.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Gives an empty source ignoring the uri, unlike ExoPlayer's, which streams it.
 */
public final class SsMediaSource implements MediaSource {
    public static final class Factory {
        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
        }

        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource();
        }
    }
}
