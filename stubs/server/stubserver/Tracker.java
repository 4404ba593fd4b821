// Replacement of the tracker server for tests and local runs: NanoHTTPD on 127.0.0.1 serving
// GET /peers (who holds which blocks of a video) and the WebSocket /peer that gives each peer
// an id and relays CONNECT/CLOSE messages and binary frames between peers. Data in memory.
package stubserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracker extends NanoWSD {
    private final String backendUrl;
    private final Map<String, PeerSocket> peers = new LinkedHashMap<>();

    public Tracker(int port, String backendUrl) {
        super("127.0.0.1", port);
        this.backendUrl = backendUrl;
    }

    /** Starts on daemon threads; no read timeout, so idle peer sockets stay open. */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        JSONObject res = new JSONObject();
        try {
            List<String> hash = session.getParameters().get("hash");
            if (!"/peers".equals(session.getUri()) || hash == null) {
                res.put("code", 1).put("msg", "not found");
                return json(Response.Status.NOT_FOUND, res);
            }
            JSONArray providers = new JSONArray();
            providers.put(new JSONObject().put("type", "host").put("url", backendUrl + "/blocks/"));
            synchronized (this) {
                for (PeerSocket p : peers.values()) {
                    JSONArray status = p.status.get(hash.get(0));
                    if (status != null) {
                        providers.put(new JSONObject().put("type", "peer").put("id", p.id).put("status", status));
                    }
                }
            }
            res.put("code", 0).put("providers", providers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(Response.Status.OK, res);
    }

    private static Response json(Response.Status status, JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new PeerSocket(handshake);
    }

    private static void message(PeerSocket to, String... keyValues) {
        try {
            JSONObject msg = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                msg.put(keyValues[i], keyValues[i + 1]);
            }
            to.send(msg.toString());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void onText(PeerSocket from, JSONObject msg) {
        String type = msg.optString("type");
        if ("EXDATA".equals(type)) {
            JSONObject payload = msg.optJSONObject("payload");
            if (payload != null && "status".equals(payload.optString("type"))) {
                from.status.put(payload.optString("hash"), payload.optJSONArray("status"));
            }
        } else if ("CONNECT".equals(type)) {
            String dst = msg.optString("dst");
            PeerSocket to = peers.get(dst);
            if (to == null || to == from) {
                message(from, "type", "CLOSED", "peer", dst);
                return;
            }
            from.links.add(dst);
            to.links.add(from.id);
            message(to, "type", "CONNECT", "src", from.id);
            message(from, "type", "OPENED", "peer", dst);
        } else if ("CLOSE".equals(type)) {
            String dst = msg.optString("dst");
            from.links.remove(dst);
            PeerSocket to = peers.get(dst);
            if (to != null && to.links.remove(from.id)) {
                message(to, "type", "CLOSE", "src", from.id);
            }
        }
    }

    /** Binary frame: byte id length, destination id, data; forwarded with the source id instead. */
    private synchronized void onBinary(PeerSocket from, byte[] frame) {
        int len = frame[0] & 0xff;
        PeerSocket to = peers.get(new String(frame, 1, len, StandardCharsets.UTF_8));
        if (to == null) return;
        byte[] src = from.id.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[1 + src.length + frame.length - 1 - len];
        out[0] = (byte) src.length;
        System.arraycopy(src, 0, out, 1, src.length);
        System.arraycopy(frame, 1 + len, out, 1 + src.length, frame.length - 1 - len);
        try {
            to.send(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void onLeave(PeerSocket peer) {
        if (peers.remove(peer.id) != peer) return;
        for (String id : new ArrayList<>(peer.links)) {
            PeerSocket other = peers.get(id);
            if (other != null && other.links.remove(peer.id)) {
                message(other, "type", "CLOSE", "src", peer.id);
            }
        }
    }

    private class PeerSocket extends WebSocket {
        final String id = UUID.randomUUID().toString();
        final Map<String, JSONArray> status = new HashMap<>();
        final HashSet<String> links = new HashSet<>();

        PeerSocket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            synchronized (Tracker.this) {
                peers.put(id, this);
                message(this, "type", "OPEN", "id", id);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            onLeave(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            if (frame.getOpCode() == WebSocketFrame.OpCode.Binary) {
                onBinary(this, frame.getBinaryPayload());
            } else if (frame.getOpCode() == WebSocketFrame.OpCode.Text) {
                try {
                    onText(this, new JSONObject(frame.getTextPayload()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }
}
