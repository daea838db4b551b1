/*
 * Immutable holder for one scanned access point. The adapter binds its already-formatted display
 * values to a row without further conversion.
 */
package com.jaldelio.wifirouter.wifi;

/** One network of a Wi-Fi scan, with the values the scan list shows. */
public class WifiNetwork {
    public final String bssid;
    public final String ssid;
    public final String security;
    /**
     * The level is kept as text and printed with " dBm" after it.
     */
    public final String level;
    public final int icon;
    public final String vendor;
    public final int channel;
    public final String distance;
    /**
     * The percentage runs from 0 to 100, and the row shows it followed by "%".
     */
    public final int percent;
    public final int frequency;
    public final String capabilities;

    public WifiNetwork(String bssid, String ssid, String security, String level, int icon, String vendor,
                       int channel, String distance, int percent, int frequency, String capabilities) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.security = security;
        this.level = level;
        this.icon = icon;
        this.vendor = vendor;
        this.channel = channel;
        this.distance = distance;
        this.percent = percent;
        this.frequency = frequency;
        this.capabilities = capabilities;
    }

    public String getBssid() {
        return bssid;
    }
}
