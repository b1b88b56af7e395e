// Stand-in for ExoPlayer 2's DefaultDashChunkSource: its Factory, which MediaUtils builds for DASH.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
