// Stand-in for ExoPlayer 2.8's TrackGroupArray: only a type for the listener callback.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
