/*
 * Manages the WebSocket to the tracker at the url's "/peer" path, with http mapped to ws and https
 * to wss, trusting only the given certificate for TLS. start makes a new socket and starts the
 * bandwidth limiter's ticks. The socket's callbacks run on the library's thread and are posted to
 * the main looper, where they are ignored unless that socket is still the current one, so a
 * destroyed socket cannot change later state. Text messages set the peer id and open, close or
 * accept Connections kept in a map by peer id. Binary frames carry a sender id and a PackData. A
 * socket close or destroy closes every connection and returns to stopped, after which start may
 * run again.
 */
package cn.jalvivo.peer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keeps this device's WebSocket to the tracker ("/peer"), which gives it a peer id and relays
 * the connections to other peers. Every event is handed on on the main looper.
 */
public class PeerController {
    private static final int STATUS_STOPPED = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_OPEN = 2;

    private final Context context;
    private final URI uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BandwidthLimiter bandwidthLimiter = new BandwidthLimiter(this);
    private final HashMap<String, Connection> connections = new HashMap<>();
    private SSLContext sslContext;
    /**
     * volatile because the socket thread compares it in its callbacks while the main thread writes
     * it.
     */
    private volatile WebSocketClient socket;
    private int status = STATUS_STOPPED;
    private String peerId;
    private OnConnectListener onConnectListener;

    /** url: the tracker's http(s) base; certificate: the PEM certificate trusted for https. */
    public PeerController(Context context, String url, InputStream certificate) throws IOException {
        this.context = context;
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        uri = URI.create(url.replaceFirst("^http", "ws") + "/peer");
        if ("wss".equals(uri.getScheme())) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) makes an empty key store, so the given certificate is the only
                // trust anchor and the system's CAs are not used. The certificate stream is read
                // only for wss.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("tracker",
                        CertificateFactory.getInstance("X.509").generateCertificate(certificate));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (GeneralSecurityException e) {
                // Security failures are wrapped so the constructor declares a single checked type.
                throw new IOException(e);
            }
        }
    }

    public void start() {
        // Calls made while connecting or open do nothing, so start never opens a second socket.
        if (status != STATUS_STOPPED) return;
        status = STATUS_CONNECTING;
        socket = new Socket(uri);
        if (sslContext != null) {
            socket.setSocketFactory(sslContext.getSocketFactory());
        }
        // The limiter ticks from here on. Frames it releases before the handshake completes are
        // dropped by sendBinary.
        bandwidthLimiter.start();
        socket.connect();
    }

    public void destroy() {
        // The socket is taken before stopped() clears the field, so the right one is closed. Its
        // later onClose post then finds socket != this and is ignored.
        WebSocketClient s = socket;
        stopped();
        if (s != null) s.close();
    }

    /** The socket is gone: close every connection and forget the id. */
    private void stopped() {
        socket = null;
        status = STATUS_STOPPED;
        peerId = null;
        bandwidthLimiter.stop();
        // The values are copied because each onClosed calls removeConnection, which changes the
        // map during the loop.
        for (Connection c : new ArrayList<>(connections.values())) {
            c.onClosed();
        }
    }

    public int getStatus() {
        return status;
    }

    public String getPeerId() {
        return peerId;
    }

    public Handler getHandler() {
        return handler;
    }

    public Context getContext() {
        return context;
    }

    public BandwidthLimiter getBandwidthLimiter() {
        return bandwidthLimiter;
    }

    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /** Sends a text frame to the tracker; dropped while the socket is not open. */
    public void send(JSONObject msg) {
        WebSocketClient s = socket;
        if (s != null && s.isOpen()) {
            s.send(msg.toString());
        }
    }

    void sendBinary(byte[] frame) {
        WebSocketClient s = socket;
        if (s != null && s.isOpen()) {
            s.send(frame);
        }
    }

    /** Asks the tracker for a connection to peer id; onOpen or onClose tells how it went. */
    public Connection connect(String id) {
        // An existing Connection for the id is reused, and CONNECT is sent again. If the socket is
        // not open, the request is dropped and the Connection gets no event.
        Connection c = connections.get(id);
        if (c == null) {
            c = new Connection(this, id);
            connections.put(id, c);
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "CONNECT");
            msg.put("dst", id);
            send(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return c;
    }

    void removeConnection(Connection c) {
        // Removes only the entry that is this very object, so a closed older Connection cannot
        // remove a newer one with the same id.
        if (connections.get(c.getPeerId()) == c) {
            connections.remove(c.getPeerId());
        }
    }

    private void onText(JSONObject msg) {
        String type = msg.optString("type");
        if ("OPEN".equals(type)) {
            // Only this message moves status to open. The id is null if the message carries none.
            peerId = msg.optString("id", null);
            status = STATUS_OPEN;
        } else if ("OPENED".equals(type)) {
            Connection c = connections.get(msg.optString("peer"));
            if (c != null) c.onOpened();
        } else if ("CLOSED".equals(type) || "CLOSE".equals(type)) {
            // A message with "src" is looked up by that sender; otherwise the "peer" field names
            // the link.
            Connection c = connections.get(msg.has("src") ? msg.optString("src") : msg.optString("peer"));
            if (c != null) c.onClosed();
        } else if ("CONNECT".equals(type)) {
            // An incoming request: the Connection is reused or made, marked open at once, and then
            // given to the listener. Nothing is sent back from here.
            String src = msg.optString("src");
            Connection c = connections.get(src);
            if (c == null) {
                c = new Connection(this, src);
                connections.put(src, c);
            }
            c.onOpened();
            if (onConnectListener != null) onConnectListener.onPeerConnect(c);
        }
    }

    private void onBinary(String src, PackData data) {
        Connection c = connections.get(src);
        if (c != null) c.onData(data);
    }

    /** The tracker socket: its callbacks come on its own thread and are posted to the main looper. */
    private class Socket extends WebSocketClient {
        Socket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // If destroy ran while the handshake was in progress, this socket is no longer current
            // and closes itself.
            if (socket != this) close(); // destroyed while connecting
        }

        @Override
        public void onMessage(String message) {
            final JSONObject msg;
            try {
                // Text that is not valid JSON is dropped on the socket thread and never posted.
                msg = new JSONObject(message);
            } catch (JSONException e) {
                return;
            }
            handler.post(() -> {
                if (socket == this) onText(msg);
            });
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            final String src;
            final PackData data;
            try {
                // The first byte is the unsigned length of the sender id, matching the frame
                // layout Connection.send writes; a byte of 0xC8 means 200. Any malformed frame is
                // dropped.
                byte[] id = new byte[bytes.get() & 0xff];
                bytes.get(id);
                src = new String(id, StandardCharsets.UTF_8);
                data = PackData.decode(bytes);
            } catch (RuntimeException | PackData.PackException e) {
                return;
            }
            handler.post(() -> {
                if (socket == this) onBinary(src, data);
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            handler.post(() -> {
                // Only the current socket resets the controller, so a close arriving after destroy
                // or a restart is ignored.
                if (socket == this) stopped();
            });
        }

        @Override
        public void onError(Exception ex) {
            if (socket == this) ex.printStackTrace();
        }
    }

    public interface OnConnectListener {
        void onPeerConnect(Connection connection);
    }
}
