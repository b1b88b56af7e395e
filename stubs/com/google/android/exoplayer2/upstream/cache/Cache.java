// Stand-in for ExoPlayer 2's Cache: the media cache type.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
