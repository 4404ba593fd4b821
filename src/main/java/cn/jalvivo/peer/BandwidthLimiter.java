package cn.jalvivo.peer;

import java.util.ArrayDeque;

/**
 * Caps the bytes the connections send per second. Frames that do not fit wait in order and go
 * out on a later one-second tick; each tick reports the bytes sent in the last second.
 * Runs on the controller's main-looper handler.
 */
public class BandwidthLimiter {
    private final PeerController controller;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private long limit = Long.MAX_VALUE;
    private long budget = Long.MAX_VALUE;
    private long sent = 0;
    private boolean disabled = false;
    private OnBandwidthEvent onBandwidthEvent;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long speed = sent;
            sent = 0;
            // unused budget does not carry over
            budget = Math.min(budget, 0) + limit;
            drain();
            if (onBandwidthEvent != null) {
                onBandwidthEvent.onCurrentSpeed(speed);
            }
            controller.getHandler().postDelayed(this, 1000);
        }
    };

    BandwidthLimiter(PeerController controller) {
        this.controller = controller;
    }

    public void setLimitSpeed(long bytesPerSecond) {
        limit = bytesPerSecond;
        budget = Math.min(budget, limit);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            queue.clear();
        }
    }

    public void setOnBandwidthEvent(OnBandwidthEvent onBandwidthEvent) {
        this.onBandwidthEvent = onBandwidthEvent;
    }

    void send(byte[] frame) {
        if (disabled) return;
        queue.add(frame);
        drain();
    }

    private void drain() {
        // a frame goes when it fits in this second's budget; one larger than a whole second's
        // allowance goes at the start of a second and its excess is paid off by the next ones
        while (!queue.isEmpty() && (queue.peek().length <= budget || budget >= limit)) {
            byte[] frame = queue.poll();
            budget -= frame.length;
            sent += frame.length;
            controller.sendBinary(frame);
        }
    }

    void start() {
        controller.getHandler().removeCallbacks(tick);
        controller.getHandler().postDelayed(tick, 1000);
    }

    void stop() {
        controller.getHandler().removeCallbacks(tick);
        queue.clear();
    }

    public interface OnBandwidthEvent {
        void onCurrentSpeed(long bytesPerSecond);
    }
}
