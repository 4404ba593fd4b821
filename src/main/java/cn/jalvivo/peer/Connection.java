/*
 * One relayed link to another peer, kept in PeerController's map under the peer's id. send wraps
 * an encoded PackData in a frame addressed to the peer and hands it to the bandwidth limiter,
 * which passes it on to the tracker socket. The controller delivers incoming data and open and
 * close events through onData, onOpened and onClosed. Once closed, the object stays closed: its
 * sends are dropped and it is removed from the controller, so a later connect to the same id makes
 * a new Connection.
 */
package cn.jalvivo.peer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A link to one other peer, relayed by the tracker. Events come on the main looper.
 */
public class Connection {
    private final PeerController controller;
    private final String peerId;
    /**
     * One-way flag, set only in onClosed. Both send and close check it.
     */
    private boolean closed = false;
    private final ArrayList<OnMessage> onMessages = new ArrayList<>();
    private final ArrayList<OnConnectionEvent> connectionEvents = new ArrayList<>();

    Connection(PeerController controller, String peerId) {
        this.controller = controller;
        this.peerId = peerId;
    }

    /** Sends one PackData to the peer: byte id length, the id, then the data. */
    public void send(PackData data) {
        if (closed) return;
        byte[] id = peerId.getBytes(StandardCharsets.UTF_8);
        byte[] body = data.encode();
        byte[] frame = new byte[1 + id.length + body.length];
        // The id length is stored in one byte, so ids must be at most 255 UTF-8 bytes for the
        // receiver's "& 0xff" read to give it back. Example: id "abc" gives the frame 3, 'a', 'b',
        // 'c', then the body.
        frame[0] = (byte) id.length;
        System.arraycopy(id, 0, frame, 1, id.length);
        System.arraycopy(body, 0, frame, 1 + id.length, body.length);
        controller.getBandwidthLimiter().send(frame);
    }

    public void close() {
        if (closed) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "CLOSE");
            msg.put("dst", peerId);
            // The tracker is asked to close the link. The local close below happens either way,
            // even if the controller drops this message because the socket is not open.
            controller.send(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onClosed();
    }

    public void registerOnMessage(OnMessage l) {
        if (!onMessages.contains(l)) onMessages.add(l);
    }

    public void removeOnMessage(OnMessage l) {
        onMessages.remove(l);
    }

    public void registerConnectionEvent(OnConnectionEvent l) {
        if (!connectionEvents.contains(l)) connectionEvents.add(l);
    }

    public void removeConnectionEvent(OnConnectionEvent l) {
        connectionEvents.remove(l);
    }

    String getPeerId() {
        return peerId;
    }

    void onOpened() {
        // The list is copied so a listener can register or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (OnConnectionEvent l : new ArrayList<>(connectionEvents)) {
            l.onOpen();
        }
    }

    /** Closed by us, the other side or the tracker: forget it and report onClose once. */
    void onClosed() {
        if (closed) return;
        closed = true;
        // Removal comes before the onClose listeners, so a listener that calls controller.connect
        // for the same id gets a fresh Connection.
        controller.removeConnection(this);
        for (OnConnectionEvent l : new ArrayList<>(connectionEvents)) {
            l.onClose();
        }
    }

    void onData(PackData data) {
        for (OnMessage l : new ArrayList<>(onMessages)) {
            l.onMessage(this, data);
        }
    }

    public interface OnMessage {
        void onMessage(Connection connection, PackData data);
    }

    public interface OnConnectionEvent {
        void onOpen();

        void onClose();
    }
}
