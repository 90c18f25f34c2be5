/*
 * Static helpers for joining a Wi-Fi access point: one builds a WPA-PSK WifiConfiguration, the
 * other turns DhcpInfo's int address into bytes for InetAddress.
 */
package co.galvoza.smartro.ui;

import android.net.wifi.WifiConfiguration;

/**
 * Wi-Fi helpers for joining the RO device's access point.
 */
public class WifiConfigHelper {

    /**
     * Builds a WPA-PSK configuration with the SSID and key in quotes, as WifiManager expects.
     * @param ssid            access point SSID
     * @param password        access point key
     * @param security        security type of the access point; the device's is "WPA"
     * @param tryAllPasswords also allow every WPA protocol and cipher
     * @return configuration for WifiManager.addNetwork
     */
    public static WifiConfiguration createWifiConfiguration(String ssid, String password,
                                                            String security,
                                                            boolean tryAllPasswords) {
        WifiConfiguration config = new WifiConfiguration();
        // The quotes make the framework read the SSID and key as text rather than hex; ssid abc
        // becomes "abc" with the quotes inside the string.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        if (tryAllPasswords) {
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }

        return config;
    }

    /**
     * DhcpInfo keeps an IPv4 address as an int whose lowest byte is the first octet.
     * @param address address from DhcpInfo
     * @return the four octets in network order, for InetAddress.getByAddress
     */
    public static byte[] toLittleEndianBytes(int address) {
        return new byte[]{
                (byte) address,
                (byte) (address >> 8),
                (byte) (address >> 16),
                (byte) (address >> 24)
        };
    }
}
