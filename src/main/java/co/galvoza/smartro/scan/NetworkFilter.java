/*
 * Reduces one Wi-Fi scan to its distinct named networks, which filter wraps in a NetworkList for
 * the caller. Duplicates are removed because ScannedDevice compares by SSID alone, and the
 * first-seen scan order is kept.
 */
package co.galvoza.smartro.scan;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns scan results into one ScannedDevice per named network, in scan order. Results without an
 * SSID (hidden networks) are left out, and access points sharing an SSID count once.
 */
public class NetworkFilter {

    /**
     * @param results            scan results
     * @param connectionInfo     current connection, may be null; not used for the list
     * @param configuredNetworks saved networks, may be null; not used for the list
     * @return the named networks of the results
     */
    public NetworkList filter(List<ScanResult> results, WifiInfo connectionInfo,
                              List<WifiConfiguration> configuredNetworks) {
        // A LinkedHashSet drops repeats and keeps insertion order: results with SSIDs A, B, A and
        // an empty one give [A, B].
        Set<ScannedDevice> devices = new LinkedHashSet<>();

        for (ScanResult result : results) {
            if (result.SSID != null && !result.SSID.isEmpty())
                devices.add(new ScannedDevice(result.SSID));
        }

        return new NetworkList(new ArrayList<>(devices));
    }
}
