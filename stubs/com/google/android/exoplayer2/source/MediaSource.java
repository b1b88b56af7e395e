// Stand-in for ExoPlayer 2's MediaSource: a media item to play (VideoPlayerHelper plays through the platform's VideoView).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
