/*
 * Reports whether Wi-Fi is connected, in two ways. onReceive reads the Wi-Fi state and
 * rebroadcasts it as a NET_CHANGE intent with a boolean extra. listen gives callers a single
 * callback: on Lollipop and later it registers a system network callback for cellular and Wi-Fi,
 * and on older versions it registers a receiver for the NET_CHANGE broadcast that onReceive sends.
 * isWifi is the synchronous check used by the newer path.
 */
package cn.jalvivo.l2ea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * 网络状态监听
 */
public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action of the custom broadcast sent by onReceive and the key of its boolean extra.
     */
    public static final String NET_CHANGE = "net_change";
    public static final String NET_TYPE = "net_type";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // 获得网络状态管理器
        NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Only the Wi-Fi info is used in the broadcast that follows.
        wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 发送一个自定义的网络变化广播,携带wifi部分的网络连接信息
        Intent netIntent = new Intent(
                NET_CHANGE);
        // Carries true when Wi-Fi is connected; mobile data alone sends false.
        netIntent.putExtra(NET_TYPE, wifiNetInfo.isConnected());
        context.sendBroadcast(netIntent);
    }

    /**
     * Returns the current Wi-Fi connection state, which is also what the available-network
     * callback reports.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); // 获得网络状态管理器
        NetworkInfo wifiNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiNetInfo.isConnected();
    }

    /**
     * Receives true when Wi-Fi is connected, otherwise false.
     */
    public interface OnNetWorkChange{
        void onStateChange(boolean state);
    }

    /**
     * Registers a listener that stays in place after the call; choosing between the two paths by
     * SDK level matches the Lollipop minimum of registerNetworkCallback.
     */
    public static void listen(final Context context, final OnNetWorkChange callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    new ConnectivityManager.NetworkCallback() {
                        /**
                         * 以下方法只有注册的网络可用时才能够被回调，这里注册网络信息有几种：
                         *
                         NetworkCapabilities.TRANSPORT_CELLULAR 手机流量
                         NetworkCapabilities.TRANSPORT_WIFI  WIFI
                         NetworkCapabilities.TRANSPORT_BLUETOOTH 蓝牙
                         NetworkCapabilities.TRANSPORT_ETHERNET 以太网
                         NetworkCapabilities.TRANSPORT_VPN 虚拟专用网络
                         */
                        @Override
                        public void onAvailable(Network network) {
                            // A network becoming available reports Wi-Fi status, so a new cellular
                            // link with no Wi-Fi reports false.
                            callback.onStateChange(isWifi(context));
                        }

                        @Override
                        public void onLost(Network network) {
                            // Any tracked network being lost reports false, even if another one is
                            // still up.
                            callback.onStateChange(false);
                        }
                    }
            );
        } else {
            // 实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NET_CHANGE);
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 获取广播中WiFi部分的连接情况
                    boolean hasWifi = intent.getBooleanExtra(
                            NetWorkChangeBroadcastReceiver.NET_TYPE, true);
                    callback.onStateChange(hasWifi);
                }
            };
            //注册广播
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

}
