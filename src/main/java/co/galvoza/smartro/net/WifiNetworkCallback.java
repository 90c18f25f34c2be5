/*
 * Binds the whole process to the Wi-Fi network that WifiConnectActivity is joining, so the app's
 * later connections go over that network.
 */
package co.galvoza.smartro.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Log;

class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    final WifiConnectActivity activity;

    WifiNetworkCallback(WifiConnectActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        // Any network that matches the request triggers this, so the current SSID is checked
        // against the one being joined. The result of the bind call is stored in bound, which the
        // handler waits for.
        if (activity.wifiManager.getConnectionInfo().getSSID().contains(activity.ssid)) {
            super.onAvailable(network);

            Log.d(WifiConnectActivity.TAG, "Binding to network");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.bound = activity.connectivityManager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.bound = ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }
    }

    @Override
    public void onLost(Network network) {
        // Only logs the loss; bound keeps its value.
        super.onLost(network);

        Log.w(WifiConnectActivity.TAG, "Network Lost");
    }
}
