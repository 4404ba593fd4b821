/*
 * Tests the background service that holds video blocks and shares them with peers. Before each
 * test, wifi is turned on and the service is started through Host, bound, and given time to get a
 * peer id. After each test, any second peer is destroyed and the service is shut down. hold enters
 * a video and waits for each block's callback in turn. The sharing test checks that held blocks
 * are announced to the tracker and served to a second PeerController within the speed limit. It
 * then checks that a stalled request falls back to the host, or fails when no host is listed. The
 * other tests cover pausing off wifi and removing items beyond the space limit.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.RemoteException;

import cn.jalvivo.l2ea.source.BlocksManager;
import cn.jalvivo.l2ea.source.Providers;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.peer.PeerController;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourcesServiceTest {
    /**
     * Video hashes, used both for the binder calls and to find block files through Host.block.
     */
    static final String V01 = "3749aac14cffd2965214d41a0ab326a3g1";
    static final String V02 = "6baba2a0d2d66fde344dee73c4f919062";
    static final String V03 = "80d8a4ff5c77088b61663f83ec27e213g3";
    ResourcesService service;
    IResourcesService binder;
    /**
     * A second peer, created only by the sharing test; stop destroys it when it is set.
     */
    PeerController other;

    /** Joins or leaves wifi, as the phone reports it to listen()'s callbacks. */
    static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
        // After the shadow's network info changes, each network callback registered with the
        // ConnectivityManager is called directly with the matching event.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (on)
                cb.onAvailable(cm.getActiveNetwork());
            else
                cb.onLost(cm.getActiveNetwork());
        }
    }

    static String peerId(ResourcesService s) {
        try {
            // getPeerID returns null while sharing is paused or before the peer has started.
            return IResourcesService.Stub.asInterface(s.onBind(null)).getPeerID();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    static String note(ResourcesService s) {
        // Returns the text line of the service's notification with id 0x99.
        Notification n = shadowOf(s.getSystemService(NotificationManager.class)).getNotification(0x99);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Before
    public void start() {
        wifi(true);
        service = Host.startService();
        binder = IResourcesService.Stub.asInterface(service.onBind(null));
        Host.until(() -> peerId(service) != null);
    }

    @After
    public void stop() {
        if (other != null)
            other.destroy();
        service.onDestroy();
    }

    /** Loads the video's blocks through the service one by one, as the player does. */
    void hold(String hash, int count) throws RemoteException {
        binder.enter(hash);
        for (int i = 0; i < count; i++) {
            // A one-element array lets the anonymous callback set a flag that the wait lambda can
            // read.
            boolean[] done = {false};
            binder.waitFor(hash, i, new IResourcesCallback.Stub() {
                @Override
                public void onBlockComplete(String h, int idx) {
                    done[0] = true;
                }
            });
            // Blocks are awaited one at a time, in index order.
            Host.until(() -> done[0]);
        }
    }

    @Test
    public void sharesHeldBlocksWithinTheSpeedLimitAndFallsBackToTheHost() throws Exception {
        // Before anything has been shared, the upload shown is zero.
        assertEquals("运行中: ↑ 0.00 KB", note(service));
        hold(V02, 2);
        // holding every block, the item is complete and stops asking the tracker for providers
        assertEquals(BlocksManager.BlocksItem.STATUS_COMPLETE, (int) ReflectionHelpers.getField(service.blocksManager.item(V02), "status"));
        String id = peerId(service);
        JSONArray providers = new JSONArray();
        Host.until(() -> {   // the service announces what it holds every 10 s; the host is listed first
            // Each try moves the main looper 10 s forward, which drives the periodic announce.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            try (InputStream in = new URL(Configs.TRACKER_HOST + "/peers?hash=" + V02).openStream()) {
                JSONArray all = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("providers");
                for (int i = 0; i < all.length(); i++) {
                    // When this service's id appears, the first entry and this one are appended,
                    // so providers holds two entries: the host, then this peer.
                    if (id.equals(all.getJSONObject(i).optString("id")))
                        providers.put(all.get(0)).put(all.get(i));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return providers.length() > 0;
        });
        assertEquals(3, providers.getJSONObject(1).getJSONArray("status").getInt(0));
        // 200.5 KB/s lets one 128 KiB slice out a second
        SettingsActivityTest.edit(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "speed_limit", "200.5");

        Context app = RuntimeEnvironment.getApplication();
        other = new PeerController(app, Configs.TRACKER_HOST, app.getAssets().open("l2e.crt"));
        other.start();
        Host.until(() -> other.getPeerId() != null);
        Providers peers = new Providers(other);
        // The second peer is given this service as its only provider.
        peers.setProviders(new JSONArray().put(providers.get(1)));
        byte[][] got = new byte[1][];
        double[] top = {0};
        // without a host, load takes only a connected peer holding the block
        Host.until(() -> peers.load(V02, 0, (ok, buf) -> got[0] = ok ? buf : new byte[0]));
        Host.until(() -> {
            // Strips everything except digits and dots to read the upload speed, keeping the
            // largest value seen; with 150.25 KB shown, top becomes 150.25.
            top[0] = Math.max(top[0], Double.parseDouble(note(service).replaceAll("[^0-9.]", "")));
            return got[0] != null;
        });
        assertArrayEquals(Files.readAllBytes(Host.block(V02, 0).toPath()), got[0]);
        // The peak speed must exceed 100 and stay at or under the 200.5 limit.
        assertTrue("speed " + top[0], top[0] > 100 && top[0] <= 200.5);

        // the serving side stops answering: the request times out and the host serves the block,
        // or, with no host listed, the load fails
        peers.setProviders(providers);
        Providers alone = new Providers(other);
        alone.setProviders(new JSONArray().put(providers.get(1)));
        byte[][] lost = new byte[1][];
        // alone, which lists only the peer, starts loading block 1 before wifi drops, so its
        // request gets no answer.
        Host.until(() -> alone.load(V02, 1, (ok, buf) -> lost[0] = ok ? buf : new byte[0]));
        got[0] = null;
        // Turning wifi off pauses this service, so its peer stops answering both requests.
        wifi(false);
        assertTrue(peers.load(V02, 1, (ok, buf) -> got[0] = ok ? buf : new byte[0]));
        // Moves the main looper 11 s forward so the pending peer requests can time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Host.until(() -> got[0] != null && lost[0] != null);
        assertArrayEquals(Files.readAllBytes(Host.block(V02, 1).toPath()), got[0]);
        assertEquals(0, lost[0].length);
    }

    @Test
    public void pausesSharingOffWifi() {
        // The manifest must register NetWorkChangeBroadcastReceiver for connectivity changes.
        assertEquals(NetWorkChangeBroadcastReceiver.class.getName(), service.getPackageManager()
                .queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0).get(0).activityInfo.name);
        wifi(false);
        assertEquals("暂停中", note(service));
        // Off wifi the peer is gone, and the notification shows the paused text.
        assertNull(peerId(service));
        wifi(true);
        assertEquals("运行中: ↑ 0.00 KB", note(service));
        Host.until(() -> peerId(service) != null);
    }

    @Test
    public void removesTheOldestItemsBeyondTheSpaceLimit() throws Exception {
        hold(V02, 2);
        hold(V01, 1);
        // A space limit of 1 removes the oldest item: V02, held first, loses its directory while
        // V01 stays.
        SettingsActivityTest.edit(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "space_limit", "1");
        assertFalse(Host.block(V02, 0).getParentFile().exists());
        assertTrue(Host.block(V01, 0).exists());
        hold(V03, 3);
        binder.enter(V01);   // watched again: v03 is now the oldest
        // Holding V03 goes over the limit again, and the removal happens asynchronously, hence the
        // wait.
        Host.until(() -> !Host.block(V03, 0).getParentFile().exists());
        assertTrue(Host.block(V01, 0).exists());
    }
}
