/*
 * Plays videos from the stub backend in VideoPlayerActivity, with a ResourcesService started
 * through Host for each test. video fetches a listing entry and play starts the activity with that
 * entry's bundle. Playback time is advanced through idle, which moves Robolectric's clock, and the
 * player's position follows that clock. drawn reads what the danmu layer would paint, and many
 * checks reach private fields through ReflectionHelpers.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalvivo.l2ea.datas.Danmu;
import cn.jalvivo.l2ea.datas.Video;
import cn.jalvivo.l2ea.source.BlocksManager;
import cn.jalvivo.l2ea.utils.Configs;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    ResourcesService service;
    VideoPlayerActivity activity;

    @Before
    public void start() {
        service = Host.startService();
    }

    /** The video at position i of the stub server's newest-first list (v01 is 0). */
    Video video(int i) throws Exception {
        // Asks for 40 entries, so i can go up to 39; corruptBlockIsNotKept uses index 30.
        String s = new String(new URL(Configs.BACKEND_HOST + "/videos?c=40").openStream().readAllBytes(), "UTF-8");
        return new Video(new JSONObject(s).getJSONArray("result").getJSONObject(i));
    }

    /** Opens the player as the main screen does, with the video's bundle as the intent's extras. */
    Video play(Video v) {
        // setup runs the activity through create, start and resume, so loading begins before the
        // method returns.
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtras(v.getBundle())).setup().get();
        return v;
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void idle(int seconds) {
        // idleFor advances the clock as well as running due messages, so the player's position
        // moves by that many seconds; idle(0) only runs what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The texts the danmu layer draws over the video now: their baselines lie within its height. */
    String drawn() {
        StringBuilder texts = new StringBuilder();
        // A Canvas that only records drawText calls, so the layer's draw pass becomes a
        // comma-separated list of texts.
        activity.danmuLayer.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only texts whose baseline y is at most the layer's height are counted; anything
                // drawn lower is treated as not shown.
                if (y <= activity.danmuLayer.getHeight())
                    texts.append(text).append(',');
            }
        });
        return texts.toString();
    }

    @Test
    public void playsTheBlocksWithControlsAndPauseAd() throws Exception {
        Video v = play(video(2));
        Host.until(() -> !shown(R.id.layersView));
        TextView time = activity.findViewById(R.id.videoTime);
        idle(6);
        // The pattern accepts 6 to 9 seconds to allow for loading time. The total of 25 s follows
        // from the player's length×8/1000 rule: 3,125,000 bytes gives 25000 ms.
        assertTrue(time.getText().toString().matches("00:0[6-9]/00:25"));
        assertTrue(activity.findViewById(R.id.progressHandler).getX() > 0);
        Host.until(() -> Host.block(v.hash, 2).exists());

        View pause = activity.findViewById(R.id.pauseButton);
        // The sequence below checks three things. The first press of the pause button shows no ad.
        // A tap on the cover shows the big pause button. The second press of the pause button
        // shows the ad.
        assertFalse(shown(R.id.bigPauseButton));
        pause.performClick();
        assertFalse(shown(R.id.adContainer));
        activity.findViewById(R.id.coverView).performClick();
        assertTrue(shown(R.id.bigPauseButton));
        pause.performClick();
        ViewGroup ad = activity.findViewById(R.id.adContainer);
        assertTrue(ad.getVisibility() == View.VISIBLE && ad.getChildAt(0).getVisibility() == View.VISIBLE);
        for (String s : new String[] {"广告", "这是一条广告", "查看"}) {
            ArrayList<View> found = new ArrayList<>();
            ad.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(found.stream().anyMatch(t -> s.equals(((TextView) t).getText().toString())));
        }
        assertEquals(4.5f, ((SimpleRatingBar) ad.findViewById(R.id.ratingBar)).getRating(), 0);
        // iconView is a private field of the ad view, and the image loads asynchronously, so the
        // test waits until it has a non-empty drawable.
        cn.jalvivo.l2ea.views.ImageView icon = ReflectionHelpers.getField(ad.getChildAt(0), "iconView");
        Host.until(() -> icon.imageView.getDrawable() != null && icon.imageView.getDrawable().getIntrinsicWidth() > 0);

        // The big pause button hides the ad at once. Six seconds later the big pause button itself
        // is gone.
        activity.findViewById(R.id.bigPauseButton).performClick();
        assertFalse(shown(R.id.adContainer));
        idle(6);
        assertFalse(shown(R.id.bigPauseButton));

        View bar = activity.findViewById(R.id.progressBar);
        // x is the middle of the range the handle can travel, (barWidth − handleWidth)/2. A tap
        // there seeks to half of 25 s, which is 12.5 s and is shown as "00:12".
        int x = (bar.getWidth() - activity.findViewById(R.id.progressHandler).getWidth()) / 2;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("00:12/00:25", time.getText().toString());
    }

    @Test
    public void drawsAndSendsDanmus() throws Exception {
        play(video(0));
        Host.until(() -> !shown(R.id.layersView));
        idle(3);
        String texts = drawn();
        // After 3 s the early danmus are drawn and the closing one is not yet drawn.
        assertTrue(texts.contains("前排,好可爱,") && !texts.contains("完结撒花"));
        // the bottom one sits on the lowest line, inside the layer
        // (the host draws no frames, so a frame is drawn each second)
        for (int i = 0; i < 4; i++) {
            // drawn is called on each of the four steps because each call draws one frame. That
            // keeps the layer's frames moving second by second rather than jumping 4 s at once.
            idle(1);
            texts = drawn();
        }
        assertTrue(texts.contains("顶部弹幕") && texts.contains("底部弹幕"));

        // Menu item 1 opens the danmu input together with the ad.
        shadowOf(activity).clickMenuItem(1);
        assertTrue(shown(R.id.danmuCover) && shown(R.id.adContainer));
        View send = activity.findViewById(R.id.danmuSendButton);
        // An empty send only shows a toast, and the button stays enabled.
        send.performClick();
        assertEquals("先输入内容", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        EditText input = activity.findViewById(R.id.danmuInput);
        input.setText("新弹幕i6");
        send.performClick();
        Host.until(() -> !shown(R.id.danmuCover));
        assertTrue(drawn().contains("新弹幕i6"));

        // 20 s after the server closed, the layer asks again with lt and gets only the new danmu
        idle(20);
        List<Danmu> all = ReflectionHelpers.getField(activity.danmuLayer, "allDanmus");
        Host.until(() -> all.stream().anyMatch(d -> d.text.equals("新弹幕i6")));
        // After the second fetch "前排" is still held once, so the re-fetched danmus are not
        // duplicated.
        assertEquals(1, all.stream().filter(d -> d.text.equals("前排")).count());

        // With the backend stopped the send fails. The finally block restarts the backend even if
        // an assertion throws, because StubServers.backend() is used by the other tests too.
        StubServers.backend().stop();
        try {
            shadowOf(activity).clickMenuItem(1);
            input.setText("发不出去");
            send.performClick();
            Host.until(() -> "弹幕发送失败".equals(ShadowToast.getTextOfLatestToast()));
            // After a failed send the input cover stays open and the button is enabled again.
            assertTrue(shown(R.id.danmuCover) && send.isEnabled());
        } finally {
            StubServers.backend().start();
        }
    }

    /** Another viewer's danmu, posted to the backend as the app's sender posts one. */
    void postDanmu(String hash, String text, double time) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(Configs.BACKEND_HOST + "/danmus").openConnection();
        // setDoOutput turns the connection into a POST without setting the method by hand.
        post.setDoOutput(true);
        post.getOutputStream().write(new JSONObject().put("hash", hash).put("text", text).put("time", time).toString().getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void reAskMergesNewDanmusInTimeOrder() throws Exception {
        Video v = play(video(1)); // v02 holds danmus at 1, 2 and 3 s
        Host.until(() -> !shown(R.id.layersView));
        // Playback is paused, so from here on only seekTo moves the position.
        activity.player.setPlayWhenReady(false);
        // past the last danmu nothing is left to show
        activity.player.seekTo(5000);
        // idle(0) runs the posted onSeekProcessed without moving the clock.
        idle(0);
        // At 5 s every danmu of v02 (1, 2 and 3 s) has already passed, so nothing is drawn.
        assertEquals("", drawn());
        activity.player.seekTo(1500);
        idle(0);
        assertTrue(drawn().contains("第二个视频"));

        postDanmu(v.hash, "光标后i11", 1.8);
        postDanmu(v.hash, "中段i11", 2.5);
        postDanmu(v.hash, "最晚i11", 4.0);
        idle(20);
        List<Danmu> all = ReflectionHelpers.getField(activity.danmuLayer, "allDanmus");
        Host.until(() -> all.stream().anyMatch(d -> d.text.equals("光标后i11")));
        assertTrue(all.stream().anyMatch(d -> d.text.equals("最晚i11")));
        // The merged list must be ordered by time, with the 1.8 s danmu placed among the existing
        // ones.
        for (int i = 1; i < all.size(); i++)
            assertTrue(all.get(i - 1).time <= all.get(i).time);

        // The player is still paused at 1.5 s, so the danmu at 1.8 s is not drawn yet.
        assertFalse(drawn().contains("光标后i11"));
        activity.player.setPlayWhenReady(true);
        idle(1);
        String texts = drawn();
        // One second of play brings the position to about 2.5 s, which is past 1.8 s but before
        // 4.0 s.
        assertTrue(texts.contains("光标后i11") && !texts.contains("最晚i11"));
        idle(2);
        // Two more seconds bring the position to about 4.5 s, so the danmu at 4.0 s is now on
        // screen.
        assertTrue(drawn().contains("最晚i11"));
        // top and bottom danmus without a duration of their own stay 4 s
        idle(4);
        texts = drawn();
        // Four more seconds bring the position to about 8.5 s, which is past the 4 s that top and
        // bottom danmus stay, so both are gone.
        assertTrue(!texts.contains("置顶") && !texts.contains("沙发"));
    }

    @Test
    public void relatedVideosPlayAnother() throws Exception {
        Video v = play(video(0));
        // Menu item 2 opens the related videos list.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(shown(R.id.otherVideosContainer));
        RecyclerView list = activity.findViewById(R.id.otherVideos);
        // The test waits for six rows and for the first video to finish loading, so the switch
        // below happens from a playing state.
        Host.until(() -> list.getChildCount() == 6 && !shown(R.id.layersView));
        // Row 1 is the second entry, whose title is checked below.
        list.getChildAt(1).performClick();
        assertFalse(shown(R.id.otherVideosContainer));
        assertTrue(shown(R.id.layersView));
        assertEquals("小熊的午后", ((Toolbar) activity.findViewById(R.id.navBar)).getTitle());
        // the left video's one block is held, so it stays complete; the new one loads to its end
        Host.until(() -> status(v.hash) == BlocksManager.BlocksItem.STATUS_COMPLETE
                && status(activity.data.hash) == BlocksManager.BlocksItem.STATUS_COMPLETE && !shown(R.id.layersView));
        // only the new video's danmus show, at their times
        idle(3);
        String texts = drawn();
        assertTrue(texts.contains("第二个视频") && texts.contains("置顶") && !texts.contains("前排") && !texts.contains("好可爱"));

        // The list is opened again only to check that its close button hides it.
        shadowOf(activity).clickMenuItem(2);
        activity.findViewById(R.id.otherVideosClose).performClick();
        assertFalse(shown(R.id.otherVideosContainer));
    }

    int status(String hash) {
        // status is a private field of the BlocksItem that the service's blocksManager returns for
        // the hash.
        return ReflectionHelpers.getField(service.blocksManager.item(hash), "status");
    }

    @Test
    public void savesTheVideoOnceAllowed() throws Exception {
        play(video(0));
        // Menu item 3 first asks for storage permission. It is then granted so that the later
        // presses can save.
        shadowOf(activity).clickMenuItem(3);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // v01 is a version g video of 1 block, v02 a plain one of 2
        for (int i = 0; i < 2; i++) {
            // On the first pass v01 is already playing; the second pass opens v02.
            Video v = i == 0 ? video(0) : play(video(1));
            // The characters after the first 32 hold the block count, with any "g" removed, so the
            // last block index is that count minus 1. For example, a count of 2 gives a last index
            // of 1.
            Host.until(() -> Host.block(v.hash, 0).exists() && Host.block(v.hash, Integer.parseInt(v.hash.substring(32).replace("g", "")) - 1).exists());
            shadowOf(activity).clickMenuItem(3);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), v.name + ".mp4");
            // The saved file's MD5 must equal the first 32 characters of the hash. %032x keeps
            // leading zeros that BigInteger would otherwise drop.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            assertEquals(v.hash.substring(0, 32), String.format("%032x", new BigInteger(1, md5)));
        }
    }

    @Test
    public void corruptBlockIsNotKept() throws Exception {
        Video v = video(30);
        StubServers.backend().corruptBlock(v.hash, 0);
        play(v);
        // The log line starting "!= at" marks that BlocksManager found the corrupted block.
        Host.until(() -> ShadowLog.getLogsForTag("BlocksManager").stream().anyMatch(l -> l.msg.startsWith("!= at")));
        idle(2);
        assertFalse(Host.block(v.hash, 0).exists());
        // The corrupted block is deleted after the check, and the loading layers stay shown
        // because no valid data arrived.
        assertTrue(shown(R.id.layersView));
    }

    /** The stand-in player decodes nothing, so the error it would report is handed to the activity as the player hands it. */
    @Test
    public void playerErrorShowsTheFailureImage() throws Exception {
        play(video(1));
        // The call hands over the error directly, the same way the player reports one to its
        // listeners.
        activity.onPlayerError(new ExoPlaybackException(new IOException("unrecognized input")));
        assertTrue(shown(R.id.failedImage));
        assertFalse(shown(R.id.loadingView));
    }
}
