// Stand-in for ExoPlayer 2's DataSource: only its Factory type, which MediaUtils hands to the stand-in sources.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
