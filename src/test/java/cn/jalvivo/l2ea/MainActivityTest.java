/*
 * Tests the main screen. Each test starts the service and builds a fresh MainActivity, then checks
 * the video list, the drawer notices, the toolbar menu or the update dialog. The row helper moves
 * the ListView with setSelection and reads child 0, so the wanted row must be the first visible
 * one. The pull helper scrolls to the top before a pull-to-refresh. The tests cover the first
 * page, paging to the end and refreshing, the feed ad, opening the player and a notice, the
 * logged-out menu, the update offer, and a refresh while the backend is stopped.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvivo.l2ea.utils.Configs;
import cn.jalvivo.l2ea.views.ImageCell;
import cn.jalvivo.l2ea.views.TitleCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        Host.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheNewestVideos() {
        Host.until(() -> activity.videos.size() >= 14);
        ListView list = activity.findViewById(R.id.list_view);
        // getView with a null convertView builds the row straight from the adapter, so the first
        // item can be checked before the list has laid it out.
        ImageCell<?> first = (ImageCell<?>) ((MainActivity.CellView) list.getAdapter().getView(0, null, list)).getContentView();
        assertEquals("猫咪大冒险", first.getTitleLabel().getText().toString());
        assertEquals("动画系列之猫咪大冒险：搞笑的精彩片段", first.getDescriptionLabel().getText().toString());
        // The date label is expected in a short month, day and year format.
        assertEquals("Apr 5, 2018", first.getOtherLabel().getText().toString());
        Host.until(() -> first.getImageView().getImageView().getDrawable().getIntrinsicWidth() > 0);
    }

    /**
     * setSelection only takes effect after layout, so it is retried until the list reports the
     * position as first visible; child 0 is then that position's row.
     */
    ImageCell<?> row(ListView list, int position) {
        Host.until(() -> {
            list.setSelection(position);
            return list.getFirstVisiblePosition() == position;
        });
        return (ImageCell<?>) ((MainActivity.CellView) list.getChildAt(0)).getContentView();
    }

    /** Scrolls the list to the top and pulls it down. */
    void pull() {
        ListView list = activity.findViewById(R.id.list_view);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        list.setSelection(0);
        // SwipeRefreshLayout only starts a refresh once its child cannot scroll up, so this wait
        // makes sure the pull reaches the layout rather than scrolling the list.
        Host.until(() -> !refresh.canChildScrollUp());
        Host.pull(refresh);
    }

    @Test
    public void pagesToTheEndThenRefreshes() {
        ListView list = activity.findViewById(R.id.list_view);
        TextView loading = (TextView) activity.videoLoadingCell.getChildAt(0);
        // Each pass selects the last row, the loading cell, which brings in the next page. This
        // repeats until the cell reads no_more, at 33 videos.
        Host.until(() -> {
            list.setSelection(list.getCount() - 1);
            return loading.getText().toString().equals(activity.getString(R.string.no_more));
        });
        assertEquals(33, activity.videos.size());
        pull();
        // The refresh replaces all pages with the first one again, 15 videos, and the loading cell
        // returns to its loading text.
        Host.until(() -> activity.videos.size() == 15);
        assertEquals("猫咪大冒险", row(list, 0).getTitleLabel().getText().toString());
        assertEquals(activity.getString(R.string.loading), loading.getText().toString());
    }

    @Test
    public void showsTheFeedAdAndReportsItsClick() {
        ListView list = activity.findViewById(R.id.list_view);
        // Position 10 holds the feed ad. Its other label changes to the expected marker only once
        // the ad has loaded.
        ImageCell<?> ad = row(list, 10);
        Host.until(() -> "广告".equals(ad.getOtherLabel().getText().toString()));
        list.performItemClick(list.getChildAt(0), 10, 10);
        // The ad click is confirmed through the log entries that Robolectric captures under the
        // ADTest tag.
        Host.until(() -> ShadowLog.getLogsForTag("ADTest").stream().anyMatch(l -> l.msg.equals("onAdClicked")));
    }

    @Test
    public void tappingAVideoOpensThePlayer() {
        ListView list = activity.findViewById(R.id.list_view);
        row(list, 2);
        // Position 2 holds the video whose id and name the player intent must carry as extras.
        list.performItemClick(list.getChildAt(0), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("v03", intent.getStringExtra("_id"));
        assertEquals("机器人回家", intent.getStringExtra("name"));
    }

    @Test
    public void drawerListsNoticesAndOpensOne() {
        ListView notices = activity.findViewById(R.id.notices_view);
        // Waits for four drawer rows; tapping the second one opens NoticeActivity with that
        // notice's id.
        Host.until(() -> notices.getChildCount() == 4);
        assertEquals("欢迎使用 L2E", ((TitleCell<?>) notices.getChildAt(0)).getTitleLabel().getText());
        notices.performItemClick(notices.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("n2", intent.getStringExtra("_id"));
    }

    @Test
    public void loggedOutMenuAndSettingsButton() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(activity.getString(R.string.action_login), menu.getItem(0).getTitle());
        assertNotNull(menu.getItem(0).getIcon());
        assertEquals("搜索", menu.getItem(1).getTitle());
        assertEquals("设置", menu.getItem(2).getTitle());
        activity.findViewById(R.id.floatingButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offersTheNewerVersion() {
        // The version check finishes asynchronously, so this waits until a dialog has been shown.
        Host.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.1.0 版本：修复了一些问题"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper by the button click before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The positive button opens a view intent on the APK file under the backend host.
        assertEquals(Configs.BACKEND_HOST + "/apk/l2e-1.1.0.apk", intent.getDataString());
    }

    @Test
    public void backendDownShowsReadFailed() throws Exception {
        Host.until(() -> activity.videos.size() == 15);
        // With the backend stopped the pull must fail. The finally block starts it again, so later
        // tests can still reach it.
        StubServers.backend().stop();
        try {
            pull();
            Host.until(() -> activity.getString(R.string.read_failed).equals(ShadowToast.getTextOfLatestToast()));
            // A failed refresh keeps the 15 videos already shown and ends the refreshing spinner.
            assertEquals(15, activity.videos.size());
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
        } finally {
            StubServers.backend().start();
        }
    }
}
