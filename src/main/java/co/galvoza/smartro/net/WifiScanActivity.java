/*
 * Base activity that scans for nearby device networks. scanNetworks checks permission, location,
 * hotspot and Wi-Fi state, and passes a negative code to finishScan when a check fails. Otherwise
 * it starts a scan, and a handler starts a second scan a second later. Each scan-results broadcast
 * is filtered by NetworkFilter and merged into a set, and a broadcast received once both scans are
 * requested ends the run with code 0 and the merged list. Subclasses receive results by overriding
 * finishScan, which also unregisters the receiver and resets the counters.
 */
package co.galvoza.smartro.net;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import co.galvoza.smartro.scan.NetworkFilter;
import co.galvoza.smartro.scan.NetworkList;
import co.galvoza.smartro.scan.ScanResultList;
import co.galvoza.smartro.scan.ScannedDevice;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class WifiScanActivity extends LocationActivity {

    /**
     * Two scans per run, 1000 ms apart.
     */
    private final int maxScans      = 2;
    private final int scanDelayMs   = 1000;

    private int     scanCount       = 0;
    /**
     * Keeps scanNetworks from starting a second run while one is in progress.
     */
    private boolean scanning        = false;

    private Set<ScannedDevice> foundNetworks;
    private ScanHandler handler;

    private ScanReceiver receiver;
    private WifiManager wifiManager;

    /**
     * Starts wifi scanning routine
     */
    private void startScan() {
        scanning = true;
        // The receiver is registered before the scan request so that the scan's broadcast is not
        // missed; register ignores repeat calls.
        receiver.register();

        if (!wifiManager.startScan()) {
            scanCount = 0;
            scanning = false;
            // -14 reports that the system refused the scan. Devices found by an earlier scan in
            // this run are not passed on.
            finishScan(-14, null);
            return;
        }

        scanCount++;
        // Example: the first call sets scanCount to 1 and posts a tick. That tick starts scan 2,
        // and the tick after it sees 2 and does nothing.
        handler.sendEmptyMessageDelayed(0, scanDelayMs);
    }

    /**
     * Callback when scanning routine is finished
     */
    protected void finishScan(int result, List<ScannedDevice> networks) {
        // Overrides should call through so that the receiver and the handler are cleaned up.
        receiver.unregister();

        handler.removeCallbacksAndMessages(null);

        scanCount = 0;
        scanning = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        foundNetworks = new HashSet<>();
        handler = new ScanHandler(this);
        receiver = new ScanReceiver();
        wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        // The run ends with its pending scan, so a later scanNetworks starts a new one.
        scanCount = 0;
        scanning = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The receiver can stay registered through onPause and is released here.
        receiver.unregister();
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Starts scan for RO networks
     */
    @SuppressLint("PrivateApi")
    public void scanNetworks() {
        if (scanning)
            return;

        // A new run starts from an empty set; its two scans merge.
        foundNetworks.clear();

        // negative results are error codes reported to finishScan
        int error;

        // Codes: -10 no fine location permission, -11 location providers off, -12 hotspot on, -13
        // Wi-Fi off.
        if (!hasFineLocationPermission()) {
            error = -10;
        } else if (!isLocationEnabled()) {
            error = -11;
        } else {
            boolean wifiApEnabled = false;

            try {
                // isWifiApEnabled is looked up by reflection. If it is missing or the call fails,
                // the hotspot counts as off.
                Method enabled = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                wifiApEnabled = (Boolean) enabled.invoke(wifiManager);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {

            }

            if (wifiApEnabled) {
                error = -12;
            } else if (wifiManager.isWifiEnabled()) {
                startScan();
                return;
            } else {
                error = -13;
            }
        }

        finishScan(error, null);
    }

    /**
     * Asynchronous wifi scan handler
     */
    private static class ScanHandler extends Handler {
        private WeakReference<WifiScanActivity> activityRef;

        ScanHandler(WifiScanActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiScanActivity activity = activityRef.get();
            if (activity.scanCount < activity.maxScans)
                activity.startScan();
        }
    }

    /**
     * Intent receiver for scan results
     */
    private class ScanReceiver extends BroadcastReceiver {
        private boolean registered;

        /**
         * Register receiver for detecting scan results
         */
        public void register() {
            if (registered)
                return;

            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // Registered dynamically, and paired with unregister in finishScan and onStop.
            registerReceiver(this, wifiFilter);

            registered = true;
        }

        /**
         * Unregister receiver
         */
        public void unregister() {
            if (!registered)
                return;

            try {
                // The IllegalArgumentException thrown for a receiver that is not registered is
                // ignored, so the flag still resets.
                unregisterReceiver(this);
            } catch (IllegalArgumentException ignore) {

            }

            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scanResults = wifiManager.getScanResults();

            ScanResultList scanResultList = new ScanResultList();
            scanResultList.setResults (scanResults);

            NetworkFilter filter = new NetworkFilter();

            NetworkList roFoundList = filter.filter (scanResultList.getResults(),
                    wifiManager.getConnectionInfo(),
                    wifiManager.getConfiguredNetworks());
            // Every broadcast in a run adds to the set, so results from the first scan stay in the
            // final list.
            foundNetworks.addAll(roFoundList.getDevices());

            // Only a broadcast that arrives once two scans are requested ends the run, even if it
            // carries the first scan's results.
            if (scanCount >= maxScans) {
                finishScan(0, new ArrayList<>(foundNetworks));
            }
        }
    }
}
