// Stand-in for ExoPlayer 2.8's TrackSelector: only a type the player factory accepts.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
