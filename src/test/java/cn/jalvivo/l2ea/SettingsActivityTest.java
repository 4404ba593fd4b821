/*
 * Drives the settings screen under Robolectric against a ResourcesService started through Host.
 * Each test begins with Wi-Fi on, waits for the service to report a peer id, and then builds the
 * activity. click and edit act on the preference list the way a user would. Each of them then
 * drains the main looper so that dialogs and listeners have run before the assertions.
 */
package cn.jalvivo.l2ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    ResourcesService service;
    SettingsActivity activity;

    /** Taps the preference's row on the settings screen. */
    static void click(SettingsActivity a, String key) {
        // Rows are matched by identity against the fragment's own Preference objects, and every
        // matching row is clicked.
        ListView list = a.fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == a.fragment.findPreference(key))
                list.performItemClick(null, i, i);
        }
        // The item click only posts work to the main looper, so nothing, including the dialog that
        // edit reads next, exists until the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the preference's dialog, types the value and presses OK. */
    static void edit(SettingsActivity a, String key, String value) {
        // The preference is read before the click because its dialog only exists once the row has
        // been clicked.
        EditTextPreference p = (EditTextPreference) a.fragment.findPreference(key);
        click(a, key);
        p.getEditText().setText(value);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String summary(String key) {
        CharSequence s = activity.fragment.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    @Before
    public void start() {
        // Wi-Fi is switched on before the service starts because off Wi-Fi the service pauses and
        // has no peer id, so the wait below would never end.
        ResourcesServiceTest.wifi(true);
        service = Host.startService();
        Host.until(() -> ResourcesServiceTest.peerId(service) != null);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void stop() {
        service.onDestroy();
    }

    @Test
    public void showsPeerIdAndLimitsAndRefusesNonNumbers() {
        // The peer id summary is filled in later than setup, so the test waits for it instead of
        // reading it once.
        Host.until(() -> ResourcesServiceTest.peerId(service).equals(summary("peer_id")));
        edit(activity, "speed_limit", "fast");
        edit(activity, "space_limit", "1.5");
        edit(activity, "max_danmu_limit", "many");
        // The three rejected inputs leave the earlier values in place: 300, 2000 and 10000 in the
        // summaries, and 2000 in the stored preference as well.
        assertEquals("300", summary("speed_limit"));
        assertEquals("2000", summary("space_limit"));
        assertEquals("10000", summary("max_danmu_limit"));
        assertEquals("2000", PreferenceManager.getDefaultSharedPreferences(activity).getString("space_limit", null));
        // "1.5" is kept for speed_limit but was refused for space_limit above, so only the speed
        // accepts a fraction.
        edit(activity, "speed_limit", "1.5");
        edit(activity, "space_limit", "500");
        assertEquals("1.5", summary("speed_limit"));
        assertEquals("500", summary("space_limit"));
    }

    @Test
    public void sharesOffWifiOnceWifiOnlyIsTurnedOff() {
        ResourcesServiceTest.wifi(false);
        // Without Wi-Fi the service shows "暂停中" in its note and holds no peer id until sharing off
        // Wi-Fi is allowed.
        assertEquals("暂停中", ResourcesServiceTest.note(service));
        assertNull(ResourcesServiceTest.peerId(service));
        // The click turns wifi_only_send off, so the service runs at once with nothing uploaded
        // and then obtains a peer id.
        click(activity, "wifi_only_send");
        assertEquals("运行中: ↑ 0.00 KB", ResourcesServiceTest.note(service));
        Host.until(() -> ResourcesServiceTest.peerId(service) != null);
    }

    @Test
    public void leavingBeforeThePeerIdReleasesTheServiceOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch answer = new CountDownLatch(1);
        // A fake binder whose getPeerID blocks on the latch, so its answer can only arrive after
        // the activity has been destroyed.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ResourcesService.class), new IResourcesService.Stub() {
            public void enter(String hash) {}
            public void waitFor(String hash, int idx, IResourcesCallback callback) {}
            public void leave(String hash) {}
            public String getPeerID() {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return ResourcesServiceTest.peerId(service);
            }
        });
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        ServiceConnection connection = left.get().connection;
        // The activity is torn down while the peer id call is still blocked.
        left.pause().stop().destroy();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(connection));
        // The answer is released, the background call is given time to return, and its callback
        // then runs on the main looper.
        answer.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The connection must appear exactly once among the unbound connections, so the late
        // answer does not unbind it a second time.
        assertEquals(1, Collections.frequency(shadowOf(app).getUnboundServiceConnections(), connection));
    }

    @Test
    public void exitButtonStopsTheService() {
        activity.findViewById(R.id.exitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One press both stops the service from inside itself and finishes the activity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
