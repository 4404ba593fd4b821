// Replacement for codebutler's android-websockets WebSocketClient: hands on to Java-WebSocket.
// Callbacks run on the socket's own thread.
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    final URI uri;
    final Listener listener;
    org.java_websocket.client.WebSocketClient socket;

    /**
     * extraHeaders is ignored, so no extra headers go with the handshake, unlike the library's
     * client, which sends them.
     */
    public WebSocketClient(URI uri, Listener listener, List<?> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
    }

    public void connect() {
        // a Java-WebSocket client connects once, so each connect gets a new one
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        socket.connect();
    }

    public void disconnect() {
        if (socket != null) {
            socket.close();
        }
    }
}
