/*
 * Shows details of the current Wi-Fi connection and of the access point it is joined to. onCreate
 * applies the saved theme, loads a banner ad and binds the labels. On Android 6.0 and above it
 * first goes through a location permission dialog, whose request code 100 comes back in
 * onRequestPermissionsResult; it then calls refresh. refresh hides the panels for two seconds,
 * then fills them through updateConnectionInfo and then updateScanResults. Both fill methods need
 * Wi-Fi connected and location on, and onResume sends the user to the location settings whenever
 * location is off.
 */
package com.jaldelio.wifirouter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jaldelio.wifirouter.Home;
import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.wifi.WifiUtils;

import java.util.List;

public class RouterInfoActivity extends AppCompatActivity {
    /**
     * Labels bound in onCreate and written only by the two update methods, so those methods must
     * not run before onCreate has bound them.
     */
    TextView ipAddress, macAddress, wifiSpeed, routerName, dns1, dns2, netmask,
            wifiStatus, leaseDuration, gateway, serverAddress, routerUser, routerPass, bssid, essid, power,
            signal, vendor, channel, distance, frequency, capabilities;
    /**
     * Panels that refresh hides while the two progress bars show, then swaps back when its delay
     * ends.
     */
    LinearLayout layout1, layout2;
    ProgressBar progressBar1, progressBar2;
    /**
     * Assigned in updateScanResults; updateConnectionInfo uses its own local WifiManager instead.
     */
    WifiManager wifiManager;
    AdView adView;


    /**
     * Decides whether location services are on, which the Wi-Fi queries below need before they
     * return connection and scan details.
     */
    private static boolean isLocationEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            // Stays 0 if the setting cannot be read; 0 is LOCATION_MODE_OFF, so an unreadable
            // setting counts as off.
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else {
            // Before KitKat there is no location mode, so any non-empty list of allowed providers
            // counts as on.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable, so the user must pick "okay" or "close".
     */
    private void showLocationDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Inorder to Scan Networks you need to enable Location Permission");

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("okay",
                (dialog, id) -> {
                    Intent callGPSSettingIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // No result is awaited here; onResume checks again when the user comes back
                    // from the settings screen.
                    startActivity(callGPSSettingIntent);
                });
        alertDialogBuilder.setNegativeButton("close",
                (dialog, id) -> dialog.cancel());
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shown after a denial. "okay" asks again with request code 100, so the answer comes back
     * through case 100 of onRequestPermissionsResult, and a further denial shows this dialog
     * again, unless it is for good.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Permission not Grantted!");
        alertDialogBuilder.setMessage("In Android 6.0 and above it require location Permission to scan Wifi Networks");

        alertDialogBuilder.setPositiveButton("okay",
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(RouterInfoActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void checkLocationPermission() {
        // Runtime permission check; only called on Android 6.0 and above, where scan results need
        // location permission.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Not cancelable, so the only way out is "okay", which always sends request code
                // 100.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("okay", (dialog, which) -> {
                dialog.dismiss();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
            });
            builder.setCancelable(false);
            builder.setMessage("Inorder scan Wifi Network you need to enable location permission");
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            // Permission already held, so the panels can be filled at once.
            refresh();
        }
    }

