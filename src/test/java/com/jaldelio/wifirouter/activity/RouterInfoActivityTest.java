/*
 * Checks the router info screen against simulated Wi-Fi state. The @Before method grants coarse
 * location, turns location mode on and marks Wi-Fi as connected. It also installs connection, DHCP
 * and scan data on the shadow WifiManager, and tests change one piece of that before or after
 * building the activity. The details fill in only after a two-second delay, so tests advance the
 * main looper through waitForRefresh before reading text views. Scan fields come only from the
 * result whose BSSID matches the connection, and the permission and location tests check the
 * dialogs shown instead.
 */
package com.jaldelio.wifirouter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RouterInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application the activity uses, so data set on its shadow is what the
     * activity reads.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void onWifiWithLocationAndPermission() throws Exception {
        // Granted here for most tests; the denied-permission test overrides it with
        // denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location is on by default; locationOffShowsTheLocationDialog switches it off before
        // building.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Reported as connected here; offWifiTheStatusReadsDisconnect flips it before the activity
        // is built.
        wifiConnected(true);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // Upper-case here while scanResult uses lower case. The scan details still appear, so the
        // BSSID match ignores case.
        shadowOf(info).setBSSID("D0:37:45:11:22:33");
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 23}));
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifiManager).setConnectionInfo(info);

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x0100000a;        // 10.0.0.1, low byte first
        dhcp.dns2 = 0x0200000a;        // 10.0.0.2
        dhcp.netmask = 0x00ffffff;     // 255.255.255.0
        dhcp.gateway = 0x0100000a;
        dhcp.serverAddress = 0x0300000a;
        // Shown on screen as the raw number, 86400.
        dhcp.leaseDuration = 86400;
        shadowOf(wifiManager).setDhcpInfo(dhcp);

        // A single result matching the connected BSSID, at -60 dBm on 2412 MHz; the detail checks
        // are based on it.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scanResult(-60, 2412)));
    }

    /**
     * Registers a Wi-Fi NetworkInfo whose state and detailed state agree, so a check of either one
     * sees the same connection.
     */
    private void wifiConnected(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered for TYPE_WIFI and always marked available; only the connected state follows
        // the argument.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * Every result gets the WPA2 capabilities and the connected BSSID. Callers vary level and
     * frequency and may override BSSID.
     */
    private static ScanResult scanResult(int level, int frequency) {
        ScanResult result = new ScanResult();
        result.level = level;
        result.frequency = frequency;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.BSSID = "d0:37:45:11:22:33";
        return result;
    }

    private static String text(RouterInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForRefresh() {
        // Moves the main looper's clock forward by two seconds, which runs the delayed refresh and
        // any other task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void showsConnectionAndScanDetailsTwoSecondsAfterStart() {
        RouterInfoActivity activity = Robolectric.buildActivity(RouterInfoActivity.class).setup().get();
        // Right after setup, the first layout is hidden and its progress bar is showing. The
        // details are not in yet.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress1).getVisibility());

        waitForRefresh();
        // After the delay, the second layout is showing and its progress bar is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress2).getVisibility());
        assertEquals("Status : Connected", text(activity, R.id.wifistatus));
        assertEquals("Router name : HomeNet", text(activity, R.id.routername));
        assertEquals("IP Address : 10.0.0.23", text(activity, R.id.ipaddress));
        assertEquals("MAC ADdress : 02:00:00:aa:bb:cc", text(activity, R.id.macaddress));
        assertEquals("Wifi Speed : 72 Mbps", text(activity, R.id.wifispeed));
        assertEquals("Lease Duration : 86400", text(activity, R.id.duration));
        assertEquals("DNS1 : 10.0.0.1", text(activity, R.id.dns1));
        assertEquals("DNS2 : 10.0.0.2", text(activity, R.id.dns2));
        assertEquals("NetMask : 255.255.255.0", text(activity, R.id.mask));
        assertEquals("Gateway : 10.0.0.1", text(activity, R.id.gateway));
        assertEquals("Server Address : 10.0.0.3", text(activity, R.id.serveraddress));
        assertEquals("User admin", text(activity, R.id.routerid));
        assertEquals("Pass admin", text(activity, R.id.routerpass));

        // WifiInfo reports the SSID in quotes. This line keeps them, while the router name above
        // drops them.
        assertEquals("SSID : \"HomeNet\"", text(activity, R.id.essid));
        assertEquals("BSSID : D0:37:45:11:22:33", text(activity, R.id.bssid));
        // -60 dBm reads 80%, and the refresh test expects 50% at -75 dBm.
        assertEquals("Power : 80%", text(activity, R.id.power));
        assertEquals("Signal : -60", text(activity, R.id.singal));
        // The expected vendor for this connected BSSID.
        assertEquals("Vendor : TP-LINK TECHNOLOGIES CO.,LTD.", text(activity, R.id.vendor));
        // 2412 MHz reads as channel 1; in the refresh test, 5745 MHz reads as 149.
        assertEquals("Channel : 1", text(activity, R.id.channel));
        // The expected distance for -60 dBm at 2412 MHz, shown with two decimals.
        assertEquals("Distance : 9.89 m", text(activity, R.id.distance));
        assertEquals("Frequency : 2412", text(activity, R.id.frequency));
        assertEquals("Encryption : [WPA2-PSK-CCMP][ESS]", text(activity, R.id.capabilities));
    }

    @Test
    public void refreshReadsTheDetailsAgain() {
        RouterInfoActivity activity = Robolectric.buildActivity(RouterInfoActivity.class).setup().get();
        waitForRefresh();
        // New scan data is installed after the first refresh, so the values asserted below can
        // only come from the second read.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scanResult(-75, 5745)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The toast shows at once, but the new values need another two-second wait.
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        waitForRefresh();
        assertEquals("Power : 50%", text(activity, R.id.power));
        assertEquals("Channel : 149", text(activity, R.id.channel));
    }

    @Test
    public void scanDetailsComeFromTheConnectedAccessPointOnly() {
        // A stronger result on a different BSSID comes first. The 50% asserted below shows it is
        // passed over for the weaker result that matches the connection.
        ScanResult other = scanResult(-40, 5180);
        other.BSSID = "02:00:00:00:00:01";
        shadowOf(wifiManager).setScanResults(Arrays.asList(other, scanResult(-75, 5745)));
        RouterInfoActivity activity = Robolectric.buildActivity(RouterInfoActivity.class).setup().get();
        waitForRefresh();
        assertEquals("Power : 50%", text(activity, R.id.power));

        // With no scan results at all, the power label keeps its prefix and shows no value.
        shadowOf(wifiManager).setScanResults(Collections.emptyList());
        // Calling refresh directly still schedules the delayed update, hence the wait.
        activity.refresh();
        waitForRefresh();
        assertEquals("Power : ", text(activity, R.id.power));
    }

    @Test
    public void offWifiTheStatusReadsDisconnect() {
        // Set before building, so the first refresh already sees Wi-Fi as disconnected.
        wifiConnected(false);
        RouterInfoActivity activity = Robolectric.buildActivity(RouterInfoActivity.class).setup().get();
        waitForRefresh();
        // On disconnect the whole status label is replaced, while the SSID keeps its prefix with
        // an empty value.
        assertEquals("Disconnect", text(activity, R.id.wifistatus));
        assertEquals("SSID : ", text(activity, R.id.essid));
    }

    @Test
    public void locationOffShowsTheLocationDialog() {
        // Overrides the location-on setting from @Before before the activity starts.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Robolectric.buildActivity(RouterInfoActivity.class).setup();
        // The dialog is raised during setup, so it is already the latest one without idling.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Inorder to Scan Networks you need to enable Location Permission",
                Views.text(dialog, android.R.id.message));
    }

    @Test
    public void deniedPermissionShowsTheRationaleUntilDeniedForGood() {
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app).denyPermissions(coarse);
        // With the rationale flag on, a denied result leads to the rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse[0], true);
        RouterInfoActivity activity = Robolectric.buildActivity(RouterInfoActivity.class).setup().get();
        // The denial is delivered directly with request code 100, and the test expects the
        // rationale dialog afterwards.
        activity.onRequestPermissionsResult(100, coarse, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission not Grantted!",
                Views.text(rationale, androidx.appcompat.R.id.alertTitle));

        // Turned off before the rationale's OK is pressed, so the next denial counts as a
        // permanent refusal.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse[0], false);
        rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPermissionsResult(100, coarse, new int[]{PackageManager.PERMISSION_DENIED});
        // The latest dialog is no longer showing, so the second denial opened no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
