// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: reads with a user agent, or through an upstream factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    public DefaultDataSourceFactory(Context context, Object listener, DataSource.Factory baseFactory) {
    }
}
