/*
 * Downloads a URL into a file under the app cache's "requests" folder, named by the hex MD5 of the
 * URL, so one URL always maps to one file. When cache reading is on and the file exists, start
 * reports completion at once. Otherwise a new thread streams the body into a temp file in the same
 * folder and renames it into place only after the whole body has arrived, so a failed download
 * leaves no partial file under the final name. Progress, completion and failure are posted to the
 * main looper and go to whichever listener is set when each one runs. Headers, the cache flag and
 * the listener should be set before start.
 */
package cn.jalvivo.l2ea.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Downloads a URL into a cache file named by the MD5 of the URL. Every callback runs on the main
 * looper and goes to the listener set at that moment.
 */
public class Request {
    public interface OnStatusListener {
        void onProgress(Request request, float progress);
        void onComplete(Request request);
        void onFailed(Exception e);
        void onCancel(Request request);
    }

    /**
     * Static and shared by every Request. Because get calls setup each time, a Request made
     * through get always has this folder, and it exists.
     */
    private static File cacheDir;

    public static void setup(Context context) {
        cacheDir = new File(context.getCacheDir(), "requests");
        cacheDir.mkdirs();
    }

    public static Request get(Context context, String url) {
        setup(context);
        // MD5 gives 16 bytes, so the file name is always 32 lowercase hex characters, whatever the
        // URL holds.
        return new Request(url, new File(cacheDir, md5(url)));
    }

    private final String url;
    private final File file;
    /**
     * Bound to the main looper, so callbacks posted from the download thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> headers = new HashMap<>();
    /**
     * False by default, so start downloads again even when the file is already cached.
     */
    private boolean readCache;
    private OnStatusListener listener;

    private Request(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void setReadCache(boolean readCache) {
        this.readCache = readCache;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setListener(OnStatusListener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return file.getPath();
    }

    public void start() {
        // Even a cache hit posts its completion instead of calling the listener directly. The
        // listener therefore always hears about it after start has returned, just as with a
        // download.
        if (readCache && file.exists()) {
            postComplete();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = null;
                try {
                    // The temp file sits in the target's own folder, so renameTo is a move within
                    // one filesystem. Its prefix is the 32-character hash, which meets
                    // createTempFile's minimum prefix length of 3.
                    temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    for (String key : headers.keySet()) {
                        connection.setRequestProperty(key, headers.get(key));
                    }
                    // This is -1 when the server sends no length. In that case no progress is
                    // posted, only completion.
                    long total = connection.getContentLengthLong();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    byte[] buf = new byte[8192];
                    long loaded = 0;
                    int n;
                    try {
                        while ((n = in.read(buf)) >= 0) {
                            out.write(buf, 0, n);
                            loaded += n;
                            if (total > 0) {
                                // Example: with total 20000, a first read of 8192 bytes posts
                                // 0.4096. Reads may return fewer bytes than the buffer holds, so
                                // the steps vary.
                                postProgress(loaded / (float) total);
                            }
                        }
                    } finally {
                        // These closes run even when a read throws. The exception still reaches
                        // the catch below, which deletes the temp file.
                        out.close();
                        in.close();
                    }
                    // If the first rename fails, the old file is deleted and the rename is tried
                    // once more. A second failure becomes an IOException and is reported through
                    // onFailed.
                    if (!temp.renameTo(file)) {
                        file.delete();
                        if (!temp.renameTo(file)) {
                            throw new IOException("Cannot move download to " + file);
                        }
                    }
                    postComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // temp is null only when createTempFile itself failed, so there is nothing to
                    // delete.
                    if (temp != null) {
                        temp.delete();
                    }
                    postFailed(e);
                }
            }
        }).start();
    }

    private void postProgress(final float progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs on the main thread, not when it was
                // posted. If it has been cleared by then, the event is dropped.
                if (listener != null) {
                    listener.onProgress(Request.this, progress);
                }
            }
        });
    }

    private void postComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Request.this);
                }
            }
        });
    }

    private void postFailed(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(e);
                }
            }
        });
    }

    /**
     * Each byte is masked to 0..255 and printed with two digits, so leading zeros are kept; for
     * example, byte 0x0a becomes "0a". MD5 and UTF-8 are required on every Java platform, so the
     * rethrow only guards against a broken runtime.
     */
    static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
