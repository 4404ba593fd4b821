// Stand-in for ExoPlayer 2.8's DataSource: the reader interface the player pulls bytes through.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Returns the number of bytes that can be read from dataSpec.position on.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Returns the bytes read, 0 when none are available yet, or -1 at the end.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
