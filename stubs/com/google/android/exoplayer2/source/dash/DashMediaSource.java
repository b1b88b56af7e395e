// Stand-in for ExoPlayer 2's DashMediaSource: a DASH stream at a uri.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Gives an empty source ignoring the uri, unlike ExoPlayer's, which streams it.
 */
public final class DashMediaSource implements MediaSource {
    public static final class Factory {
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource();
        }
    }
}
