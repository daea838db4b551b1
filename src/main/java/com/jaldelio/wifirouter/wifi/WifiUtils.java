package com.jaldelio.wifirouter.wifi;

import android.content.Context;

import com.jaldelio.wifirouter.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Turns the raw numbers of a scan result into what the screens show. */
public final class WifiUtils {

    private WifiUtils() {
    }

    public static String getFrequencyBand(int frequency) {
        return frequency < 5000 ? "2.4 GHz" : "5 GHz";
    }

    /** The channel of a frequency given in MHz, or -1 when it lies in neither band. */
    public static int getChannel(String frequency) {
        int mhz = Integer.parseInt(frequency);
        if (mhz == 2484)
            return 14;
        if (mhz >= 2412 && mhz <= 2472)
            return (mhz - 2407) / 5;
        if (mhz >= 5000)
            return (mhz - 5000) / 5;
        return -1;
    }

    /** The distance to the access point by free-space path loss, in metres with two decimals. */
    public static String calculateDistance(int frequency, int level) {
        double exponent = (27.55 - (20 * Math.log10(frequency)) + Math.abs(level)) / 20.0;
        return String.format(Locale.US, "%.2f m", Math.pow(10.0, exponent));
    }

    /** -100 dBm and below is 0 %, -50 dBm and above is 100 %. */
    public static int getSignalPercent(int level) {
        return Math.max(0, Math.min(100, 2 * (level + 100)));
    }

    /** The maker whose OUI starts the BSSID, from res/raw/oui_vendors.txt, or "Unknown". */
    public static String lookupVendor(String bssid, Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.oui_vendors), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 9 && bssid.regionMatches(true, 0, line, 0, 8))
                    return line.substring(9);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Unknown";
    }
}
