// Stand-in for ExoPlayer 2.8's PlaybackParameters: only a type for the listener callback.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
