/*
 * Value type for a scanned network, keyed by SSID alone, so sets treat two devices with the same
 * SSID as one entry.
 */
package co.galvoza.smartro.scan;

/**
 * A network found by a Wi-Fi scan. Two devices are equal when their SSIDs are, so a set merges
 * the same network seen in several scans.
 */
public class ScannedDevice {

    private final String ssid;

    public ScannedDevice(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScannedDevice && ssid.equals(((ScannedDevice) other).ssid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals. NetworkFilter only builds devices with a non-empty SSID, so ssid is
        // never null on that path.
        return ssid.hashCode();
    }
}
