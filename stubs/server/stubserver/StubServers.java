// Starts the stand-in backend and tracker servers once per JVM, on the ports of the
// l2e.backend and l2e.tracker system properties.
package stubserver;

import java.io.IOException;
import java.net.URI;

public class StubServers {
    private static Backend backend;
    private static Tracker tracker;

    public static synchronized void start() {
        if (backend != null)
            return;
        String backendUrl = System.getProperty("l2e.backend", "http://127.0.0.1:3002");
        String trackerUrl = System.getProperty("l2e.tracker", "http://127.0.0.1:3003");
        try {
            Backend b = new Backend(backendUrl);
            b.start();
            Tracker t = new Tracker(URI.create(trackerUrl).getPort(), backendUrl);
            t.start();
            backend = b;
            tracker = t;
        } catch (IOException e) {
            throw new RuntimeException("cannot start the stub servers", e);
        }
    }

    public static Backend backend() {
        return backend;
    }

    public static Tracker tracker() {
        return tracker;
    }
}
