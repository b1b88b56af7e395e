// Stand-in for ExoPlayer 2's DataSource: only its Factory type, which the stand-in sources hold.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
