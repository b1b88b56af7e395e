// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: the user agent and the upstream it reads through.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public final String userAgent;
    public final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
        this.baseFactory = null;
    }

    public DefaultDataSourceFactory(Context context, Object listener, DataSource.Factory baseFactory) {
        this.userAgent = null;
        this.baseFactory = baseFactory;
    }
}
