// Stand-in for ExoPlayer 2.8's TrackSelectionArray: only a type for the listener callback.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
