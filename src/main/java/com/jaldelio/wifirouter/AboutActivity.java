/*
 * Shows an about screen themed from the shared theme preference, with an up arrow that returns to
 * the previous screen and a button that opens a privacy policy dialog. The theme must be chosen
 * before the layout is set, so onCreate reads the preference first.
 */
package com.jaldelio.wifirouter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing key counts as dark; a stored value other than "dark" or "light" sets no theme
        // here, which leaves the theme the manifest gives.
        SharedPreferences prefs = getSharedPreferences(Home.themeKey, MODE_PRIVATE);
        if (prefs.getString(Home.themeKey, "dark").equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else if (prefs.getString(Home.themeKey, "light").equals("light")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.privacy_policy).setOnClickListener(v -> showPrivacyPolicy());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back like the back button, and every other item is still reported as handled by
        // returning true.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return true;
    }

    public void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View about = View.inflate(this, R.layout.about_privacy_policy, null);

        builder.setTitle("Privacy Policy");
        builder.setPositiveButton("okay", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        builder.setView(about);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
