// Stand-in for ExoPlayer 2.8's SimpleExoPlayer: a player that decodes nothing. prepare reads the
// media source's DataSource to the end on a thread of its own; after the first bytes it reports a
// seekable timeline (the length at a nominal 1 Mbit/s), STATE_READY and the first frame. The
// position runs on SystemClock.elapsedRealtime while playing. Callbacks run on the main looper.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final List<VideoListener> videoListeners = new ArrayList<>();
    private Loader loader;
    private boolean released;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    // 0 until the timeline is known. The position is basePositionMs plus the time since
    // baseRealtimeMs while playing.
    private long durationMs;
    private long basePositionMs;
    private long baseRealtimeMs;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        stopLoader();
        synchronized (this) {
            state = STATE_BUFFERING;
            durationMs = 0;
            basePositionMs = 0;
            baseRealtimeMs = SystemClock.elapsedRealtime();
        }
        loader = new Loader(source.getDataSourceFactory().createDataSource(), source.getUri());
        loader.start();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || playWhenReady == this.playWhenReady)
            return;
        synchronized (this) {
            holdPosition();
            this.playWhenReady = playWhenReady;
        }
        for (Player.EventListener l : new ArrayList<>(listeners))
            l.onPlayerStateChanged(playWhenReady, state);
    }

    public synchronized long getCurrentPosition() {
        long position = basePositionMs;
        if (playWhenReady && state == STATE_READY)
            position += SystemClock.elapsedRealtime() - baseRealtimeMs;
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        synchronized (this) {
            basePositionMs = Math.max(durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs, 0);
            baseRealtimeMs = SystemClock.elapsedRealtime();
        }
        mainHandler.post(new Runnable() {
            public void run() {
                if (!released)
                    for (Player.EventListener l : new ArrayList<>(listeners))
                        l.onSeekProcessed();
            }
        });
    }

    public void release() {
        released = true;
        stopLoader();
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            holdPosition();
            state = STATE_IDLE;
        }
    }

    /**
     * Freezes the running position into basePositionMs before playWhenReady or the state changes.
     */
    private void holdPosition() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void stopLoader() {
        if (loader == null)
            return;
        loader.stopped = true;
        // Closing cancels a pending block request; the interrupt ends a read waiting for one.
        try {
            loader.dataSource.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loader.interrupt();
        loader = null;
    }

    /**
     * Runs on the main looper: the first bytes of length arrived.
     */
    private void onLoaded(long length) {
        synchronized (this) {
            holdPosition();
            durationMs = Math.max(length, 0) * 8 / 1000;
            state = STATE_READY;
        }
        Timeline timeline = new Timeline(durationMs);
        for (Player.EventListener l : new ArrayList<>(listeners))
            l.onTimelineChanged(timeline, null, 0);
        for (Player.EventListener l : new ArrayList<>(listeners))
            l.onPlayerStateChanged(playWhenReady, state);
        for (VideoListener l : new ArrayList<>(videoListeners))
            l.onRenderedFirstFrame();
    }

    private void onError(IOException e) {
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (Player.EventListener l : new ArrayList<>(listeners))
            l.onPlayerError(error);
    }

    private final class Loader extends Thread {
        final DataSource dataSource;
        final Uri uri;
        volatile boolean stopped;

        Loader(DataSource dataSource, Uri uri) {
            super("SimpleExoPlayer-loader");
            setDaemon(true);
            this.dataSource = dataSource;
            this.uri = uri;
        }

        /**
         * Posts r to the main looper; it is dropped if this loader was replaced or the player
         * released by then.
         */
        private void postMain(final Runnable r) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (!released && loader == Loader.this)
                        r.run();
                }
            });
        }

        @Override
        public void run() {
            byte[] buffer = new byte[64 * 1024];
            try {
                final long length = dataSource.open(new DataSpec(uri, 0));
                long total = 0;
                // A length of -1 is unknown, so the source is read until it returns -1.
                while (!stopped && (length < 0 || total < length)) {
                    int n = dataSource.read(buffer, 0, buffer.length);
                    if (n == -1)
                        break;
                    if (n == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    if (total == 0) {
                        postMain(new Runnable() {
                            public void run() {
                                onLoaded(length);
                            }
                        });
                    }
                    total += n;
                }
                if (!stopped)
                    dataSource.close();
            } catch (final IOException e) {
                if (!stopped) {
                    postMain(new Runnable() {
                        public void run() {
                            onError(e);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // released
            }
        }
    }
}
