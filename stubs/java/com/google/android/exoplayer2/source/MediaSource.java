// Stand-in for ExoPlayer 2.8's MediaSource: only a type the player prepares.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
