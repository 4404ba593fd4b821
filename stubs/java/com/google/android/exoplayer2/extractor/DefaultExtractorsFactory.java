// Stand-in for ExoPlayer 2.8's DefaultExtractorsFactory: only a type the media source accepts.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
