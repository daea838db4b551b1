/*
 * Main menu screen: it applies the stored light or dark theme, shows a banner ad, asks once for
 * agreement to the privacy terms, and routes taps on the cards to the scan, router info, setup and
 * database screens or to store pages. The theme lives under themeKey in a preferences file of the
 * same name, which the other screens read too. The options menu writes it and calls recreate() so
 * that onCreate runs again with the new value. The agreement flag lives in a separate "AGREE"
 * file. adView is created in onCreate and released in onDestroy.
 */
package com.jaldelio.wifirouter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.jaldelio.wifirouter.activity.RouterDatabaseActivity;
import com.jaldelio.wifirouter.activity.RouterInfoActivity;
import com.jaldelio.wifirouter.activity.RouterSetupActivity;
import com.jaldelio.wifirouter.activity.WifiScanActivity;

public class Home extends AppCompatActivity {

    /**
     * Used both as the preferences file name and as the key inside it; other activities read it to
     * pick their theme.
     */
    public static String themeKey = "theme";
    SharedPreferences agreePrefs;
    AdView adView;

    /** Reads the theme preference and writes it back when the stored value is empty.
     *
     * @param context the context we are being called from
     */
    public static void initThemePreference(Context context) {
        // first get default theme
        String defaultTheme = context.getString(R.string.theme);

        // now get the stored theme, falling back to the default theme
        SharedPreferences prefs = context.getSharedPreferences(themeKey, MODE_PRIVATE);
        // When the key is absent the default string resource is returned, so theme is empty only
        // if that resource or the stored value is empty.
        String theme = prefs.getString(themeKey, defaultTheme);

        if (theme.isEmpty()) {
            prefs.edit().putString(themeKey, theme).apply();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // check the theme preference, then apply the stored theme
        initThemePreference(this);
        SharedPreferences prefs = getSharedPreferences(themeKey, MODE_PRIVATE);
        // setTheme must run before super.onCreate and setContentView so that the layout inflates
        // with it. An absent key gives dark. A value that is neither "dark" nor "light", such as
        // an empty string, sets neither and keeps the manifest theme.
        if (prefs.getString(themeKey, "dark").equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else if (prefs.getString(themeKey, "light").equals("light")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);

        // banner ad
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // The banner is kept in a field so that onDestroy can destroy it.
        adView.loadAd();


        agreePrefs = getSharedPreferences("AGREE", MODE_PRIVATE);
        // Shown on every launch until the agree button has stored "iagree"; any other or missing
        // value counts as not agreed.
        if (!agreePrefs.getString("iagree", "").equals("iagree")) {
            showAgreementDialog();
        }

        // card clicks
        findViewById(R.id.wificardIdNew).setOnClickListener(cardClickListener);
        findViewById(R.id.routerinfoCardIdNew).setOnClickListener(cardClickListener);
        findViewById(R.id.routersetupPasswordCardIdNew).setOnClickListener(cardClickListener);
        findViewById(R.id.routerdatabaseCardIdNew).setOnClickListener(cardClickListener);
        findViewById(R.id.moreappsCardIdNew).setOnClickListener(cardClickListener);
        findViewById(R.id.adsvpnCardIdNew).setOnClickListener(cardClickListener);

        // version
        TextView version_name = findViewById(R.id.versionName);
        // The label is a fixed string, not taken from the package's version name.
        version_name.setText("v1.1.0");

        // rate dialog
        showRateDialog();


        // These twelve labels are forced to white only in dark mode; in light mode they keep the
        // layout's colors. This is the same preference read as at the top of onCreate, so a
        // missing key also counts as dark here.
        if (prefs.getString(themeKey, "dark").equals("dark")) {
            TextView tvt_1 = findViewById(R.id.wifi);
            tvt_1.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_2 = findViewById(R.id.wifidis);
            tvt_2.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_3 = findViewById(R.id.adswifisignaldis);
            tvt_3.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_4 = findViewById(R.id.keygendis);
            tvt_4.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_5 = findViewById(R.id.securenetworkdis);
            tvt_5.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_6 = findViewById(R.id.wpspintextviewdis);
            tvt_6.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_7 = findViewById(R.id.savedpasswordsdis);
            tvt_7.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_8 = findViewById(R.id.adswifisignaltexView);
            tvt_8.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_9 = findViewById(R.id.savedpasswords);
            tvt_9.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_10 = findViewById(R.id.wpspintextView);
            tvt_10.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_11 = findViewById(R.id.keygen);
            tvt_11.setTextColor(getResources().getColor(android.R.color.white));

            TextView tvt_12 = findViewById(R.id.securenetwork);
            tvt_12.setTextColor(getResources().getColor(android.R.color.white));

        }

    }


    @Override
    protected void onDestroy() {
        // Releases the banner created in onCreate before the activity goes away.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        SharedPreferences prefs = getSharedPreferences(themeKey, MODE_PRIVATE);
        // Checks the light item for any stored value other than "dark", including an empty one; a
        // missing key falls back to "dark", so the dark item is checked.
        if (prefs.getString(themeKey, "dark").equals("light")
                || !prefs.getString(themeKey, "dark").equals("dark")) {
            MenuItem light = menu.findItem(R.id.light);
            light.setChecked(true);
        } else {
            MenuItem dark = menu.findItem(R.id.dark);
            dark.setChecked(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences themePrefs;
        switch (item.getItemId()) {
            case R.id.policy:
                showPolicy();
                return true;

            case R.id.action_about:
                openAbout();
                return true;

            case R.id.otherapps:
                openDeveloperPage();
                return true;

            case R.id.light:
                // Saves the choice, then recreate() rebuilds this activity so that onCreate reads
                // the new value and calls setTheme. apply() updates the in-memory preferences at
                // once, so the rebuilt activity already sees the new value. Other screens pick it
                // up the next time they are created.
                themePrefs = getSharedPreferences(themeKey, MODE_PRIVATE);
                themePrefs.edit().putString(themeKey, "light").apply();
                recreate();
                return true;
            case R.id.dark:
                themePrefs = getSharedPreferences(themeKey, MODE_PRIVATE);
                themePrefs.edit().putString(themeKey, "dark").apply();
                recreate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void openAbout() {
        Intent about = new Intent(this, AboutActivity.class);
        startActivity(about);
    }


    /**
     * Uses the same policy layout as showPolicy, but its links are clickable. The agree button is
     * the only way to close it, because setCancelable(false) ignores back presses and outside
     * taps.
     */
    public void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View about = View.inflate(this, R.layout.about_privacy_policy, null);

        TextView privacy_policy_info = about.findViewById(R.id.privacy_policy_info);
        privacy_policy_info.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setTitle("Privacy Policy & Terms");
        builder.setPositiveButton("i agree", (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // Stores the flag that onCreate checks, so the dialog does not appear on later
            // launches.
            agreePrefs.edit().putString("iagree", "iagree").apply();
        });

        AlertDialog dialog = builder.create();
        dialog.setView(about);
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * One listener serves all six cards and dispatches on the clicked view's id; ids that are not
     * listed do nothing.
     */
    View.OnClickListener cardClickListener = v -> {
        Intent activityIntent;
        switch (v.getId()) {
            case R.id.wificardIdNew:
                activityIntent = new Intent(Home.this, WifiScanActivity.class);
                startActivity(activityIntent);
                break;

            case R.id.routerinfoCardIdNew:
                activityIntent = new Intent(Home.this, RouterInfoActivity.class);
                startActivity(activityIntent);
                break;

            case R.id.routersetupPasswordCardIdNew:
                activityIntent = new Intent(Home.this, RouterSetupActivity.class);
                startActivity(activityIntent);
                break;

            case R.id.routerdatabaseCardIdNew:
                activityIntent = new Intent(Home.this, RouterDatabaseActivity.class);
                startActivity(activityIntent);
                break;

            // more apps
            case R.id.moreappsCardIdNew:
                openDeveloperPage();
                break;

            case R.id.adsvpnCardIdNew:
                try {
                    // Opens the other app directly when it is installed and then closes this
                    // screen. If launching throws, the store app is tried instead. If no app
                    // handles the market: link, the web store page opens in a browser.
                    Intent i = getPackageManager().getLaunchIntentForPackage("com.example.vpnconnect");
                    startActivity(i);
                    finish();

                } catch (Exception e) {
                    try {
                        Intent appstore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.vpnconnect"));
                        startActivity(appstore);
                    } catch (ActivityNotFoundException anfe) {
                        // open browser
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.vpnconnect"));
                        startActivity(browser);
                    }
                }
                break;
        }


    };


    public void openDeveloperPage() {
        try {
            Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
            startActivity(rate);
        } catch (ActivityNotFoundException anfe) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
            startActivity(browser);
        }
    }


    public void showRateDialog(){
        // Configures the rating dialog with a session count of 3 and a threshold of 3. The
        // feedback callback is empty, so this code does nothing with feedback submitted from the
        // dialog's form.
        RatingDialog.Builder rateDialogBuilder = new RatingDialog.Builder(Home.this);
        rateDialogBuilder.session(3);
        rateDialogBuilder.threshold(3f);
        rateDialogBuilder.ratingBarColor(android.R.color.holo_orange_light);
        rateDialogBuilder.playstoreUrl("https://play.google.com/store/apps/details?id=com.example.wifirouter");
        rateDialogBuilder.onRatingBarFormSumbit(feedback -> {
        });
        rateDialogBuilder.build().show();
    }



    /**
     * Unlike showAgreementDialog, this dialog can be cancelled and records nothing.
     */
    public void showPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View about = View.inflate(this, R.layout.about_privacy_policy, null);

        builder.setTitle("privacy Policy");
        builder.setPositiveButton("ok", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        builder.setView(about);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
