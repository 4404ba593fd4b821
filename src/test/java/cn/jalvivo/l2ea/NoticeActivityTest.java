/*
 * Tests the notice screen and the comment composer. open builds NoticeActivity from an intent with
 * an id, title and date, then waits until the notice is read and no load is running. row builds a
 * list row through the adapter, and text reads one of that row's TextViews. compose saves a
 * session, taps send, stops the notice screen and builds PostCommentActivity from the intent it
 * started. The same controller is kept, so the notice screen can be restarted after a post. The
 * tests cover markdown rendering, comment paging with order switching and refresh, an owner shown
 * as unknown, send while logged out, previewing and posting, and refused posts.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvivo.l2ea.datas.User;
import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.utils.Tools;
import cn.jalvivo.l2ea.views.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    /**
     * Held so compose can pause and stop the notice screen, and a test can restart it after
     * posting.
     */
    ActivityController<NoticeActivity> controller;
    NoticeActivity activity;
    ListView list;

    @Before
    public void start() {
        Host.startService();
    }

    // Opens a notice as the main screen's drawer does and waits until its comments are read.
    void open(String id, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class);
        intent.putExtra("_id", id).putExtra("title", title).putExtra("date", "2018-05-20T10:00:00.000Z");
        controller = Robolectric.buildActivity(NoticeActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_view);
        // Waiting on both flags means the notice and its first page of comments have been read and
        // nothing is still loading.
        Host.until(() -> activity.hasNotice && !activity.loading);
    }

    ViewGroup row(int position) {
        // Rows are built fresh through the adapter with no convertView, so they show the current
        // data whatever is on screen.
        return (ViewGroup) list.getAdapter().getView(position, null, list);
    }

    String text(int position, int child) {
        return ((TextView) row(position).getChildAt(child)).getText().toString();
    }

    // Shows the next page of comments as scrolling to the loading cell does.
    void scrollToEnd(int count) {
        // Building the last row, the loading cell, is what asks for the next page; the wait then
        // expects count comments with no load running.
        row(list.getAdapter().getCount() - 1);
        Host.until(() -> activity.comments.size() == count && !activity.loading);
    }

    PostCommentActivity compose(String id, String title, String session) {
        open(id, title);
        // Saving user info with the given session makes the send button open the composer instead
        // of the login screen.
        new Tools(activity).saveUserInfo(new User(), session, 0);
        activity.findViewById(R.id.sendButton).performClick();
        controller.pause().stop();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PostCommentActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheNotice() {
        open("n1", "欢迎使用 L2E");
        assertEquals("欢迎使用 L2E", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().contains("2018"));
        TextView content = (TextView) row(0).getChildAt(0);
        assertTrue(content.getText().toString().contains("L2E 是一个边看边分享的视频应用。"));
        assertFalse(content.getText().toString().contains("**"));
        // The markdown markers are gone from the text, and spans remain where the formatting was.
        assertTrue(((Spanned) content.getText()).getSpans(0, content.length(), Object.class).length > 0);
        Host.until(() -> activity.findViewById(R.id.coverLayer).getVisibility() == View.GONE);
    }

    @Test
    public void listsPagesSwitchesAndRefreshesComments() throws Exception {
        open("n1", "欢迎使用 L2E");
        // Row 0 is the notice and row 1 the header with the comment count, so comment rows start
        // at row 2.
        assertEquals("(25)", ((TextView) row(1).findViewById(R.id.commentCount)).getText().toString());
        assertEquals("alice", text(2, 1));
        assertEquals("第25条评论：支持一下", text(2, 2));
        assertTrue(text(2, 3).contains("2018"));
        ImageView avatar = (ImageView) row(2).getChildAt(0);
        Host.until(() -> avatar.getImageView().getDrawable() != null);
        scrollToEnd(25);
        // With all 25 comments shown, row 27 (the notice, the header and 25 comments) is the
        // loading cell, and it reads no_more.
        assertEquals(activity.getString(R.string.no_more), ((TextView) row(27).getChildAt(0)).getText());

        // a finger's tap, through the window, once the notice's cover has faded
        Host.until(() -> activity.findViewById(R.id.coverLayer).getVisibility() == View.GONE);
        // The tap goes to the decor view 5 px inside the button's window location, so it passes
        // through normal touch dispatch, where a view still covering the button would catch it.
        ImageButton switchButton = row(1).findViewById(R.id.switchButton);
        int[] at = new int[2];
        switchButton.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + 5, at[1] + 5, 0));
        // After the switch a 20-comment page is loaded, the first comment row holds a different
        // comment, and the button shows the dark_dot drawable.
        Host.until(() -> activity.comments.size() == 20 && !activity.loading);
        assertEquals("第15条评论：支持一下", text(2, 2));
        assertEquals(R.drawable.dark_dot, shadowOf(switchButton.getDrawable()).getCreatedFromResId());

        scrollToEnd(25);
        Host.pull(activity.findViewById(R.id.refresh));
        // Refreshing after paging to the end goes back to a single 20-comment page that starts
        // with the same comment as right after the switch.
        Host.until(() -> activity.comments.size() == 20 && !activity.loading);
        assertEquals("第15条评论：支持一下", text(2, 2));
    }

    @Test
    public void showsAnUnknownOwnerWithoutAvatar() {
        open("n1", "欢迎使用 L2E");
        ImageView avatar = (ImageView) row(3).getChildAt(0);
        assertEquals("Unkown", text(3, 1));
        assertEquals("第24条评论：弹幕好玩", text(3, 2));
        // Waits half a second, so any avatar load would have finished; this owner's avatar still
        // has no drawable.
        long shown = System.currentTimeMillis() + 500;
        Host.until(() -> System.currentTimeMillis() > shown);
        assertNull(avatar.getImageView().getDrawable());
    }

    @Test
    public void sendButtonOpensLoginWhenLoggedOut() {
        open("n2", "弹幕功能上线");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewsAndPostsAComment() throws Exception {
        // Logs bob in directly against the backend's login endpoint, to get a real session for the
        // composer.
        HttpURLConnection login = (HttpURLConnection) new URL(Configs.BACKEND_HOST + "/users/login").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("{\"name\":\"bob\",\"password\":\"bob456\"}".getBytes());
        String session = new JSONObject(Tools.readString(login.getInputStream())).getString("session");
        PostCommentActivity post = compose("n3", "服务器维护通知", session);
        assertEquals("Re:服务器维护通知", post.getSupportActionBar().getTitle());

        EditText input = post.findViewById(R.id.textInput);
        TextView preview = post.findViewById(R.id.previewContent);
        View previewSwitch = post.findViewById(R.id.previewSwitch);
        input.setText("**维护** 辛苦了");
        previewSwitch.performClick();
        // The preview switch slides the input out to the left by its own width and brings the
        // preview in to zero; a second switch reverses both moves.
        Host.until(() -> input.getTranslationX() == -input.getWidth() && preview.getTranslationX() == 0);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("维护 辛苦了", preview.getText().toString());
        // The bold markers are removed, and the first two characters carry a span.
        assertTrue(((Spanned) preview.getText()).getSpans(0, 2, Object.class).length > 0);
        previewSwitch.performClick();
        Host.until(() -> input.getTranslationX() == 0 && preview.getTranslationX() == input.getWidth());

        // Menu item 1 sends. The composer finishes on success, and the restarted notice screen
        // reads the single new comment.
        shadowOf(post).clickMenuItem(1);
        Host.until(post::isFinishing);
        controller.restart().resume();
        Host.until(() -> activity.comments.size() == 1 && !activity.loading);
        assertEquals("(1)", ((TextView) row(1).findViewById(R.id.commentCount)).getText().toString());
        assertEquals("bob", text(2, 1));
        assertEquals("维护 辛苦了", text(2, 2));
        // A comment that was just posted shows its time relative to now.
        assertEquals("0 minutes ago", text(2, 3));
    }

    @Test
    public void refusesShortTextAndReportsAFailedPost() {
        PostCommentActivity post = compose("n2", "弹幕功能上线", "bad-session");
        EditText input = post.findViewById(R.id.textInput);
        // This text is refused locally with no_input, before any request is sent.
        input.setText(" a ");
        shadowOf(post).clickMenuItem(1);
        assertEquals(post.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
        input.setText("好评");
        shadowOf(post).clickMenuItem(1);
        Host.until(() -> ShadowToast.getTextOfLatestToast().startsWith(post.getString(R.string.send_failed)));
        // With a bad session, the server's message follows send_failed after a colon, and the
        // composer stays open.
        assertEquals(post.getString(R.string.send_failed) + ":请先登录", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }
}
