/*
 * Tests the search screen opened from the main screen's menu item 2. Setup builds SearchActivity
 * from that intent, finds the search view's text field and suggestion list and the result list,
 * and idles the main looper for 100 ms. Helpers read a suggestion's text or pinyin, submit text
 * through the editor action, and read the loading cell at the end of the results. Tests cover
 * debounced suggestions for only the latest text, choosing a suggestion, paging and refreshing
 * results, empty input, an empty first page and opening the player.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalvivo.l2ea.views.TitleCell;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    SearchActivity activity;
    ViewGroup search;
    EditText field;
    ListView keys;
    ListView list;

    @Before
    public void start() {
        Host.startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(2);
        activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        search = activity.findViewById(R.id.searchView);
        field = (EditText) search.getChildAt(0);
        keys = (ListView) search.getChildAt(1);
        list = activity.findViewById(R.id.listView);
        // Runs the startup work queued on the main looper before each test.
        idle(100);
    }

    /**
     * Moves Robolectric's main looper clock forward by ms and runs what becomes due; idle(0) runs
     * only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String key(int i, boolean pinyin) {
        TitleCell<?> cell = (TitleCell<?>) keys.getAdapter().getView(i, null, keys);
        return (pinyin ? cell.getOtherLabel() : cell.getTitleLabel()).getText().toString();
    }

    void submit(String text) {
        field.setText(text);
        // Sends the editor action, as the keyboard's action key would.
        field.onEditorAction(0);
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Scrolls to the end and reads the loading cell. */
    String footer() {
        list.setSelection(list.getCount() - 1);
        idle(100);
        // The last child row is the loading cell, and its first child holds the footer text.
        return ((TextView) ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void opensTheSearchField() {
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void suggestsOnlyTheLastText() throws Exception {
        field.setText("dong");
        // While suggestions for the text are pending, the first row reads Loading....
        assertEquals("Loading...", key(0, false));
        idle(600);
        field.setText("yinyue");
        idle(900);
        // The looper clock and the wall clock are moved separately: idle runs delayed posts, while
        // Thread.sleep gives the network reply real time to come back.
        Thread.sleep(500);
        idle(0);
        assertEquals("Loading...", key(0, false));
        idle(100);
        Host.until(() -> !key(0, false).equals("Loading..."));
        assertEquals(2, keys.getAdapter().getCount());
        assertEquals("音乐", key(0, false));
        assertEquals("yinyue", key(0, true));
        assertEquals("音乐会", key(1, false));

        field.setText("");
        idle(1500);
        Thread.sleep(500);
        idle(0);
        // Clearing the field leaves the last suggestions in place, still two rows after the wait.
        assertEquals(2, keys.getAdapter().getCount());

        // the reply for text changed since it was asked is dropped
        field.setText("dong");
        idle(1000);
        field.setText("xiju");
        Thread.sleep(1000);
        idle(0);
        assertEquals("Loading...", key(0, false));
    }

    @Test
    public void tappingASuggestionSearchesIt() {
        field.setText("donghua");
        Host.until(() -> key(0, false).equals("动画"));
        // Tapping a suggestion hides the search view and searches it, and the title becomes the
        // search prefix followed by the key.
        keys.performItemClick(null, 0, 0);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("搜索:动画", title());
        Host.until(() -> list.getCount() > 0);
        assertEquals(7, list.getCount());
        assertEquals("没有更多了", footer());
    }

    @Test
    public void submitPagesAndRefreshesResults() throws Exception {
        submit("系列");
        // The second submit, made while the first is still loading, is ignored, so the title keeps
        // the first text.
        submit("动画");
        assertEquals("搜索:系列", title());
        Host.until(() -> list.getCount() == 21);
        // text typed but not submitted changes neither the next page nor the refresh
        field.setText("dong");
        // Selecting row 20 reaches the end and loads the next page for the submitted text, not for
        // the unsubmitted one.
        list.setSelection(20);
        Host.until(() -> list.getCount() == 27);
        assertEquals("没有更多了", footer());

        list.setSelection(0);
        idle(100);
        // The list is brought to the top and settled first, so the pull starts a refresh, which
        // goes back to the first page.
        Host.pull(activity.findViewById(R.id.refreshView));
        Host.until(() -> list.getCount() == 21);
    }

    @Test
    public void submittingEmptyTextDoesNothing() throws Exception {
        submit("");
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals("搜索", title());
        // Real time and looper time both pass, yet nothing is searched.
        Thread.sleep(500);
        idle(100);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aFirstPageWithoutResultsEmptiesTheList() throws Exception {
        submit("纸飞机");
        Host.until(() -> list.getChildCount() == 2);
        // Calls the page callback directly with a reply that holds only code 0; the list is then
        // emptied and read_failed is toasted.
        activity.loadPageComplete(new JSONObject("{\"code\":0}"), null, true);
        assertEquals(0, list.getCount());
        assertEquals(activity.getString(R.string.read_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAResultOpensThePlayer() {
        submit("纸飞机");
        Host.until(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("v06", intent.getStringExtra("_id"));
    }
}
