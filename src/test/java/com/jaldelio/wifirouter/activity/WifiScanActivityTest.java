/*
 * Checks the Wi-Fi scan screen: its list of nearby networks, the actions in each row's popup, and
 * the permission and location prompts. scan() grants coarse location and installs results on the
 * shadow WifiManager. It then builds the activity and broadcasts SCAN_RESULTS_AVAILABLE_ACTION, so
 * the list fills in from that broadcast. rows() lays the RecyclerView out at a fixed size so its
 * children exist, then reads one text view from each row. choose() clicks a row and fires the
 * chosen popup item through its listener. Location is on before each test, and tests that need
 * other state change it first.
 */
package com.jaldelio.wifirouter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from the same application the activity uses, so scan results set on its shadow are
     * what the activity reads.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void locationOn() {
        // Location is on for every test; locationOffShowsTheLocationDialog switches it off again.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * Sets only SSID, BSSID, capabilities, level and frequency; every other field keeps its
     * ScanResult default.
     */
    private static ScanResult network(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /** Starts the screen with the permission granted and delivers a scan of the given networks. */
    private WifiScanActivity scan(ScanResult... results) {
        // Granted before the activity is built, so no permission dialog is expected in these
        // tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
        WifiScanActivity activity = Robolectric.buildActivity(WifiScanActivity.class).setup().get();
        // Sent after setup so the activity is already listening. The idle below delivers the
        // broadcast and anything it posts.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(WifiScanActivity activity, int viewId) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Without an explicit measure and layout, the RecyclerView has no child rows to read. 4000
        // pixels of height is enough for every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        // Reads the children in on-screen order, which after a fresh layout from the top is the
        // adapter order.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        return texts;
    }

    private static void choose(WifiScanActivity activity, int row, int itemId) {
        // Called only for its layout, so the row to click exists as a child view.
        rows(activity, R.id.ssid);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(row).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's listener directly with the item found by id, instead of showing the
        // menu and tapping it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private final ScanResult wpa = network("HomeNet", "d0:37:45:11:22:33", "[WPA2-PSK-CCMP][ESS]", -40, 5180);
    private final ScanResult wep = network("OldRouter", "38:94:ED:00:00:01", "[WEP][ESS]", -70, 2437);
    /**
     * The weakest network, at -105 dBm, with only [ESS] and so no lock.
     */
    private final ScanResult open = network("Cafe", "12:34:56:78:9A:BC", "[ESS]", -105, 2484);

    @Test
    public void listsTheScanStrongestFirstWithChannelPercentVendorAndDistance() {
        // Passed in weakest first, so the order asserted below shows the list sorts by level,
        // strongest first.
        WifiScanActivity activity = scan(open, wpa, wep);

        assertEquals(Arrays.asList("HomeNet", "OldRouter", "Cafe"), rows(activity, R.id.ssid));
        assertEquals(Arrays.asList("D0:37:45:11:22:33", "38:94:ED:00:00:01", "12:34:56:78:9A:BC"), rows(activity, R.id.bssid));
        // 5180 MHz reads as channel 36, 2437 MHz as 6 and 2484 MHz as 14.
        assertEquals(Arrays.asList("Channel 36", "Channel 6", "Channel 14"), rows(activity, R.id.channel));
        // -40 dBm reads 100%, -70 dBm reads 60%, and -105 dBm reads 0% rather than a negative
        // value.
        assertEquals(Arrays.asList("100% (-40 dBm)", "60% (-70 dBm)", "0% (-105 dBm)"), rows(activity, R.id.percent));
        // The third BSSID gets Unknown when no vendor is found for it.
        assertEquals(Arrays.asList("TP-LINK TECHNOLOGIES CO.,LTD.", "NETGEAR", "Unknown"), rows(activity, R.id.vendor));
        // The distance for -70 dBm at 2437 MHz, shown with two decimals.
        assertEquals("30.95 m", rows(activity, R.id.distance).get(1));
        // 2437 MHz falls in the 2.4 GHz band; 5180 MHz on the next line falls in the 5 GHz band.
        assertEquals("2437 MHz, 2.4 GHz", rows(activity, R.id.frequency).get(1));
        assertEquals("5180 MHz, 5 GHz", rows(activity, R.id.frequency).get(0));
        // The no-network message is hidden once there are rows.
        assertEquals(View.GONE, activity.findViewById(R.id.nowifi).getVisibility());
        // Robolectric puts every level in the top bucket; only the lock tells them apart.
        assertEquals(R.drawable.ic_wifi_4_lock, activity.networkList.get(0).icon);
        // Index 2 is the open network after sorting, so it gets the icon without the lock.
        assertEquals(R.drawable.ic_wifi_4, activity.networkList.get(2).icon);
    }

    @Test
    public void emptyScanSaysNoNetworkFound() {
        // With no results, the test expects the no-network message to be shown.
        WifiScanActivity activity = scan();
        TextView nowifi = activity.findViewById(R.id.nowifi);
        assertEquals(View.VISIBLE, nowifi.getVisibility());
        assertEquals("No network Found!", nowifi.getText().toString());
    }

    @Test
    public void refreshScansAgain() {
        WifiScanActivity activity = scan(wep);
        // wep comes first here, yet after the refresh the list puts the stronger wpa on top.
        shadowOf(wifiManager).setScanResults(Arrays.asList(wep, wpa));
        // The refresh must report the item as handled. The new results reach the list only through
        // the broadcast below.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("HomeNet", "OldRouter"), rows(activity, R.id.ssid));
    }

    @Test
    public void connectAsksThePasswordThenSavesAndEnablesTheNetwork() {
        // After sorting, row 0 is HomeNet, row 1 OldRouter and row 2 Cafe. So the loop connects
        // the open network first, then the WPA2 one.
        WifiScanActivity activity = scan(wpa, wep, open);
        // The open network first: its settings must not carry over to the next one.
        for (int row : new int[]{2, 0}) {
            choose(activity, row, R.id.connect);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Views.find returns the first EditText in a depth-first walk of the dialog's views,
            // and the password typed into it is s3cret.
            Views.find(dialog.getWindow().getDecorView(), EditText.class).setText("s3cret");
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The pair holds the network id and the disableOthers flag of the last enabled network,
        // which is the second connect.
        int networkId = shadowOf(wifiManager).getLastEnabledNetwork().first;
        WifiConfiguration saved = shadowOf(wifiManager).getWifiConfiguration(networkId);
        // SSID and key are stored wrapped in quotes.
        assertEquals("\"HomeNet\"", saved.SSID);
        assertEquals("\"s3cret\"", saved.preSharedKey);
        // NONE must be clear, showing the WPA2 network did not inherit the open network's key
        // settings.
        assertFalse(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // disableOthers is true, so enabling this network turns the others off.
        assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);
    }

    @Test
    public void connectToTheCurrentNetworkSaysAlreadyConnected() {
        WifiInfo current = ShadowWifiInfo.newInstance();
        // This BSSID equals wpa's, so row 0 is the network already connected.
        shadowOf(current).setBSSID("d0:37:45:11:22:33");
        shadowOf(wifiManager).setConnectionInfo(current);
        WifiScanActivity activity = scan(wpa, wep);
        choose(activity, 0, R.id.connect);
        // The test expects a toast here instead of a password dialog.
        assertEquals("Already Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void companionEntryOpensItsStorePageWhenNotInstalled() {
        WifiScanActivity activity = scan(wpa);
        // The companion app is not installed, so choosing the test item starts an intent for its
        // store page.
        choose(activity, 0, R.id.test);
        assertEquals("market://details?id=com.example.wpswpaconnectwifi",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deniedPermissionShowsTheRationaleUntilDeniedForGood() {
        String[] coarse = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // Without a grant and with the rationale flag on, startup shows an explanatory dialog, and
        // its OK button requests the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse[0], true);
        WifiScanActivity activity = Robolectric.buildActivity(WifiScanActivity.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK led to a request for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Denied while the flag is still on, so the rationale dialog appears.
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

    @Test
    public void locationOffShowsTheLocationDialog() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // The permission is granted by scan(), so the dialog that appears is the location one.
        WifiScanActivity activity = scan(wpa);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Inorder to Scan Networks you need to enable Location Permission",
                Views.text(dialog, android.R.id.message));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK opens the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
