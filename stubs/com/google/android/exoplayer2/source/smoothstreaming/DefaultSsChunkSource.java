// Stand-in for ExoPlayer 2's DefaultSsChunkSource: its Factory, which MediaUtils builds for SmoothStreaming.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
