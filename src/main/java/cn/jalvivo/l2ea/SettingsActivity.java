/*
 * Shows the app's preference screen, an exit button and the peer ID read from ResourcesService. At
 * creation the activity binds the service and reads the peer ID on a background thread. It then
 * hands the ID to the fragment on the main thread and unbinds, and onDestroy unbinds if that has
 * not happened yet. The fragment checks numeric settings before they are saved, and each accepted
 * change broadcasts SETTING_CHANGE with the changed key under CHANGED_KEY.
 */
package cn.jalvivo.l2ea;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class SettingsActivity extends L2eActivity
{
    /**
     * Broadcast action sent after a setting change is accepted; the extra under CHANGED_KEY names
     * the preference key that changed.
     */
    public static final String SETTING_CHANGE = "cn.jalvivo.l2ea.SETTING_CHANGE";
    public static final String CHANGED_KEY = "key";

    /**
     * Preference keys, also sent as CHANGED_KEY values in SETTING_CHANGE broadcasts.
     */
    public static final String SPEED_KEY = "speed_limit";
    public static final String SPACE_KEY = "space_limit";

    public static final String WIFI_ONLY_KEY = "wifi_only_send";
    public static final String MAX_DANMU_KEY = "max_danmu_limit";

    Button exitButton;
    SettingsFragment fragment;
    /**
     * Binding to ResourcesService; it is set to null once released, so releaseConnection unbinds
     * it only once.
     */
    ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsActivity.this.finish();
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sends the exit broadcast, then closes this screen.
                Intent intent = new Intent();
                intent.setAction("cn.jalvivo.l2ea.EXIT");
                sendBroadcast(intent);

                finish();
            }
        });

        // The fragment comes from the layout, so it exists after setContentView and is looked up
        // rather than created.
        fragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settingsFragment);

        bindRemoteService();
    }

    private void bindRemoteService()
    {
        Intent intent = new Intent();
        // Explicit intent naming ResourcesService in this app; BIND_AUTO_CREATE starts the service
        // if it is not running.
        intent.setClassName(this, ResourcesService.class.getName());

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // asInterface wraps the raw binder in the IResourcesService interface used for the
                // calls below.
                SettingsActivity.this.onConnected(IResourcesService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };

        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    void onConnected(final IResourcesService service)
    {
        // The remote call runs off the main thread, and the result is posted back through the
        // handler because preference views must be touched on the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final String peerId = service.getPeerID();

                    getTools().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.setPeerID(peerId);
                            // The connection is needed only for this one read, so it is released
                            // right away, unless onDestroy has released it already.
                            releaseConnection();
                        }
                    });

                } catch (RemoteException e) {
                    // When the read fails, the peer ID summary stays unset and the binding is kept
                    // until onDestroy.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the connection when the peer ID has not been read, or its read failed.
        releaseConnection();
    }

    /**
     * The null check makes a second call do nothing, whether from onDestroy or from the posted
     * runnable.
     */
    private void releaseConnection() {
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
    }

    @SuppressLint("ValidFragment")
    public static class SettingsFragment extends PreferenceFragment
    {
        /**
         * Gets its summary from setPeerID once the activity has read the ID from the service.
         */
        Preference peerIdPreference;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The keys looked up below are defined in pref_general, which this call loads.
            addPreferencesFromResource(R.xml.pref_general);

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            peerIdPreference = findPreference("peer_id");

            Preference speedLimitPreference = findPreference(SPEED_KEY);
            // The summary shows the stored value, or 300 when none has been saved yet.
            speedLimitPreference.setSummary(sharedPreferences.getString(SPEED_KEY,"300"));
            speedLimitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean ret = false;

                    String nStr = (String)newValue;

                    // Accepted only if the text parses as a float, e.g. "1.5" passes and "abc"
                    // fails. Returning false keeps the old value stored, and no broadcast is sent.
                    try
                    {
                        Float.parseFloat(nStr);
                        ret = true;
                        preference.setSummary(nStr);

                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, SPEED_KEY);
                        getActivity().sendBroadcast(intent);
                    }catch (Exception e)
                    {
                        ret = false;
                    }

                    return ret;
                }
            });

            Preference wifiOnlyPreference = findPreference(WIFI_ONLY_KEY);
            // This preference accepts every change and broadcasts it without any check.
            wifiOnlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent();
                    intent.setAction(SETTING_CHANGE);
                    intent.putExtra(CHANGED_KEY, WIFI_ONLY_KEY);
                    getActivity().sendBroadcast(intent);
                    return true;
                }
            });

            Preference spaceLimitPreference = findPreference(SPACE_KEY);
            // The summary shows the stored value, or 2000 when none has been saved yet.
            spaceLimitPreference.setSummary(sharedPreferences.getString(SPACE_KEY,"2000"));
            spaceLimitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean ret = false;

                    String nStr = (String)newValue;

                    // Whole numbers only: "500" passes, while "1.5" fails Integer.parseInt and is
                    // rejected without saving or broadcasting.
                    try
                    {
                        Integer.parseInt(nStr);
                        ret = true;

                        preference.setSummary(nStr);

                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, SPACE_KEY);
                        getActivity().sendBroadcast(intent);
                    }catch (Exception e)
                    {
                        ret = false;
                    }

                    return ret;
                }
            });

            Preference danmuLimitPreference = findPreference(MAX_DANMU_KEY);
            // The summary shows the stored value, or 10000 when none has been saved yet.
            danmuLimitPreference.setSummary(sharedPreferences.getString(MAX_DANMU_KEY,"10000"));
            danmuLimitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean ret = false;

                    String nStr = (String)newValue;

                    // Same whole-number check as the space limit; a rejected value leaves the
                    // stored one and the summary unchanged.
                    try
                    {
                        Integer.parseInt(nStr);
                        ret = true;

                        preference.setSummary(nStr);

                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, MAX_DANMU_KEY);
                        getActivity().sendBroadcast(intent);
                    }catch (Exception e)
                    {
                        ret = false;
                    }

                    return ret;
                }
            });
        }

        /**
         * Called on the main thread from the runnable that onConnected posts after the service
         * returns the ID.
         */
        public void setPeerID(String peerID)
        {
            peerIdPreference.setSummary(peerID);
        }
    }
}
