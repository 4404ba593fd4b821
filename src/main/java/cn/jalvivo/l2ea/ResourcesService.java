/*
 * Runs as a foreground service that owns a BlocksManager and exposes it to bound clients through
 * an IResourcesService binder. Binder calls for enter, waitFor and leave are posted to the
 * manager's handler, so the block work runs there in posting order rather than on binder threads.
 * Preferences for upload speed, Wi-Fi-only sharing and storage limit are read on create and again
 * whenever a settings broadcast arrives, and Wi-Fi changes enable or disable the manager. The
 * ongoing notification shows the upload rate the bandwidth limiter reports, or a paused text when
 * sharing is Wi-Fi-only and Wi-Fi is off; an EXIT broadcast stops the service.
 */
package cn.jalvivo.l2ea;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.jalvivo.l2ea.source.BlocksManager;
import cn.jalvivo.peer.BandwidthLimiter;

public class ResourcesService extends Service implements BandwidthLimiter.OnBandwidthEvent {
    BlocksManager blocksManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews remoteViews;
    /**
     * Defaults to true so sharing waits for Wi-Fi until readSettings loads the stored preference.
     */
    boolean sendingOnlyWifi = true;
    BroadcastReceiver exitReceiver, settingReceiver;

    Intent intent;

    IResourcesService.Stub bind = new IResourcesService.Stub() {
        @Override
        public void enter(final String hash) throws RemoteException {
            ResourcesService.this.blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Starts loading the item, records its modification time and then lets the
                    // manager check its storage limit.
                    BlocksManager.BlocksItem item = ResourcesService.this.blocksManager.item(hash);
                    item.startLoading();
                    item.setLastModified();
                    ResourcesService.this.blocksManager.checkOutOfMemory();
                }
            });
        }

        @Override
        public void waitFor(final String hash, final int idx, final IResourcesCallback callback) throws RemoteException {
            ResourcesService.this.blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BlocksManager.BlocksItem item = ResourcesService.this.blocksManager.item(hash);
                    item.startLoading();
                    // The callback is registered before startBlock so it is in place when the
                    // block starts.
                    item.addCallback(idx, callback);
                    item.startBlock(idx);
                }
            });
        }

        @Override
        public void leave(final String hash) throws RemoteException {
            ResourcesService.this.blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BlocksManager.BlocksItem item = ResourcesService.this.blocksManager.item(hash);
                    item.pauseLoading();
                    // After pausing, a disabled manager is destroyed.
                    if(ResourcesService.this.blocksManager.isDisabled()) {
                        ResourcesService.this.blocksManager.destroy();
                    }
                }
            });
        }

        @Override
        public String getPeerID() throws RemoteException {
            // Unlike the other binder methods, this runs directly on the binder thread, not
            // through the handler.
            return ResourcesService.this.blocksManager.getPeerId();
        }
    };

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return bind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        blocksManager.destroy();
        unregisterReceiver(exitReceiver);
        unregisterReceiver(settingReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: the manager must exist before readSettings passes the speed and storage
        // limits to it, and only then can the Wi-Fi check disable it.
        blocksManager = new BlocksManager(this);
        blocksManager.startService();
        blocksManager.getPeerController().getBandwidthLimiter().setOnBandwidthEvent(this);
        readSettings();
        if(sendingOnlyWifi && !NetWorkChangeBroadcastReceiver.isWifi(this)) {
            blocksManager.setDisabled(true);
        }

        // From SDK level O on, the channel must exist before a notification on channel id
        // "cn.jalvivo.l2ea" can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 创建通知渠道
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("cn.jalvivo.l2ea", "L2E Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("L2E Client");
            mNotificationManager.createNotificationChannel(mChannel);
        }
        final Intent launchIntent = new Intent(this, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , launchIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationBuilder = new NotificationCompat.Builder(this, "cn.jalvivo.l2ea")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("运行中")
                .setOngoing(true)
                .setContentText(String.format("运行中: ↑ %.2f KB", 0d))
                .setContentIntent(pendingIntent);
        // onCurrentSpeed reuses id 0x99 to replace this notification's text.
        startForeground(0x99, notificationBuilder.build());

        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.jalvivo.l2ea.EXIT");
        registerReceiver(exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ResourcesService.this.stopSelf();
            }
        }, filter);
        registerReceiver(settingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All settings are re-read whatever changed; the key only picks the follow-up: a
                // Wi-Fi-only change re-checks the network and a space change re-checks storage
                // use.
                String key = intent.getStringExtra(SettingsActivity.CHANGED_KEY);
                readSettings();
                if (SettingsActivity.WIFI_ONLY_KEY.equals(key))
                    checkNetWork(NetWorkChangeBroadcastReceiver.isWifi(context));
                else if (SettingsActivity.SPACE_KEY.equals(key))
                    blocksManager.checkOutOfMemory();
            }
        }, new IntentFilter(SettingsActivity.SETTING_CHANGE));
        // Wi-Fi state changes go through the same checkNetWork path as the settings broadcast.
        NetWorkChangeBroadcastReceiver.listen(this, new NetWorkChangeBroadcastReceiver.OnNetWorkChange() {
            @Override
            public void onStateChange(boolean hasWifi) {
                ResourcesService.this.checkNetWork(hasWifi);
            }
        });
    }

    void readSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Fallback used when the stored value is not a number; a missing key gives "300" instead.
        float limit = 100.0f;
        try {
            String limitstr = preferences.getString(SettingsActivity.SPEED_KEY, "300");
            limit = Float.parseFloat(limitstr);
        }
        catch (Exception err) {

        }
        setLimit(limit);

        try {   // 只有在连接到 wifi 的情况下，才分享文件
            sendingOnlyWifi = preferences.getBoolean(SettingsActivity.WIFI_ONLY_KEY, true);
        }
        catch (Exception err) {

        }
        int spaceLimit = 2000;   // 网络资源默认最多只能占用存储空间 2000 MB
        try {
            spaceLimit = Integer.parseInt(preferences.getString(SettingsActivity.SPACE_KEY, "2000"));
        }
        catch (Exception err) {

        }
        // The default 2000 becomes 2000 * 1024 * 1024 = 2,097,152,000; the long literals keep
        // values above 2047 from overflowing int.
        blocksManager.setMemoryLimit(spaceLimit * 1024L * 1024L);
    }

    /**
     * With Wi-Fi-only sharing the manager follows the Wi-Fi state; otherwise it is always enabled.
     * onCurrentSpeed(0) then refreshes the notification at once.
     */
    void checkNetWork(boolean hasWifi) {
        if(sendingOnlyWifi) {
            blocksManager.setDisabled(!hasWifi);
        }
        else {
            blocksManager.setDisabled(false);
        }
        onCurrentSpeed(0);
    }

    /**
     * Called by the bandwidth limiter; the speed is divided by 1024 for display, e.g. 2048 shows
     * as 2.00 KB.
     */
    @Override
    public void onCurrentSpeed(long speed) {
        if(!NetWorkChangeBroadcastReceiver.isWifi(this) && sendingOnlyWifi) {
            notificationBuilder.setContentText("暂停中");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0x99, notificationBuilder.build());
        }
        else {
            double rate = speed / 1024d;
            notificationBuilder.setContentText(String.format("运行中: ↑ %.2f KB", rate));
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(0x99, notificationBuilder.build());
        }
    }
    /**
     * The limit from settings is multiplied by 1024 before it reaches the limiter, so the default
     * 300 becomes 307200.
     */
    private void setLimit(float limit) {
        blocksManager.getPeerController().getBandwidthLimiter().setLimitSpeed((long)(limit * 1024));
    }
}
