/*
 * Keeps a set of block providers built from a JSON array, namely remote peers reached through a
 * PeerController and HTTP hosts, and serves block requests, each a hash plus an index, by trying a
 * connected peer first and falling back to hosts. setProviders rebuilds the lists, reusing
 * existing Provider objects by key, disconnects peers that are no longer listed and then calls
 * connect, which opens a few new peer connections per call while moving along the peer list
 * through connectOffset. Every request goes through loadWithProvider, whose loadings list stops
 * one provider from serving two requests at once. Peer fetches a block piece by piece over its
 * Connection with a per-piece timer. Host fetches a block in one HTTP GET on a background thread
 * and posts the result back through a Handler.
 */
package cn.jalvivo.l2ea.source;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.peer.Connection;
import cn.jalvivo.peer.PackData;
import cn.jalvivo.peer.PeerController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Providers {

    /**
     * Peers accepted by the last setProviders call, in list order; connect walks this list by
     * position.
     */
    private ArrayList<Peer> peers = new ArrayList<>();
    private ArrayList<Provider> hosts = new ArrayList<>();
    /**
     * Maps a peer id or a host or stream url to its Provider, so the next setProviders call can
     * reuse the same object and keep its level and connection.
     */
    private HashMap<String, Provider> providersIndex = new HashMap<>();
    /**
     * Peers that connect has started and that have not been disabled; load only looks for
     * connected peers here.
     */
    private ArrayList<Peer> connecting = new ArrayList<>();
    /**
     * Providers with a request in flight; an entry is removed when that provider's completion
     * callback runs.
     */
    private ArrayList<Provider> loadings = new ArrayList<>();


    private PeerController peerController;
    /**
     * Position in peers where the next connect call resumes, so repeated calls spread new
     * connections over the whole list.
     */
    private int connectOffset = 0;

    public Providers(PeerController peerController) {
        this.peerController = peerController;
    }

    /**
     * The old index is kept aside so that an entry listed again keeps its object. Entries that
     * fail to parse are skipped and the rest are still read.
     */
    public void setProviders(JSONArray datas) {
        HashMap<String, Provider> oldIndex = providersIndex;
        peers.clear();
        hosts.clear();
        providersIndex = new HashMap<>();
        int len = datas.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject data = datas.getJSONObject(i);
                String type = Tools.readFrom(data, "type");
                String key = null;
                if ("peer".equals(type)) {
                    key = Tools.readFrom(data, "id");
                } else if ("stream".equals(type) || "host".equals(type)) {
                    key = Tools.readFrom(data, "url");
                }
                // key is set only for the three types that Provider.from recognizes, so from never
                // returns null here.
                if (key != null) {
                    Provider pro;
                    if (oldIndex.containsKey(key)) {
                        pro = oldIndex.get(key);
                        pro.update(data);
                    } else {
                        pro = Provider.from(data, peerController.getContext());
                    }
                    if (pro.getType() == Provider.TYPE_PEER) {
                        // Our own id is left out, and if the controller has no peer id yet, no
                        // peer is added at all.
                        if (this.peerController.getPeerId() != null && !this.peerController.getPeerId().equals(key)) {
                            peers.add((Peer) pro);
                            providersIndex.put(key, pro);
                        }
                    } else {
                        hosts.add(pro);
                        providersIndex.put(key, pro);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // peers no longer listed give up their connection and their place in connecting
        for (Peer peer : new ArrayList<>(connecting)) {
            // contains compares by identity, and a peer listed again is the same object taken from
            // oldIndex, so it stays connected.
            if (!peers.contains(peer)) {
                peer.disconnect();
                connecting.remove(peer);
            }
        }

        connect();
    }

    /**
     * Starts at most six new connections per call and stops once ten peers are connecting; only
     * peers still in STATUS_UNCHECK are started, so one that has been tried is skipped.
     */
    private void connect() {
        int count = 0;
        if (peers.size() > 0) {
            // Wraps the offset only here, at the start: with eight peers and an offset of 8,
            // scanning restarts at 0. Within one call the scan runs to the end of the list and
            // does not wrap.
            connectOffset %= peers.size();
            while (connectOffset < peers.size() && connecting.size() < 10) {
                Peer peer = peers.get(connectOffset);
                if (!connecting.contains(peer) && peer.getCheckStatus() == Peer.STATUS_UNCHECK) {
                    peer.connect(this.peerController);
                    connecting.add(peer);
                    // The listener takes a disabled peer out of connecting, which frees a slot for
                    // the next connect call.
                    peer.setOnPeerStatus(new Peer.OnPeerStatus() {
                        @Override
                        public void onPeerStatus(Peer peer, int checkStatus) {
                            if (checkStatus == Peer.STATUS_DISABLE) {
                                connecting.remove(peer);
                            }
                        }
                    });
                    count++;
                    // The break skips the increment below, so the next call starts on this same
                    // peer, which is then skipped because it is already in connecting.
                    if (count > 5) break;
                }
                connectOffset++;
            }
        }
    }

    /**
     * Returns true only when the provider is idle and check reports that it has the block. On
     * true, onComplete is called once, after the provider has been taken out of loadings.
     */
    private boolean loadWithProvider(final Provider provider, final String hash, final int idx, final Provider.OnLoadComplete onComplete) {
        if (!loadings.contains(provider) && provider.check(hash,idx)) {
            loadings.add(provider);
            provider.load(hash, idx, new Provider.OnLoadComplete() {
                @Override
                public void onLoadComplete(boolean success, byte[] buffer) {
                    loadings.remove(provider);
                    onComplete.onLoadComplete(success, buffer);
                }
            });
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns true if some provider took the request, and onComplete then fires once. On false,
     * onComplete is never called and the caller must handle the miss itself.
     */
    public boolean load(final String hash, final int idx, final Provider.OnLoadComplete onComplete) {
        // Calling connect first lets each request top up the pool of peer connections.
        connect();
        Provider.OnLoadComplete peerComplete = new Provider.OnLoadComplete() {
            @Override
            public void onLoadComplete(boolean success, byte[] buffer) {
                if (!success) {
                    // A peer failure falls back to the hosts, and if every host is busy or
                    // declines, the failure is passed on to the caller.
                    if (!loadWithHost(hash, idx, onComplete)) onComplete.onLoadComplete(false, null);
                } else {
                    onComplete.onLoadComplete(success, buffer);
                }
            }
        };
        // Only the first connected peer that accepts is used; peers still connecting are passed
        // over.
        for (Peer peer : connecting) {
            if (peer.getCheckStatus() == Peer.STATUS_CONNECTED) {
                if (loadWithProvider(peer, hash, idx, peerComplete)) {
                    Log.i("Loading", "Request peer " + hash + " " + idx);
                    return true;
                }
            }
        }
        return loadWithHost(hash, idx, onComplete);
    }

    /**
     * Tries hosts in list order and stops at the first that accepts.
     */
    private boolean loadWithHost(String hash, int idx, Provider.OnLoadComplete onComplete) {
        for (Provider provider : hosts) {
            if (loadWithProvider(provider, hash, idx, onComplete)) return true;
        }
        return false;
    }
    /**
     * Disconnects every listed peer and empties all lists, so a later load finds no provider until
     * setProviders is called again.
     */
    public void complete(){
        for(Peer peer:peers){
            peer.disconnect();
        }
        peers.clear();
        hosts.clear();
        providersIndex.clear();
        connecting.clear();
        loadings.clear();
    }

    /**
     * Common base for peers, hosts and streams: a type tag, a level score and an asynchronous load
     * that reports through OnLoadComplete.
     */
    public static abstract class Provider {

        public static final int TYPE_PEER = 1;
        public static final int TYPE_HOST = 2;
        public static final int TYPE_STREAM = 3;

        private int type;
        /**
         * Score kept within [-10, 10] by levelUp and levelDown. Hosts and streams start at 3 and
         * peers at -1.
         */
        protected float level;

        public Provider(int type) {
            this.type = type;
            level = 0.0f;
        }

        public float levelDown() {
            return levelDown(1.0f);
        }

        public float levelDown(float delta) {
            level = Math.max(level - delta, -10.0f);
            return level;
        }

        public float levelUp() {
            return levelUp(1.0f);
        }

        public float levelUp(float delta) {
            level = Math.min(level + delta, 10.0f);
            return level;
        }

        /**
         * The default accepts every block; Peer overrides this with its availability bitmap.
         */
        public boolean check(String hash, int idx) {
            return true;
        }

        /**
         * Returns null for an unknown or missing type.
         */
        public static Provider from(JSONObject data, Context context) {
            String type = Tools.readFrom(data, "type");
            if ("peer".equals(type)) {
                return new Peer(data, context);
            } else if ("stream".equals(type)) {
                return new Stream(data, context);
            } else if ("host".equals(type)) {
                return new Host(data, context);
            } else {
                return null;
            }
        }

        public int getType() {
            return type;
        }

        public float getLevel() {
            return level;
        }

        /**
         * Does nothing by default; subclasses reload their own fields from the new entry.
         */
        public void update(JSONObject data) {

        }

        public abstract void load(String hash, int idx, OnLoadComplete onComplete);

        public interface OnLoadComplete {
            void onLoadComplete(boolean success, byte[] buffer);
        }
    }

    /**
     * Provider that downloads a block over HTTP from a url taken from the entry.
     */
    public static class Host extends Provider {
        String url;
        Context context;

        public Host(JSONObject data, Context context) {
            super(Provider.TYPE_HOST);
            url = Tools.readFrom(data, "url");
            this.level = 3.0f;
            this.context = context;
        }

        @Override
        public void update(JSONObject data) {
            url = Tools.readFrom(data, "url");
        }

        @Override
        public void load(final String hash, final int idx, final OnLoadComplete onComplete) {
            // new Handler() binds to the Looper of the thread calling load, so the callback later
            // runs on that thread, and that thread must have a Looper.
            RequestThread thread = new RequestThread(url + hash + "/" + MC.encrypt(hash, idx), new Handler());
            thread.setOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onSuccess(byte[] data) {
                    Log.i("BlocksManager", "load from host " + hash + " index " + idx);
                    onComplete.onLoadComplete(true, data);
                }

                @Override
                public void onFailed(Exception e) {
                    onComplete.onLoadComplete(false, null);
                }
            });
            thread.start();
        }

        /**
         * Performs one GET off the calling thread and hands the body or the exception to the
         * listener through the handler.
         */
        private class RequestThread extends Thread {
            String url;
            OnCompleteListener onCompleteListener;
            Handler handler;
            HttpURLConnection connection;

            public RequestThread(String url, Handler handler) {
                this.url = url;
                this.handler = handler;
            }

            public void setOnCompleteListener(OnCompleteListener l) {
                onCompleteListener = l;
            }

            @Override
            public void run() {
                try {
                    URL uri = new URL(url);
                    connection = (HttpURLConnection) uri.openConnection();
                    // Waits 10 s to connect and 20 s between reads; a timeout throws and is
                    // reported through onFailed.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
                    connection.setRequestProperty("Referer", "https://video.example");
                    // HttpURLConnection throws here for HTTP error statuses, so those also end in
                    // onFailed.
                    InputStream in = connection.getInputStream();
                    // Reads in 5 KB chunks until end of stream, so the whole body is held in
                    // memory before it is delivered.
                    int len = 1024 * 5;
                    byte[] buffer = new byte[len];
                    int readed = 0;
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    while ((readed = in.read(buffer)) != -1) {
                        bao.write(buffer, 0, readed);
                    }
                    in.close();
                    final byte[] buf = bao.toByteArray().clone();
                    bao.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onCompleteListener != null) {
                                onCompleteListener.onSuccess(buf);
                            }
                        }
                    });

                } catch (Exception e) {
                    handler.post(() -> {
                        if (onCompleteListener != null) {
                            onCompleteListener.onFailed(e);
                        }
                    });
                } finally {
                    // Runs on both success and failure, so the connection is released whichever
                    // callback was posted.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }

        private interface OnCompleteListener {
            void onSuccess(byte[] buffer);

            void onFailed(Exception e);
        }
    }

    /**
     * Provider for entries of type stream, holding only the url from the entry.
     */
    public static class Stream extends Provider {
        String url;
        Context context;

        public Stream(JSONObject data, Context context) {
            super(Provider.TYPE_STREAM);
            url = Tools.readFrom(data, "url");
            this.level = 3.0f;
            this.context = context;
        }

        @Override
        public void load(String hash, int idx, OnLoadComplete onComplete) {
            // Loading from streams is not implemented.
        }

        @Override
        public void update(JSONObject data) {
            url = Tools.readFrom(data, "url");
        }
    }

    /**
     * Provider reached through a peer Connection. The status array tells which blocks the peer
     * holds, and checkStatus follows the connection from unchecked through connecting to connected
     * or disabled.
     */
    public static class Peer extends Provider implements Connection.OnConnectionEvent {

        public static final int STATUS_UNCHECK = 0;
        public static final int STATUS_CONNECTING = 1;
        public static final int STATUS_DISABLE = 2;
        public static final int STATUS_CONNECTED = 3;

        Context context;
        String id;
        int[] status;
        Connection connection;
        int checkStatus = STATUS_UNCHECK;
        PeerController peerController;

        /**
         * Message field values shared with the remote peer: message types, response codes and
         * piece status.
         */
        class DT {
            public static final String TYPE_REQUEST = "request";
            public static final String TYPE_RESPONSE = "response";
            public static final String TYPE_INFO = "info";

            public static final int CODE_DATA = 0;
            public static final int CODE_NONE = 1;
            public static final int CODE_ERROR = 2;
            public static final int CODE_TIMEOUT = 3;

            public static final int STATUS_CONTINUE = 0;
            public static final int STATUS_FINISH = 1;
        }


        public Peer(JSONObject data, Context context) {
            super(Provider.TYPE_PEER);
            id = Tools.readFrom(data, "id");
            try {
                JSONArray arr = data.getJSONArray("status");
                int len = arr.length();
                // A non-integer entry reads as 0, meaning no blocks in that group. If the status
                // array is missing, status stays null and check rejects every index.
                status = new int[len];
                for (int i = 0; i < len; i++) {
                    try {
                        status[i] = arr.getInt(i);
                    } catch (JSONException e) {
                        status[i] = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The starting score of -1 is below zero, so the first timeout of a request disables a
            // new peer (-1 - 0.5 = -1.5). After two finished loads (score 1.0), a timeout leaves
            // 0.5 and the piece is retried instead.
            this.level = -1.0f;
            this.context = context;
        }

        @Override
        public void update(JSONObject data) {
            id = Tools.readFrom(data, "id");
            try {
                // A missing array throws before status is replaced, so the previous bitmap is
                // kept.
                JSONArray arr = data.getJSONArray("status");
                int len = arr.length();
                status = new int[len];
                for (int i = 0; i < len; i++) {
                    try {
                        status[i] = arr.getInt(i);
                    } catch (JSONException e) {
                        status[i] = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getCheckStatus() {
            return checkStatus;
        }

        /**
         * Fires the listener only on a real change. The listener runs before the field is set, so
         * getCheckStatus still returns the old value inside it.
         */
        public void setCheckStatus(int checkStatus) {
            if (this.checkStatus != checkStatus) {
                if(onPeerStatus!=null) onPeerStatus.onPeerStatus(this,checkStatus);
                this.checkStatus = checkStatus;
            }
        }

        @Override
        public void load(String hash, int index, OnLoadComplete onComplete) {
            DataLoader loader = new DataLoader(hash, index, onComplete);
            loader.start();
        }

        /**
         * Fetches one block in numbered pieces: each request carries the piece number n and a
         * fresh did, and pieces are collected until a reply says STATUS_FINISH.
         */
        private class DataLoader implements Connection.OnMessage {
            String hash;
            int index;
            int did;
            OnLoadComplete onLoadComplete;
            int loadingOffset = 0;
            ArrayList<byte[]> buffers = new ArrayList<>();
            int retryCount = 0;
            Runnable timerRunnable = new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            };

            public DataLoader(String hash, int index, OnLoadComplete onComplete) {
                this.hash = hash;
                this.index = index;
                this.onLoadComplete = onComplete;
            }

            private boolean load(int offset) {
                // did falls in 0..79999. Replies carrying another did, such as late replies to an
                // earlier attempt, are ignored.
                did = (int) (Math.random() * 80000.0f);
                peerController.getHandler().postDelayed(timerRunnable, 10000);
                try {
                    PackData data = new PackData();
                    data.put("type", DT.TYPE_REQUEST);
                    data.put("index", index);
                    data.put("hash", hash);
                    data.put("did", did);
                    data.put("n", offset);
                    // removeCallbacks in setTimeout clears every pending post of timerRunnable,
                    // including the one just made, so a single 10 s timer covers each piece
                    // request.
                    setTimeout();
                    connection.send(data);
                    return true;
                } catch (PackData.PackException e) {
                    e.printStackTrace();
                }
                return false;
            }

            public void start() {
                loadingOffset = 0;
                // The message listener is registered only after the first request has been sent;
                // if sending fails, the caller hears failure at once.
                if (load(loadingOffset)) {
                    connection.registerOnMessage(this);
                } else {
                    onLoadComplete.onLoadComplete(false, null);
                }
            }

            private void setTimeout() {
                clearTimeout();
                peerController.getHandler().postDelayed(timerRunnable, 10000);
            }

            private void clearTimeout() {
                peerController.getHandler().removeCallbacks(timerRunnable);
            }

            /**
             * Allows up to three retries per loader, and each retry lowers the score by 0.5. A
             * score below zero closes the connection and disables the peer, and the Providers
             * listener then takes it out of connecting.
             */
            private void onTimeout() {
                if (retryCount < 3) {
                    retryCount++;
                    if (levelDown(0.5f) < 0) {
                        connection.close();
                        setCheckStatus(STATUS_DISABLE);
                        onLoadComplete.onLoadComplete(false, null);
                        connection.removeOnMessage(this);
                    } else {
                        // Resends the same piece with a new did, so a slow reply to the lost
                        // attempt cannot be mixed in.
                        if (load(loadingOffset)) {

                        } else {
                            onLoadComplete.onLoadComplete(false, null);
                            connection.removeOnMessage(this);
                        }
                    }
                } else {
                    onLoadComplete.onLoadComplete(false, null);
                    connection.removeOnMessage(this);
                }

            }

            @Override
            public void onMessage(Connection sender, PackData data) {
                String type = data.get("type").stringValue();
                if (DT.TYPE_RESPONSE.equals(type)) {
                    int code = data.get("code").intValue();
                    switch (code) {
                        case DT.CODE_DATA:
                            int did = data.get("did").intValue();
                            // Only CODE_DATA is matched against did; CODE_NONE below ends the
                            // request whatever its did.
                            if (this.did == did) {
                                buffers.add(data.get("buffer").bufferValue());
                                int status = data.get("status").intValue();
                                if (status == DT.STATUS_FINISH) {
                                    levelUp();
                                    // Joins the pieces in arrival order: pieces of 3 and 5 bytes
                                    // give an 8-byte buffer, with the second piece copied at
                                    // offset 3.
                                    int len = 0;
                                    for (byte[] bf : buffers) {
                                        len += bf.length;
                                    }
                                    byte[] buf = new byte[len];
                                    len = 0;
                                    for (byte[] bf : buffers) {
                                        System.arraycopy(bf, 0, buf, len, bf.length);
                                        len += bf.length;
                                    }
                                    clearTimeout();
                                    buffers.clear();
                                    connection.removeOnMessage(this);
                                    if (onLoadComplete != null) {
                                        Log.i("BlocksManager", "load peer " + hash + " index " + index);
                                        onLoadComplete.onLoadComplete(true, buf);
                                    }
                                } else {
                                    // Asks for the next piece, and load restarts the timer for it.
                                    loadingOffset++;
                                    if (load(loadingOffset)) {

                                    } else {
                                        clearTimeout();
                                        connection.removeOnMessage(this);
                                        onLoadComplete.onLoadComplete(false, null);
                                    }
                                }
                            }
                            break;
                        // The peer does not have the block, so the request fails at once and
                        // load's peer callback falls back to the hosts.
                        case DT.CODE_NONE:
                            clearTimeout();
                            connection.removeOnMessage(this);
                            onLoadComplete.onLoadComplete(false, null);
                            break;
                        // No action is taken, so the piece timer decides between retry and
                        // failure.
                        case DT.CODE_ERROR:
                            break;
                    }
                }
            }

        }

        /**
         * Stores the controller, which DataLoader needs for its Handler, before the connection is
         * made. The peer stays in STATUS_CONNECTING until onOpen or onClose.
         */
        public void connect(PeerController peerController) {
            Log.i("BlocksManager","Connect to "+this.id);
            this.peerController=peerController;
            setCheckStatus(Peer.STATUS_CONNECTING);
            connection=peerController.connect(this.id);
            connection.registerConnectionEvent(this);
        }
        OnPeerStatus onPeerStatus;
        public void setOnPeerStatus(OnPeerStatus onPeerStatus){
            this.onPeerStatus=onPeerStatus;
        }

        @Override
        public void onClose() {
            // The disabled status is what Providers uses to take the peer out of connecting.
            setCheckStatus(Peer.STATUS_DISABLE);
            connection.removeConnectionEvent(this);
        }

        @Override
        public void onOpen() {
            // Only from this point does Providers.load send requests to this peer.
            setCheckStatus(Peer.STATUS_CONNECTED);
            Log.i("BlocksManager","Peer open!");
        }

        @Override
        public boolean check(String hash,int idx) {
            // Each int of the status array holds the availability bits of 32 blocks.
            int bnum=idx/32;
            int num=idx%32;
            int bit=1<<num;
            // Example: idx 70 gives group 2 and bit 1<<6 = 64, so the block is present when
            // status[2] has bit 64 set. Bit 31 gives a negative mask, which the != 0 test still
            // handles.
            return status!=null && bnum<status.length && (status[bnum]&bit)!=0;
        }

        public void disconnect(){
            // connection is assigned only in connect, and connect moves the status off
            // STATUS_UNCHECK, so a peer that was never connected is not closed.
            if(checkStatus!=Peer.STATUS_UNCHECK) {
                connection.close();
            }
        }

        public interface OnPeerStatus {
            void onPeerStatus(Peer peer,int checkStatus);
        }

    }

}
