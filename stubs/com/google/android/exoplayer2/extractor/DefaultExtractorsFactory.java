// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: no extractors; the platform player demuxes.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
