// Stand-in for ExoPlayer 2.8's LoadControl: only a type the player factory accepts.
package com.google.android.exoplayer2;

public interface LoadControl {
}
