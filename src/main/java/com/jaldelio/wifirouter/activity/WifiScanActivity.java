/*
 * Scans for nearby Wi-Fi networks, lists them strongest first, and lets the user connect to one
 * with a password or open a companion app. On Android 6.0 and above, coarse-location permission
 * must be granted first, either at once or through onRequestPermissionsResult. Then initScanList
 * builds the list and adapter, and initWifiReceiver registers ScanResultReceiver and starts a
 * scan. Each scan broadcast reaches populateScanResults, which refills networkList, the list the
 * adapter shows. A tap on a row stores selectedNetwork for the popup menu and showPasswordDialog,
 * and scanRequested keeps refreshes from overlapping until results arrive.
 */
package com.jaldelio.wifirouter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldelio.wifirouter.Home;
import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.adapter.WifiListAdapter;
import com.jaldelio.wifirouter.wifi.WifiNetwork;
import com.jaldelio.wifirouter.wifi.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiScanActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Created in initScanList; populateScanResults calls notifyDataSetChanged on it, so
     * initScanList must run before any scan result is delivered.
     */
    WifiListAdapter adapter;

    /**
     * Taken from the application context; startScan calls initWifiReceiver when this is still
     * null.
     */
    WifiManager wifiManager;
    /**
     * Null until initWifiReceiver runs; it is unregistered in onPause and registered again in
     * onResume.
     */
    ScanResultReceiver scanReceiver;

    /**
     * Set by a row tap and read by the connect check and by showPasswordDialog.
     */
    WifiNetwork selectedNetwork;
    WifiConfiguration wifiConfig;

    /**
     * Read from the activity's own preferences in onCreate; onStop stores false, so only the first
     * creation sees true.
     */
    protected boolean isFirstBoot = true;
    protected boolean scanRequested = false;

    /**
     * The same object is handed to the adapter, so populateScanResults clears and refills it in
     * place instead of replacing it.
     */
    ArrayList<WifiNetwork> networkList;
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast needs each row view's tag to be its ViewHolder; the adapter position
            // indexes networkList, whose order matches the rows.
            final int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
            selectedNetwork = networkList.get(position);
            Toast.makeText(WifiScanActivity.this, selectedNetwork.ssid, Toast.LENGTH_SHORT).show();
            PopupMenu popup = new PopupMenu(WifiScanActivity.this, view);
            getMenuInflater().inflate(R.menu.wifiscan_items, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {

                switch (menuItem.getItemId()) {
                    case R.id.connect:
                        // Stored BSSIDs are upper-cased in populateScanResults, so the comparison
                        // below ignores case.
                        WifiInfo info = wifiManager.getConnectionInfo();

                        // BSSID is null while not connected to any network
                        if (info.getBSSID() != null && info.getBSSID().equalsIgnoreCase(selectedNetwork.getBssid())) {
                            Toast.makeText(WifiScanActivity.this, "Already Connected", Toast.LENGTH_SHORT).show();
                        } else {
                            showPasswordDialog();
                        }
                        break;

                    case R.id.test:
                        PackageManager pmm = getPackageManager();
                        // Any exception while getting or starting the launch intent falls back to
                        // the store listing; on success this screen finishes.
                        try {
                            Intent companionApp = pmm.getLaunchIntentForPackage("com.example.wpswpaconnectwifi");
                            startActivity(companionApp);
                            finish();
                        } catch (Exception e) {
                            openCompanionAppStore();
                        }
                       break;

                }
                return true;
            });
            popup.show();
        }
    };

    // ############################ Methods ############################
    private int getSignalIcon(int level, String networktype) {
        // calculateSignalLevel with 4 buckets returns 0 to 3, so each case maps one bucket to an
        // icon. Every access point carries "ESS"; a key shows as "WEP" or "WPA".
        int modLevel = WifiManager.calculateSignalLevel(level, 4);
        boolean secured = networktype.contains("WEP") || networktype.contains("WPA");

        switch (modLevel) {
            case 3:
                if (secured)
                    return R.drawable.ic_wifi_4_lock;
                else
                    return R.drawable.ic_wifi_4;
            case 2:
                if (secured)
                    return R.drawable.ic_wifi_3_lock;
                else
                    return R.drawable.ic_wifi_3;
            case 1:
                if (secured)
                    return R.drawable.ic_wifi_2_lock;
                else
                    return R.drawable.ic_wifi_2;
            case 0:
                if (secured)
                    return R.drawable.ic_wifi_1_lock;
                else
                    return R.drawable.ic_wifi_1;
            default:
                return -1;
        }
    }

    /**
     * From KitKat on, this reads LOCATION_MODE. If that setting is missing, locationMode stays 0,
     * which is LOCATION_MODE_OFF, so the result is false. Older versions count location as on when
     * the allowed-providers string is non-empty.
     */
    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable, so one of its two buttons must be used: "okay" opens the system location
     * settings and "close" only dismisses it.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Inorder to Scan Networks you need to enable Location Permission");
        builder.setCancelable(false);
        builder.setPositiveButton("okay", (dialog, which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        builder.setNegativeButton("close", (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Runs on each initScanList. It drops the receiver an earlier call registered so that only one
     * receiver gets each scan broadcast.
     */
    private void initWifiReceiver() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Create a new receiver, in place of the one an earlier call registered
        if (scanReceiver != null) this.unregisterReceiver(scanReceiver);
        scanReceiver = new ScanResultReceiver();
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, "Enabling Wifi...", Toast.LENGTH_SHORT).show();
            wifiManager.setWifiEnabled(true);
        }
        // Registered before startScan so that the broadcast from this scan is not missed.
        this.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        startScan();
    }

    /**
     * Shown after a denial when the system still allows asking again; "okay" repeats the request
     * with code 100, which onRequestPermissionsResult handles once more.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Permission not Grantted!");
        alertDialog.setMessage("In Android 6.0 and above it require location Permission to scan Wifi Networks");
        alertDialog.setPositiveButton("okay", (dialogInterface, i) ->
        {
            dialogInterface.dismiss();
            ActivityCompat.requestPermissions(WifiScanActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    100);
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * With the permission already held, the list is built at once. Otherwise the dialog asks for
     * it, and the list is built later in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setPositiveButton("okay", (dialogInterface, i) ->
            {
                dialogInterface.dismiss();
                ActivityCompat.requestPermissions(WifiScanActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
            });
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Inorder scan Wifi Network you need to enable location permission");
            alertDialog.create().show();
        } else {
            initScanList();
        }
    }

    /**
     * A null result list is ignored, and the rows shown before it stay on screen.
     */
    @SuppressLint("SetTextI18n")
    protected void populateScanResults(List<ScanResult> results) {
        if (results != null) {
            if (networkList == null) {
                networkList = new ArrayList<>();
            } else {
                networkList.clear();
            }

            // The results are copied so that removing picked entries leaves the manager's list
            // untouched.
            List<ScanResult> pending = new ArrayList<>();
            for (ScanResult result : results) {
                pending.add(result);
            }
            TextView nowifi = findViewById(R.id.nowifi);
            nowifi.setText("No network Found!");
            // The "No network Found!" label shows only when the scan returned nothing.
            nowifi.setVisibility(pending.isEmpty() ? View.VISIBLE : View.GONE);

            // Repeatedly take the strongest remaining network so the list ends up sorted by signal
            while (!pending.isEmpty()) {
                // Levels are negative dBm values, so -1000 starts below any real reading. For
                // example, levels -40, -70 and -55 come out in the order -40, -55, -70. Equal
                // levels keep scan order, because only a strictly larger level replaces the
                // current best.
                int maxLevel = -1000;
                int maxPos = -1;
                for (short z = 0; z < pending.size(); z++) {
                    if (maxLevel < pending.get(z).level) {
                        maxLevel = pending.get(z).level;
                        maxPos = z;
                    }
                }
                // The capabilities string is passed twice, in two separate constructor slots. The
                // BSSID is upper-cased for the case-insensitive check against the connected
                // network.
                networkList.add(new WifiNetwork(
                        pending.get(maxPos).BSSID.toUpperCase(),
                        pending.get(maxPos).SSID,
                        pending.get(maxPos).capabilities,
                        String.valueOf(pending.get(maxPos).level),
                        getSignalIcon(pending.get(maxPos).level, pending.get(maxPos).capabilities),
                        WifiUtils.lookupVendor(pending.get(maxPos).BSSID, this),
                        WifiUtils.getChannel(String.valueOf(pending.get(maxPos).frequency)),
                        WifiUtils.calculateDistance(pending.get(maxPos).frequency, pending.get(maxPos).level),
                        WifiUtils.getSignalPercent(pending.get(maxPos).level),
                        pending.get(maxPos).frequency,
                        pending.get(maxPos).capabilities));

                // The argument is an int, so this removes by index, and the next pass looks for
                // the next strongest entry.
                pending.remove(maxPos);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Relies on selectedNetwork having been set by a row tap before it is called.
     */
    public void showPasswordDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(selectedNetwork.ssid);
        final EditText input = new EditText(alertDialog.getContext());
        input.setHint("Enter Password");
        alertDialog.setPositiveButton("Connect", (dialog, which) -> {
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID in double quotes, so a network named Home is
            // stored as "Home" with the quotes included.
            wifiConfig.SSID = "\"" + selectedNetwork.ssid + "\"";
            if (input.getText() != null) {
                // WEP is checked before WPA and plain "ESS" last. A network matching none of them
                // gets no key settings. Each attempt starts from a new wifiConfig, so no key or
                // key management of an earlier network is carried over.
                if (selectedNetwork.capabilities.contains("WEP")) {
                    wifiConfig.wepKeys[0] = "\"" + input.getText().toString() + "\"";
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (selectedNetwork.capabilities.contains("WPA")) {
                    // The quotes mark the key as a text passphrase.
                    wifiConfig.preSharedKey = "\"" + input.getText().toString() + "\"";
                } else if (selectedNetwork.capabilities.contains("ESS")) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
            }
            Toast.makeText(this, "Connecting...", Toast.LENGTH_LONG).show();
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // After adding the network, the saved entry is found by its quoted SSID. The first
            // match is enabled with other networks disabled, between a disconnect and a reconnect.
            wifiManager.addNetwork(wifiConfig);
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + selectedNetwork.ssid + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        alertDialog.setView(input);
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    /**
     * Each call drops the old list and adapter, so the rows stay empty until the next scan
     * broadcast refills them.
     */
    public void initScanList() {
        Toast.makeText(this, "Scanning...", Toast.LENGTH_SHORT).show();
        networkList = new ArrayList<>();
        adapter = new WifiListAdapter(this, networkList);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initWifiReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView. A missing key counts
        // as "dark", a stored "light" picks AppTheme, and any other value keeps the default theme.
        Home.initThemePreference(this);
        SharedPreferences prefs = getSharedPreferences(Home.themeKey, MODE_PRIVATE);
        if (prefs.getString(Home.themeKey, "dark").equals("dark"))
            this.setTheme(R.style.DarkTheme);
        else if (prefs.getString(Home.themeKey,"light").equals("light"))
            this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiscan);

        LinearLayout linearLayout = findViewById(R.id.adContainer);

        // On the first creation, useRoot is written as false in the same preferences file.
        isFirstBoot = getPreferences(MODE_PRIVATE).getBoolean("firstAppBoot", true);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (isFirstBoot) {
            preferences.edit().putBoolean("useRoot", false).apply();
        }

        recyclerView = findViewById(R.id.list);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConfig = new WifiConfiguration();

        // From Android 6.0 on, scanning waits for the runtime location permission; older versions
        // build the list at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        } else {
            initScanList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wifiscan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The flag is set by a refresh or a granted permission and cleared when the scan
                // results arrive. Until then, refresh taps do nothing.
                if (!scanRequested) {
                    scanRequested = true;
                    startScan();
                    initScanList();
                    startScan();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops scan broadcasts from reaching this screen while it is paused.
        super.onPause();
        if (scanReceiver != null)
            this.unregisterReceiver(scanReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 100 is the request code used by both permission dialogs.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag stops a second rebuild when a result comes in while an earlier
                    // request is still waiting for scan results.
                    if (!scanRequested) {
                        scanRequested = true;
                        initScanList();
                    }

                    // Check if Location service is enabled
                    if (!isLocationEnabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showLocationDialog();
                    } else {
                        startScan();
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Not after a denial for good: asking again would be refused at once.
                    showPermissionDeniedDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back the receiver that onPause removed.
        if (scanReceiver != null)
            this.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Each resume starts a new scan only while location is enabled; otherwise the settings
        // dialog is shown.
        if (isLocationEnabled(this)) {
            startScan();
        } else {
            showLocationDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes the next onCreate read firstAppBoot as false.
        if (isFirstBoot) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("firstAppBoot", false).apply();
         }
    }

    /**
     * Sets up the manager and receiver on first use, and turns Wi-Fi on if needed before asking
     * for a scan.
     */
    protected void startScan() {
        if (wifiManager == null) initWifiReceiver();
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, "Enabling Wifi...", Toast.LENGTH_SHORT).show();
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
    }

    /**
     * Clears scanRequested so that refresh works again, then rebuilds the rows from the manager's
     * latest results.
     */
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanRequested = false;
            populateScanResults(wifiManager.getScanResults());        }
    }

    /**
     * The market URI opens the store app; if no activity can handle it, the same listing opens as
     * a web page instead.
     */
    public void openCompanionAppStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wpswpaconnectwifi")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.example.wpswpaconnectwifi")));
        }
    }
}
