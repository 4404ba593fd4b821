// Stand-in for ExoPlayer 2.8's ExoPlaybackException: wraps the source's IOException.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
