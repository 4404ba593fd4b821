// Stand-in for ExoPlayer 2.8's Timeline: one seekable window holding one period of a known
// duration.
package com.google.android.exoplayer2;

/**
 * Indices are ignored and only isSeekable and duration are set, while ExoPlayer's timelines fill
 * full entries for each index.
 */
public class Timeline {

    public static final class Window {
        public boolean isSeekable;
    }

    public static final class Period {
        long durationMs;

        public long getDurationMs() {
            return durationMs;
        }
    }

    private final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getPeriodCount() {
        return 1;
    }

    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = true;
        return window;
    }

    public Period getPeriod(int periodIndex, Period period) {
        period.durationMs = durationMs;
        return period;
    }
}
