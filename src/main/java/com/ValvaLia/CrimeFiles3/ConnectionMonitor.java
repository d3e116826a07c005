package com.ValvaLia.CrimeFiles3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionMonitor extends BroadcastReceiver {
    // 0 = no connection, 1 = wifi, 2 = mobile
    public static int connectionState = 1;
    private static ConnectionMonitor instance = null;

    /**
     * Lazy and unsynchronized; register and unregister must use this same instance.
     */
    public static ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public static int getConnectionState() {
        return connectionState;
    }

    public static synchronized void unregister() {
        CrimeFiles3.appContext.unregisterReceiver(getInstance());
    }

    public static synchronized void register() {
        // State is reset to no connection on registration; the sticky connectivity broadcast then
        // sets the real value.
        connectionState = 0;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        CrimeFiles3.appContext.registerReceiver(getInstance(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Any network type other than mobile or wifi leaves the state at 0, as does a
            // broadcast flagged with no connectivity. A broadcast for a network that went down while
            // another one is up counts the active network.
            connectionState = 0;
            if (!noConnectivity && !networkInfo.isConnected()) {
                networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            }
            if (!noConnectivity && networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionState = 2;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectionState = 1;
                }
            }
            // GameView shows "no internet connection" and quits on the next key while this is set.
            CLevel.noConnection = connectionState == 0;
        }
    }
}
