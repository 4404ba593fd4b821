/*
 * Stores content as numbered blocks in a per-hash folder in app storage, fetches missing blocks
 * from peers and serves complete ones back to them. Each new peer connection is hooked so that
 * "request" messages read a slice of a stored block file and send it back. BlocksItem objects,
 * kept in one map keyed by hash, track which blocks exist and drive downloads through Providers.
 * startService must run first: it rebuilds items from the folders on disk, starts the peer
 * controller and starts a 10-second handler timer that makes each item fetch peer lists and
 * publish its block bitmap. Block completions flow back to the item, which notifies registered
 * IResourcesCallback listeners and refills its queue of up to five concurrent loads.
 */
package cn.jalvivo.l2ea.source;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import cn.jalvivo.l2ea.IResourcesCallback;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.peer.Connection;
import cn.jalvivo.peer.PackData;
import cn.jalvivo.peer.PeerController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlocksManager implements PeerController.OnConnectListener, Connection.OnMessage {
    /**
     * Shared by the peer request handler, the timer, eviction and item(); holds one BlocksItem per
     * hash string.
     */
    private HashMap<String, BlocksItem> itemsMap = new HashMap<>();
    PeerController peerController;
    Context context;
    /**
     * Static and set only by the first instance, from that instance's context; later instances
     * reuse it.
     */
    public static String blocksFolder =null;
    boolean disabled = false;
    /**
     * 131072 bytes, the most data sent in one response message.
     */
    int SLICE_LENGTH = 1024*128;
    Tools tools;
    /**
     * The tracker connection is built from the l2e.crt asset stream; if opening the asset fails,
     * peerController stays null.
     */
    public BlocksManager(Context context) {
        if (blocksFolder==null){
            blocksFolder = context.getFilesDir().toString() + "/blocks/";
        }
        this.context = context;
        tools = new Tools(context);
        try {
            InputStream is = context.getAssets().open("l2e.crt");
            peerController = new PeerController(context, Configs.TRACKER_HOST, is);
            is.close();
            peerController.setOnConnectListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public Tools getTools(){return tools;}
    /**
     * Every new peer connection routes its messages to onMessage.
     */
    @Override
    public void onPeerConnect(Connection connection) {
        connection.registerOnMessage(this);
    }

    /**
     * Answers a peer's request for slice n of block index of the item with the given hash, and
     * echoes did so the peer can match the reply. An unknown hash or an out-of-range slice gets a
     * "none" reply. A missing hash field, an item still in STATUS_NONE, a bad index, an incomplete
     * block or a read failure gets an error reply. Messages of any other type are ignored.
     */
    @Override
    public void onMessage(Connection conn, PackData data) {
        String type = data.getString("type");
        if("request".equals(type)){
                String hash = data.getString("hash");
                int index = data.getInt("index");
                int did = data.getInt("did");
                int n = data.getInt("n");
                if(hash!=null){
                    if(itemsMap.containsKey(hash)){
                        BlocksItem item = itemsMap.get(hash);
                        if(item.status!=BlocksItem.STATUS_NONE && index >= 0 && index < item.blockCount){
                            BlocksItem.Block block = item.blocks[index];
                            if(block.getStatus()==BlocksItem.Block.STATUS_COMPLETE){
                                try (FileInputStream inFile = new FileInputStream(block.file)) {
                                    int len = inFile.available();
                                    // Slices are counted by ceiling: a 1048576-byte block gives 8
                                    // slices, and a 200000-byte block gives 2 (131072 bytes, then
                                    // 68928).
                                    int total = (int)Math.ceil((double)len/SLICE_LENGTH);
                                    if(n >= 0 && n < total){
                                        int from = n*SLICE_LENGTH;
                                        inFile.skip(from);
                                        int blen = Math.min(len-from, SLICE_LENGTH);
                                        byte[] buffer = new byte[blen];
                                        inFile.read(buffer);
                                        try {
                                            PackData res = new PackData();
                                            res.put("type","response");
                                            res.put("code",Providers.Peer.DT.CODE_DATA);
                                            res.put("did",did);
                                            // The reply is marked finished when this slice reaches
                                            // the end of the file, e.g. for n=7 of a 1048576-byte
                                            // block, 917504 plus 131072 reaches the end; otherwise
                                            // it is marked continue. length carries the whole file
                                            // size, not the slice size.
                                            res.put("status",from+blen>=len?Providers.Peer.DT.STATUS_FINISH:Providers.Peer.DT.STATUS_CONTINUE);
                                            res.put("length",len);
                                            res.put("buffer",buffer);
                                            conn.send(res);
                                        } catch (PackData.PackException e) {
                                            responseError(conn,"unkown error",did);
                                        }
                                    }else{
                                        responseNone(conn,"no data total is "+total,did);
                                    }
                                } catch (IOException e) {
                                    responseError(conn,"read error",did);
                                }
                            }else{
                                responseError(conn,"info not match",did);
                            }
                        }else{
                            responseError(conn,"info not match",did);
                        }
                    }else{
                        responseNone(conn,"hash not match",did);
                    }
                }else{
                    responseError(conn,"lake of data",did);
                }
        }
    }

    public PeerController getPeerController() {
        return peerController;
    }

    private void responseError(Connection conn, String msg, int did) {
        try {
            PackData res = new PackData();
            res.put("type","response");
            res.put("msg",msg);
            res.put("code",Providers.Peer.DT.CODE_ERROR);
            res.put("did",did);
            conn.send(res);
        } catch (PackData.PackException e) {
            e.printStackTrace();
        }
    }
    private void responseNone(Connection conn, String msg, int did) {
        try {
            PackData res = new PackData();
            res.put("type","response");
            res.put("msg",msg);
            res.put("code",Providers.Peer.DT.CODE_NONE);
            res.put("did",did);
            conn.send(res);
        } catch (PackData.PackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums file sizes recursively; listFiles returns null for a path that is not a readable
     * directory, so directory must exist.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Two GiB by default; setMemoryLimit changes it.
     */
    long memoryLimit=1024L*1024*1024*2;
    /**
     * Keeps the newest items that fit and deletes the rest, both from disk and from the map. The
     * limit is checked before each size is added, so the item that first crosses the limit is
     * still kept. With a 2 GiB limit and newest-first sizes of 1.5, 1 and 0.5 GiB, the first two
     * are kept (total 2.5) and the third is removed.
     */
    public void checkOutOfMemory(){
        ArrayList<BlocksItem> items = new ArrayList<>(itemsMap.values());
        // newest first, so the oldest items are removed once the limit is exceeded
        Collections.sort(items, new Comparator<BlocksItem>() {
            @Override
            public int compare(BlocksItem o1, BlocksItem o2) {
                return Long.compare(o2.lastModified, o1.lastModified);
            }
        });
        long size = 0;
        int i = 0;
        int t = items.size();
        for(;i<t;i++){
            BlocksItem item = items.get(i);
            if(size>memoryLimit)break;
            size+=folderSize(item.dir);
        }
        for(;i<t;i++){
            BlocksItem item = items.get(i);
            item.remove();
            itemsMap.remove(item.hash);
        }
    }
    /**
     * Runs on the Tools handler and reposts itself every 10 seconds until stopTimer removes it.
     */
    Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            Set<String> keys = itemsMap.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()){
                BlocksItem item = itemsMap.get(iterator.next());
                item.onTimer();
            }
            tools.getHandler().postDelayed(timerRun,10*1000);
        }
    };
    private void startTimer(){
        // Removing the pending run first keeps repeated startService calls from running two timer
        // chains.
        tools.getHandler().removeCallbacks(timerRun);
        tools.getHandler().postDelayed(timerRun,10*1000l);
    }
    private void stopTimer(){
        tools.getHandler().removeCallbacks(timerRun);
    }

    public String getPeerId(){
        return peerController.getPeerId();
    }

    /**
     * Disabling also disables the bandwidth limiter and tears down the peer controller; enabling
     * reconnects. While disabled, items skip posting their status in onTimer.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        peerController.getBandwidthLimiter().setDisabled(disabled);
        if (disabled)
            peerController.destroy();
        else
            connect();
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Rebuilds one item for each folder entry whose name has at least B_LEN characters; each item
     * checks its block files on disk. It then connects and starts the timer.
     */
    public void startService() {
        File f = new File(blocksFolder);
        if(f.isDirectory()){
            File[] files = f.listFiles();
            for(File file:files){
                String fileName = file.getName();
                if(fileName.length()>=BlocksItem.B_LEN){
                    BlocksItem item = new BlocksItem(fileName);
                    itemsMap.put(fileName,item);
                }
            }
        }
        connect();
        startTimer();
    }

    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public void connect() {
        // Starts the controller only when it reports status 0; at any other status the call does
        // nothing.
        if(peerController.getStatus()== 0){
            peerController.start();
        }
    }

    /**
     * Returns the cached item, or creates and registers one, which also makes its folder on disk.
     * The hash must follow the naming rule parsed in the BlocksItem constructor.
     */
    public BlocksItem item(String hash) {
        if(itemsMap.containsKey(hash)){
            return itemsMap.get(hash);
        }else{
            BlocksItem item = new BlocksItem(hash);
            itemsMap.put(hash,item);
            return item;
        }
    }

    public void destroy() {
        peerController.destroy();
    }

    public interface OnBlockComplete{
        public void onBlockComplete(BlocksItem.Block block);
        public void onBlockFailed(BlocksItem.Block block);
    }
    /**
     * Tracks one hash: its folder, an array of Block objects, a bitmap of complete blocks and
     * per-block listener lists. startLoading moves it from NONE to LOADING, and pauseLoading moves
     * it from LOADING to PAUSED. It becomes COMPLETE when every block is on disk.
     */
    public class BlocksItem implements OnBlockComplete {
        static final int B_LEN = 32;
        /**
         * Listener lists keyed by block index; a list is served and cleared when its block
         * completes.
         */
        HashMap<Integer, ArrayList> callbacks= new HashMap<Integer, ArrayList>();
        File dir;
        public static final int STATUS_NONE = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_COMPLETE = 2;
        public static final int STATUS_PAUSED =3;
        Providers providers;
        String hash;
        Block[] blocks;
        char version;
        Block currentBlock;
        /**
         * Each block is 1 MiB except possibly the last.
         */
        public static final long BlockSize = 1048576;//1024*1024;
        int blockCount;
        /**
         * One bit per block and 32 blocks per int: block 33 sets bit 1 of word 1.
         */
        int[] blockStatus;
        int status=STATUS_NONE;
        long lastModified=0;
        long fileSize=0;
        /**
         * Derives the size as full blocks plus the length of the last block's file, e.g. 3 blocks
         * with a 200000-byte last file give 2097152 + 200000 = 2297152. Until the last block is on
         * disk it returns blockCount whole blocks without caching, so a later call can still get
         * the exact size.
         */
        long getFileSize(){
            if(fileSize==0){
                String name = MC.encrypt(hash, blockCount-1);
                File f = new File(dir.getPath()+"/"+name);
                if(!f.exists()){
                    return blockCount*BlockSize;
                }
                fileSize = (blockCount-1)*BlockSize+f.length();
            }
            return fileSize;
        }
        /**
         * Also stamps the folder, since the constructor reads lastModified from the folder and
         * eviction sorts by it.
         */
        public void setLastModified() {
            lastModified = new Date().getTime();
            if(this.dir.exists()) {
                this.dir.setLastModified(lastModified);
            }
        }

        /**
         * Relative path hash/blockname; localDir gives the absolute file for the same block.
         */
        public String path(long blockIndex){
            return hash + "/" + MC.encrypt(hash, blockIndex);
        }
        public String localDir(long blockIndex){
            return dir.toString() + "/" + MC.encrypt(hash,blockIndex);
        }

        /**
         * Parses the hash as 32 characters, then either 'g' followed by the block count, or the
         * count directly. For example, 32 characters plus "g12" give 12 blocks of version 'g', and
         * plus "12" give 12 blocks of version '_'. A non-numeric tail throws
         * NumberFormatException.
         */
        public BlocksItem( String hash) {
            this.hash = hash;
            this.dir = new File(blocksFolder + hash + "/");
            if (!this.dir.exists()) {
                this.dir.mkdirs();
            }
            lastModified = dir.lastModified();
            version = hash.charAt(BlocksItem.B_LEN);
            if (version == 'g') {
                String p = hash.substring(BlocksItem.B_LEN + 1);
                blockCount = Integer.parseInt(p);
            } else {
                String p = hash.substring(B_LEN);
                blockCount = Integer.parseInt(p);
                version = '_';
            }
            int completeCount = 0;
            providers = new Providers(peerController);
            // Ceiling of blockCount/32, e.g. 70 blocks need 3 words.
            int statusCount = blockCount /32;
            if(blockCount%32!=0)statusCount++;
            blockStatus = new int[statusCount];
            if (blockCount > 0) {
                blocks = new Block[blockCount];
                for (int i = 0; i < blockCount; i++) {
                    blocks[i] = new Block(this,i);
                    if(blocks[i].getStatus()==Block.STATUS_COMPLETE){
                        completeCount++;
                        blockStatus[i/32] |= 1<<(i%32);
                    }else{
                        // Only blocks not yet on disk report completion or failure back to this
                        // item.
                        blocks[i].setOnComplete(this);
                    }
                }
            }
            // With zero blocks, both counts are 0, so the item counts as complete at once.
            status = blockCount==completeCount?STATUS_COMPLETE:STATUS_NONE;
        }
        /**
         * Asks the tracker which peers hold this hash; the reply arrives asynchronously through
         * onPeers.
         */
        void requestPeers(){
            String url = Configs.TRACKER_HOST + "/peers?hash="+hash;
            tools.requestApi(url, new Tools.OnApiRequestComplete() {
                @Override
                public void run(JSONObject obj, Exception e) {
                    if(e==null){
                        onPeers(obj);
                    }else{
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Replaces the provider list, then resumes filling the load queue if a download is in
         * progress; this is how startLoading actually begins fetching.
         */
        void onPeers(JSONObject obj){
            try {
                providers.setProviders(obj.getJSONArray("providers"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(status==STATUS_LOADING){
                checkLoadStatus();
            }
        }

        /**
         * Publishes this item's completion bitmap through the peer controller as an EXDATA status
         * message.
         */
        void postInfo(){
            try {
                JSONObject data = new JSONObject();
                data.put("type","EXDATA");
                JSONObject payload = new JSONObject();
                payload.put("type","status");
                payload.put("hash",hash);
                JSONArray arr = new JSONArray();
                for(int s:blockStatus){
                    arr.put(s);
                }
                payload.put("status",arr);
                data.put("payload",payload);
                peerController.send(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets LOADING right after asking for peers; blocks start loading once the peer list
         * arrives in onPeers.
         */
        public void startLoading(){
            if(status==STATUS_NONE||status==STATUS_PAUSED) {
                requestPeers();
                status = STATUS_LOADING;
            }
        }
        /**
         * Pending listeners are dropped without being notified.
         */
        public void pauseLoading(){
            if(status==STATUS_LOADING){
                status = STATUS_PAUSED;
                callbacks.clear();
            }
        }
        /**
         * Depth-first delete that stops at the first child it cannot delete and leaves the rest in
         * place.
         */
        private boolean deleteDir(File dir) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i=0; i<children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        }
        public void remove(){
            pauseLoading();
            callbacks.clear();
            if(this.dir.exists()){
                this.deleteDir(dir);
            }
        }
        /**
         * Called every 10 seconds. Unfinished, unpaused items refresh their peer list, and any
         * started item reports its bitmap unless the manager is disabled.
         */
        void onTimer(){
            if(status != STATUS_COMPLETE && status != STATUS_PAUSED) {
                requestPeers();
            }
            if(disabled==false&&status!=BlocksItem.STATUS_NONE) {
                postInfo();
            }
        }
        /**
         * Next block index the queue will consider; startBlock moves it to serve a seek.
         */
        int loadCursor=0;
        /**
         * Registers interest in one block; the callback fires when startBlock or onBlockComplete
         * handles that block as complete.
         */
        public void addCallback(int index, IResourcesCallback callback) {
            ArrayList<IResourcesCallback> cs;
            if(callbacks.containsKey(index)){
                cs = callbacks.get(index);
            }else{
                cs = new ArrayList<>();
                callbacks.put(index,cs);
            }
            cs.add(callback);
        }
        /**
         * Jumps the load cursor to idx. A complete block notifies its waiting listeners at once. A
         * missing block starts loading, and the queue refills from the next index. A block already
         * loading is left to finish, and out-of-range indexes are ignored.
         */
        public void startBlock(int idx){
            if(idx<blocks.length&&idx>=0){
                Block block = blocks[idx];
                loadCursor = idx;
                int s = block.getStatus();
                Log.i("BlocksManager","status is "+s+" index "+idx);
                switch (s){
                    case Block.STATUS_COMPLETE:
                        if(callbacks.containsKey(idx)){
                            ArrayList<IResourcesCallback> cs =  callbacks.get(idx);
                            for(IResourcesCallback cb:cs){
                                try {
                                    cb.onBlockComplete(hash,idx);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            cs.clear();
                        }
                        tools.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        },0);
                        break;
                    case Block.STATUS_NOREADY:
                        if(block.load()){
                            loadings.add(block);
                            loadCursor++;
                            checkLoadStatus();
                        }else{
                            onBlockFailed(block);
                        }
                        break;
                }
            }
        }
        /**
         * Blocks currently being fetched; checkLoadStatus adds to it only while it holds fewer
         * than LOADING_COUNT entries.
         */
        ArrayList<Block> loadings = new ArrayList<>();
        static final int LOADING_COUNT = 5;
        /**
         * Frees a queue slot, notifies that block's listeners, then refills the queue.
         */
        @Override
        public void onBlockComplete(Block block) {
            loadings.remove(block);
            if(callbacks.containsKey(block.index)){
                ArrayList<IResourcesCallback> cs =  callbacks.get(block.index);
                for(IResourcesCallback cb:cs){
                    try {
                        cb.onBlockComplete(hash,block.index);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                cs.clear();
            }
            checkLoadStatus();
        }
        /**
         * Moves the cursor forward while fewer than five loads run, starting each missing block
         * and skipping complete or loading ones. The loop condition lets loadCursor reach
         * blocks.length so the completion check runs. If a provider refuses a load, the walk stops
         * and resumes on the next completion or peer list.
         */
        void checkLoadStatus (){
            if(status==STATUS_LOADING){
                while (loadings.size()<LOADING_COUNT&&loadCursor<=blocks.length){
                    if(loadCursor>=blocks.length){
                        // complete once every block is on disk, also those skipped by a seek or still loading
                        for(Block b:blocks) if(b.getStatus()!=Block.STATUS_COMPLETE) return;
                        status = STATUS_COMPLETE;
                        providers.complete();
                        return;
                    }
                    Block b = blocks[loadCursor];
                    if(b.getStatus()==Block.STATUS_NOREADY){
                        if(b.load()){
                            loadings.add(b);
                        }else{
                            return;
                        }
                    }
                    loadCursor++;
                }
            }
        }
        /**
         * Retries the same block after one second; its status is already back to NOREADY, so load
         * can start it again. The block stays in loadings and keeps its queue slot.
         */
        @Override
        public void onBlockFailed(final Block block){
            tools.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    block.load();
                }
            },1000);
        }
        /**
         * One block file; its status is read from disk once, then kept in memory and changed only
         * by load and its callback.
         */
        private class Block {
            public static final int STATUS_UNCHECK = 0;
            public static final int STATUS_COMPLETE = 1;
            public static final int STATUS_NOREADY = 2;
            public static final int STATUS_LOADING = 3;
            OnBlockComplete onComplete;
            private int status=STATUS_UNCHECK;
            File file;
            int index;
            BlocksItem item;
            public Block(BlocksItem item,int index) {
                this.item =item;
                this.index = index;
                file = new File(item.localDir(this.index));
                getStatus();
            }
            public void setOnComplete(OnBlockComplete onComplete) {
                this.onComplete = onComplete;
            }

            /**
             * Any existing readable file counts as complete, whatever its size.
             */
            public int getStatus() {
                if(status==STATUS_UNCHECK) {
                    if (file.exists() && file.canRead()) {
                        Log.i("BlocksManager","File exist "+file.toString());
                        status = STATUS_COMPLETE;
                    } else {
                        status = STATUS_NOREADY;
                    }
                }
                return status;
            }
            /**
             * Hands the fetch to Providers and marks the block LOADING only if a provider accepted
             * it. The callback acts only while the block is LOADING. It then either writes the
             * buffer, marks COMPLETE and reports success, or falls back to NOREADY and reports
             * failure.
             */
            boolean load(){
                if(this.getStatus()==STATUS_NOREADY) {
                    boolean load = providers.load(item.hash, index, new Providers.Provider.OnLoadComplete() {
                        @Override
                        public void onLoadComplete(boolean success, byte[] buffer) {
                            if(status==STATUS_LOADING) {
                                // version 'g' blocks carry the MD5 of the rest of the buffer in their first 16 bytes
                                if (success && version == 'g') {
                                    try {
                                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                                        Log.i("BlocksManager", "buffer size " + buffer.length);
                                        // The digest covers bytes 16 to the end and must equal the
                                        // first 16 bytes; a mismatch or a buffer shorter than 16
                                        // bytes fails the block.
                                        md5.update(buffer, 16, buffer.length - 16);
                                        byte[] ret = md5.digest();
                                        for (int i = 0; i < 16; i++) {
                                            if (ret[i] != buffer[i]) {
                                                Log.i("BlocksManager", "!= at " + i);
                                                success = false;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        success = false;
                                    }
                                }
                                if (success){
                                    // Sets this block's bit in the bitmap that postInfo publishes.
                                    blockStatus[index/32] |= 1<<(index%32);
                                    try (FileOutputStream os = new FileOutputStream(file)) {
                                        os.write(buffer);
                                        os.close();
                                        status = STATUS_COMPLETE;
                                        if (onComplete != null) {
                                            onComplete.onBlockComplete(Block.this);
                                        }
                                        return;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        file.delete();  // a part-written file would count as complete on the next start
                                    }
                                }
                                status = STATUS_NOREADY;
                                if (onComplete != null) {
                                    onComplete.onBlockFailed(Block.this);
                                }
                            }
                        }
                    });
                    if(load){
                        status = STATUS_LOADING;
                    }
                    return load;
                }
                return false;
            }
        }
    }
}
