/*
 * Base activity that joins a device's Wi-Fi access point and shows progress on screen. connect
 * looks up the stored record for the SSID, adds a WPA network configuration, drops the current
 * Wi-Fi and enables the new network. A ConnectionHandler then polls the supplicant state every
 * half second, showing status text and enabling the network again after drops. On Lollipop and
 * later a WifiNetworkCallback binds the process to the joined network, and only after that binding
 * does the handler read the DHCP addresses, store the server address and call onConnected. When
 * retries run out, or after about two minutes, the handler removes the network, unbinds and calls
 * onConnectionFailed.
 */
package co.galvoza.smartro.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import co.galvoza.smartro.R;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.WifiConfigHelper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;

abstract public class WifiConnectActivity extends BaseActivity {

    protected static final String TAG = WifiConnectActivity.class.getSimpleName();

    /**
     * Registered once per activity, in connect, and unregistered in onDestroy.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * These four fields are package-private because WifiNetworkCallback reads them and sets bound.
     */
    String          ssid;
    WifiManager     wifiManager;
    ConnectivityManager connectivityManager;
    boolean         bound = false;

    /**
     * The id that addNetwork returned for the latest connect; removeNetwork deletes this network.
     */
    private int                 netId;
    private DeviceRecord        config;
    /**
     * The DHCP server address, stored by the handler once the bound network has valid addresses.
     */
    private String              ipAddress;
    private ConnectionHandler   handler;
    private TextView  statusView;
    private TextView  greetingView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private NetworkRequest buildNetworkRequest() {
        // connect calls this only on Lollipop and later, so it never reaches the null branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        // Asks for Wi-Fi networks without requiring internet access, which a device's own access
        // point may not offer.
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?
                new WifiNetworkCallback(this) : null;
    }

    /**
     * Set new ip address of this wifi
     * @param ipAddress new ip address
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Start connecting to RO device with specific ssid
     * @param ssid target SSID of RO device
     * @return whether to start connect to given ssid
     */
    public boolean connect(String ssid, boolean tryAllPasswords) {
        // Kept for WifiNetworkCallback, which binds only when the connected SSID contains it.
        this.ssid = ssid;

        try {
            // The SSID serves as the lookup key. A JSON error in the stored record closes the
            // activity.
            config = DeviceDao.findByUdid(getDatabase(), ssid);
        } catch (JSONException e) {
            Log.e(TAG, "Database corruption");
            finish();
            return false;
        }

        WifiConfiguration wifiConfig = WifiConfigHelper.createWifiConfiguration (config.getSsid(),
                config.getPassword(), "WPA", tryAllPasswords);

        // addNetwork returns -1 when the configuration cannot be saved, and then nothing is
        // started.
        netId = wifiManager.addNetwork (wifiConfig);

        if (netId == -1) {
            Log.e (TAG, "Unable to save wifi configuration for: " + config.getSsid());
            return false;
        }

        wifiManager.disconnect();

        // A later connect stops the earlier handler and polls the network it has just added.
        stopConnectionCheck();
        handler = new ConnectionHandler(this, ssid, netId);

        // A new handler has no drops recorded, so this first enable uses none of its three
        // retries.
        boolean connectionStarted = handler.tryEnableNetwork();

        if (connectionStarted) {
            // The callback is created only on the first successful connect of this activity. Later
            // calls reuse it, and it compares against the ssid field, which each connect updates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    networkCallback == null) {
                networkCallback = createNetworkCallback();
                connectivityManager.registerNetworkCallback(
                        buildNetworkRequest(), networkCallback);
            }

            // Posts the first tick at once; polling then repeats every half second.
            handler.start();
        }

