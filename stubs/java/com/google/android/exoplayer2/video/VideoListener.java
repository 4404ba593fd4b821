// Stand-in for ExoPlayer 2.8's VideoListener: the video callbacks of the player.
package com.google.android.exoplayer2.video;

public interface VideoListener {

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
}
