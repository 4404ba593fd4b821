// Stand-in for ExoPlayer 2.8's ExtractorsFactory: the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
