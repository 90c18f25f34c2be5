/*
 * Holds the devices a filter kept, and hands back the same list it was given rather than a copy.
 */
package co.galvoza.smartro.scan;

import java.util.List;

/**
 * The networks a NetworkFilter kept from a scan.
 */
public class NetworkList {

    private final List<ScannedDevice> devices;

    public NetworkList(List<ScannedDevice> devices) {
        this.devices = devices;
    }

    public List<ScannedDevice> getDevices() {
        return devices;
    }
}