        return connectionStarted;
    }

    /**
     * Set connect activity greeting text to string with given ID
     * @param stringId  greeting message string id
     */
    public void showGreeting (int stringId) {
        greetingView.setText (stringId);
    }

    /**
     * Set connect activity message text to string with given ID
     * @param stringId  status message string id
     */
    public void showStatus(int stringId) {
        statusView.setText (stringId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_connect_configure);

        statusView = findViewById (R.id.cc_wifi_status);
        greetingView = findViewById (R.id.cc_greeting);

        connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the system from calling a callback that refers to this activity
        // after it is destroyed.
        if (networkCallback != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    /**
     * Get latest IP address
     * @return ip address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get latest connecting device config
     * @return DeviceRecord
     */
    public DeviceRecord getConfig() {
        return config;
    }

    /**
     * Get network id of the device
     * @return network id
     */
    public int getNetId() {
        return netId;
    }

    /**
     * Get running wifi manager instance
     * @return WifiManager instance
     */
    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Check if the RO network is bound
     * @return whether the process is binded to a RO network or not
     */
    public boolean isBound () {
        return bound;
    }

    /**
     * Callback when connection to a RO device cannot be established
     */
    protected void onConnectionFailed() {
        // The handler calls this after it stops polling, removes the network and unbinds the
        // process.
        Log.d (TAG, "Connection to RO cannot be established");
    }

    /**
     * Callback when connection to a RO device is successfully established
     */
    protected void onConnected() {
        // Called on the tick where the handler first reaches state 3, and again only after a drop
        // and reconnect. The handler keeps polling after this call.
        Log.d (TAG, "Connection to RO is successful");
    }

    /**
     * Remove the last WiFi network configuration used by connectionHandler
     */
    public void removeNetwork() {
        // Removes only the network from the most recent connect.
        wifiManager.removeNetwork (netId);
    }

    /**
     * Stop connection checks if any happening
     */
    public void stopConnectionCheck() {
        // No handler exists when connect stopped before creating one.
        if (handler != null)
            handler.stop();
    }

    /**
     * Stop the binding process and use wifi instead
     */
    public void unbindProcess() {
        // Only WifiNetworkCallback sets bound, so below Lollipop this does nothing.
        if (isBound()) {
            Log.d(TAG, "Unbinding process");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Passing null returns the process to the system default network.
                connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }

            bound = false;
        }
    }

    /**
     * A polling loop driven by delayed messages with what set to 0, holding the activity weakly.
     * lastState tracks progress: -3 stopped or new, -2 completed on another SSID, -1 target
     * network dropped, 0 enable just issued, 1 scanning or associating, 2 associated through
     * authenticated, 3 connected with DHCP addresses.
     */
    private static class ConnectionHandler extends Handler {
        /**
         * 240 ticks of 500 ms give about two minutes, counted from the last start, before
         * checkTimeout fails the attempt.
         */
        private final int intervalMs = 500;
        private final int maxTicks = 240;

        private boolean running;
        /**
         * Spent only on drops of the target network: three reconnects are allowed, and the fourth
         * drop fails the attempt.
         */
        private int retriesLeft = 3;
        private int tickCount;
        private int lastState;

        private String targetSsid;
        private int networkId;

        private WeakReference<WifiConnectActivity> activityRef;

        ConnectionHandler(WifiConnectActivity activity, String ssid, int netId) {
            activityRef = new WeakReference<>(activity);
            lastState = -3;

            targetSsid = ssid;
            networkId = netId;
        }

        /**
         * Try to connect to the RO device, returns result
         * @return true if the network could be enabled, false otherwise
         */
        private boolean tryEnableNetwork() {
            if (retriesLeft <= 0) {
                Log.d(WifiConnectActivity.TAG, "Request Connection Count finished");
                stop();
                return false;
            }

            // Read before stop, because stop resets lastState to -3.
            boolean dropped = lastState == -1;
            stop();

            WifiManager wifi = activityRef.get().getWifiManager();
            boolean status = wifi.enableNetwork(networkId, true);

            if (status) {
                // Example: starting from 3, three drops each enable successfully and leave 2, 1
                // and 0, and the next call returns false at the top. Completing on another SSID
                // sets -2 and spends no retry.
                if (dropped)
                    retriesLeft--;

                // State 0 makes the DISCONNECTED case wait instead of enabling again while this
                // enable is still in progress.
                lastState = 0;
            }

            return status;
        }

        /**
         * Fail the connection and disconnect from wifi if run out
         */
        private void checkTimeout() {
            tickCount++;

            // The count grows on every tick, including after onConnected, and only start resets
            // it, so the attempt fails on tick 241.
            if (tickCount > maxTicks && running) {
                Log.e(WifiConnectActivity.TAG, "Force disconnection from RO");
                stop();

                activityRef.get().unbindProcess();
                activityRef.get().removeNetwork();
                activityRef.get().onConnectionFailed();
            }
        }

        private synchronized void start() {
            running = true;
            tickCount = 0;

            // Clears pending ticks so that only one polling chain runs after a restart.
            removeCallbacksAndMessages(null);
            sendEmptyMessage(0);
        }

        private synchronized void stop() {
            running = false;

            removeCallbacksAndMessages(null);

            lastState = -3;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays empty unless a DHCP server address is read, and an empty value keeps the
            // connected state from being reached.
            String serverAddress = "";

            if (running) {
                WifiInfo wifiInfo = activityRef.get().getWifiManager().getConnectionInfo();
                // The timeout is counted on every tick, before the state is examined. A tick that
                // timed out has reported the failure and examines nothing more.
                checkTimeout();
                if (!running)
                    return;

                // States not listed here, such as the key handshake, leave the status text and
                // lastState unchanged.
                switch (wifiInfo.getSupplicantState()) {
                    case SCANNING:
                        activityRef.get().showStatus(R.string.app_ro_wifi_state_scanning);

                        lastState = 1;
                        break;
                    case ASSOCIATING:
                        // Association with another SSID is ignored, and the status text stays as
                        // it was.
                        if (!wifiInfo.getSSID().contains (targetSsid))
                            break;

                        activityRef.get().showStatus (R.string.app_ro_wifi_state_connecting);
                        lastState = 1;
                        break;
                    case ASSOCIATED:
                        if (wifiInfo.getSSID().contains (targetSsid)) {
                            activityRef.get().showStatus(R.string.app_ro_wifi_state_connecting);
                            lastState = 2;
                        }
                        // fall through
                    case AUTHENTICATING:
                        // ASSOCIATED also falls into this case, so on the target SSID the
                        // connecting text is replaced by the authenticating text in the same tick.
                        if (!wifiInfo.getSSID().contains (targetSsid))
                            break;

                        activityRef.get().showStatus (R.string.app_ro_wifi_state_auth);
                        lastState = 2;
                        break;
                    case COMPLETED:
                        if (wifiInfo.getSSID().contains (targetSsid)) {
                            // Once at 3 the state is left alone, so the completed text is not
                            // shown again on later ticks.
                            if (lastState != 3) {
                                lastState = 2;
                                activityRef.get().showStatus (R.string.app_ro_wifi_state_auth_complete);
                            }

                            // Addresses are read only after WifiNetworkCallback has bound the
                            // process; until then the ticks just repeat.
                            if (activityRef.get().isBound()) {
                                DhcpInfo dhcpInfo = activityRef.get().getWifiManager().getDhcpInfo();
                                byte[] hostAddress =
                                        WifiConfigHelper.toLittleEndianBytes(dhcpInfo.ipAddress);

                                String hostName = "";
                                try {
                                    // toString of an address created without a host name is a
                                    // slash followed by the dotted address, so an unset address
                                    // reads /0.0.0.0.
                                    hostName = InetAddress.getByAddress(hostAddress).toString();
                                } catch (UnknownHostException ignore) {
                                }

                                byte[] serverRaw =
                                        WifiConfigHelper.toLittleEndianBytes(dhcpInfo.serverAddress);
                                try {
                                    serverAddress =
                                            InetAddress.getByAddress(serverRaw).getHostAddress();
                                } catch (UnknownHostException e) {
                                    Log.e(WifiConnectActivity.TAG, e.getMessage());
                                }

                                // The connected state needs both a server address and a non-zero
                                // own address. If either is missing, the next tick tries again.
                                if (serverAddress.length() != 0 && hostName.length() != 0 &&
                                        !hostName.equals("/0.0.0.0")) {
                                    // Stored on every qualifying tick, so a new server address
                                    // replaces the old one.
                                    activityRef.get().setIpAddress(serverAddress);

                                    if (lastState != 3) {
                                        lastState = 3;
                                        activityRef.get().showStatus (R.string.app_ro_wifi_state_connected);
                                        activityRef.get().onConnected();
                                    }
                                }
                            }
                        } else {
                            // Completed on another SSID: enable the device network again and
                            // restart polling, or give up if enabling fails or no retries remain.
                            lastState = -2;
                            activityRef.get().showStatus(R.string.app_ro_wifi_state_disconnected);

                            if (!tryEnableNetwork()) {
                                activityRef.get().removeNetwork();
                                activityRef.get().unbindProcess();
                                activityRef.get().onConnectionFailed();
                            }
                            else
                                start();
                        }
                        break;
                    case DISCONNECTED:
                        if (wifiInfo.getSSID().contains (targetSsid)) {
                            activityRef.get().showStatus(R.string.app_ro_wifi_state_disconnected);

                            // State 0 means an enable was just issued, so a disconnect at that
                            // point is waited out rather than counted as a drop.
                            if (lastState != 0) {
                                lastState = -1;

                                if (!tryEnableNetwork()) {
                                    activityRef.get().removeNetwork();
                                    activityRef.get().unbindProcess();
                                    activityRef.get().onConnectionFailed();
                                }
                                else
                                    start();
                            }
                        }
                        break;
                }

                // Not posted when start has just posted a tick. Posted even if this tick stopped
                // the handler; the next tick then does nothing because running is false.
                if (!hasMessages(0))
                    sendEmptyMessageDelayed(0, intervalMs);
            }
        }
    }
}