    /**
     * SSID and BSSID come from the connection info. Signal, power, channel, distance, frequency
     * and encryption all come from the scan list entry with the connected BSSID.
     */
    @SuppressLint("SetTextI18n")
    public void updateScanResults() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).
                getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Both conditions are needed; otherwise every label is reset to its bare prefix in the
        // else branch.
        if (info.isConnected() && isLocationEnabled(this)) {
            wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            List<ScanResult> wifiScanList = wifiManager.getScanResults();
            // The scan entry of the connected access point; without one, its labels stay bare.
            ScanResult ap = null;
            // Keeps the last entry whose BSSID matches the connected one, ignoring case; if none
            // matches, ap stays null.
            for (ScanResult result : wifiScanList) {
                if (result.BSSID.equalsIgnoreCase(wifiinfo.getBSSID())) ap = result;
            }
            essid.setText("SSID : " + wifiinfo.getSSID());
            bssid.setText("BSSID : " + wifiinfo.getBSSID());
            power.setText("Power : " + (ap == null ? "" : WifiUtils.getSignalPercent(ap.level) + "%"));
            signal.setText("Signal : " + (ap == null ? "" : ap.level));
            // Vendor is looked up from the connection's BSSID, so it is filled even when no scan
            // entry matched.
            vendor.setText("Vendor : " + WifiUtils.lookupVendor(wifiinfo.getBSSID(), RouterInfoActivity.this));
            channel.setText("Channel : " + (ap == null ? "" : WifiUtils.getChannel(String.valueOf(ap.frequency))));
            distance.setText("Distance : " + (ap == null ? "" : WifiUtils.calculateDistance(ap.frequency, ap.level)));
            frequency.setText("Frequency : " + (ap == null ? "" : ap.frequency));
            capabilities.setText("Encryption : " + (ap == null ? "" : ap.capabilities));
        } else {
            essid.setText("SSID : ");
            bssid.setText("BSSID : ");
            power.setText("Power : ");
            signal.setText("Signal : ");
            vendor.setText("Vendor : ");
            channel.setText("Channel : ");
            distance.setText("Distance : ");
            frequency.setText("Frequency : ");
            capabilities.setText("Encryption : ");
        }

    }

    @SuppressLint({"ResourceAsColor", "HardwareIds", "SetTextI18n"})
    public void updateConnectionInfo() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).
                getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Unlike updateScanResults, the disconnected branch only changes the status, so the other
        // labels keep whatever they last showed.
        if (info.isConnected() && isLocationEnabled(this)) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            // With no info or an empty SSID nothing is written, not even the status.
            if (wifiinfo != null && !TextUtils.isEmpty(wifiinfo.getSSID())) {
                String name = wifiinfo.getSSID();
                wifiStatus.setText("Status : Connected");
                wifiStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                // getSSID wraps a UTF-8 name in double quotes, and those are stripped, so
                // "\"Home\"" is shown as Home; a name without them is shown as it is.
                if (name.startsWith("\"") && name.endsWith("\"")) name = name.substring(1, name.length() - 1);
                routerName.setText("Router name : " + name);
                ipAddress.setText("IP Address : " + Formatter.formatIpAddress(wifiinfo.getIpAddress()));
                this.macAddress.setText("MAC ADdress : " + wifiinfo.getMacAddress());
                wifiSpeed.setText("Wifi Speed : " + wifiinfo.getLinkSpeed() + " Mbps");
                // Each field calls getDhcpInfo again rather than reusing one result.
                leaseDuration.setText("Lease Duration : " + wifiManager.getDhcpInfo().leaseDuration);
                dns1.setText("DNS1 : " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().dns1));
                dns2.setText("DNS2 : " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().dns2));
                netmask.setText("NetMask : " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask));
                gateway.setText("Gateway : " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
                serverAddress.setText("Server Address : " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().serverAddress));
                // Fixed text, not read from the router.
                routerUser.setText("User admin");
                routerPass.setText("Pass admin");
            }

        } else {
            wifiStatus.setText("Disconnect");
            wifiStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        Home.initThemePreference(this);
        SharedPreferences preferences = getSharedPreferences(Home.themeKey, Context.MODE_PRIVATE);

        // A missing value defaults to "dark"; a stored value other than "dark" or "light" sets no
        // theme, leaving the default one.
        if (preferences.getString(Home.themeKey, "dark").equals("dark")) {
            setTheme(R.style.DarkTheme);
        }else if (preferences.getString(Home.themeKey, "light").equals("light")) {
            setTheme(R.style.AppTheme);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_info);

        // The banner is added to banner_container and destroyed in onDestroy.
        adView = new AdView(RouterInfoActivity.this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);


        // Request an ad
        adView.loadAd();

        routerName = findViewById(R.id.routername);
        ipAddress = findViewById(R.id.ipaddress);
        macAddress = findViewById(R.id.macaddress);
        wifiSpeed = findViewById(R.id.wifispeed);
        dns1 = findViewById(R.id.dns1);
        dns2 = findViewById(R.id.dns2);
        netmask = findViewById(R.id.mask);
        wifiStatus = findViewById(R.id.wifistatus);
        leaseDuration = findViewById(R.id.duration);
        gateway = findViewById(R.id.gateway);
        serverAddress = findViewById(R.id.serveraddress);
        routerUser = findViewById(R.id.routerid);
        routerPass = findViewById(R.id.routerpass);
        layout1 = findViewById(R.id.linearLayout1);
        layout2 = findViewById(R.id.linearLayout2);
        progressBar1 = findViewById(R.id.progress1);
        progressBar2 = findViewById(R.id.progress2);

        bssid = findViewById(R.id.bssid);
        essid = findViewById(R.id.essid);
        power = findViewById(R.id.power);
        signal = findViewById(R.id.singal);
        vendor = findViewById(R.id.vendor);
        channel = findViewById(R.id.channel);
        distance = findViewById(R.id.distance);
        frequency = findViewById(R.id.frequency);
        capabilities = findViewById(R.id.capabilities);

        ImageView refresh = findViewById(R.id.refresh);

        // Runtime permissions start at Android 6.0; below that the permission is granted at
        // install, so refresh runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();

        } else {
            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.router_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // Refreshing with location off would only give bare labels, so the settings dialog is
        // shown instead.
        if (!isLocationEnabled(this)) {
            showLocationDialog();
        } else {
            Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show();
            refresh();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission alone is not enough: location services must also be on, or the
                    // settings dialog is shown instead of refreshing.
                    if (!isLocationEnabled(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showLocationDialog();
                    } else {
                        refresh();
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // permission denied, but not for good: asking again would be refused at once
                    showPermissionRationale();
                }
                // A permanent denial falls through both branches, so nothing is refreshed and the
                // labels stay unfilled.
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onCreate, so the dialog may
        // show alongside the permission dialog.
        if (!isLocationEnabled(this)) {
            showLocationDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is released before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Each call posts its own delayed task, so tapping refresh twice fills the labels twice.
     */
    public void refresh() {
        layout1.setVisibility(View.INVISIBLE);
        layout2.setVisibility(View.INVISIBLE);
        progressBar1.setVisibility(View.VISIBLE);
        progressBar2.setVisibility(View.VISIBLE);
        // The Handler is tied to the calling thread's looper, here the main thread, so the delayed
        // task may touch views; the delay is 2000 ms.
        new Handler().postDelayed(() -> {
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.VISIBLE);
            progressBar1.setVisibility(View.INVISIBLE);
            progressBar2.setVisibility(View.INVISIBLE);
            // Connection info is filled first, then the scan-entry labels.
            updateConnectionInfo();
            updateScanResults();
        }, 2000);
    }
}
