/*
 * Opens the router's web admin page inside a WebView, at the address of the DHCP gateway. When the
 * page asks for HTTP authentication, AuthWebViewClient shows a login dialog: "ok" passes the typed
 * name and password to the waiting handler, and "cancel" cancels the request. BackKeyListener
 * steps back through the WebView's history before letting the back key leave the screen, and the
 * menu's refresh item reloads the current page.
 */
package com.jaldelio.wifirouter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jaldelio.wifirouter.Home;
import com.jaldelio.wifirouter.R;

public class RouterSetupActivity extends AppCompatActivity {
    WebView webView;
    SharedPreferences preferences;

    /**
     * Not cancelable, so the pending request waits until "ok" calls proceed or "cancel" calls
     * cancel.
     */
    public void showAuthDialog(final HttpAuthHandler handler, final String host,
                               final String realm, final String title, 
                               final String name, final String passwd) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);         
         LayoutInflater factory = getLayoutInflater();

         View view = factory.inflate(R.layout.login_dialog, null);

         final EditText username = view.findViewById(R.id.login_user_name);
         final EditText password = view.findViewById(R.id.login_password);
        // Asks for the keyboard on both fields before the dialog is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(RouterSetupActivity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(username, InputMethodManager.SHOW_IMPLICIT);
        imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);


       OnClickListener listener = (dialog, which) -> {
           String userNameValue = username.getText().toString();
           String passwordValue = password.getText().toString();
           webView.setHttpAuthUsernamePassword(host,realm,name,passwd);
           // The values typed in the dialog are the ones sent to the router.
           handler.proceed(userNameValue, passwordValue);
       };

       builder.setView(view);
       builder.setCancelable(false);
       builder.setPositiveButton("ok", listener)
            .setNegativeButton("cancel", (dialog, which) -> handler.cancel());
       builder.create().show();
     }
    
    private class AuthWebViewClient extends WebViewClient {
         @Override
         public void onReceivedHttpAuthRequest(WebView view, 
                 final HttpAuthHandler handler, final String host, final String realm) {
             // Every authentication request from the router goes to the dialog, with no stored
             // credentials tried first.
             showAuthDialog(handler, host,realm,null,null,null);
         }
    }

    // Navigates back inside the WebView when the back key is pressed
    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled, so a single back press steps back once.
            if (event.getAction() == KeyEvent.ACTION_DOWN)  {
                WebView webView = (WebView) v;
                
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                            // Consuming the key stops the activity from finishing; with no history
                            // left, false is returned and back leaves the screen.
                            return true;
                        }
                        break;
                        
                }
            }

            return false;
        }
        
    }
    @SuppressLint({"SetJavaScriptEnabled", "CommitPrefEdits"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
    Home.initThemePreference(this);
    SharedPreferences preferences = getSharedPreferences(Home.themeKey, Context.MODE_PRIVATE);

    // A missing value defaults to "dark"; any other stored value sets no theme.
    if (preferences.getString(Home.themeKey, "dark").equals("dark")) {
        setTheme(R.style.DarkTheme);
    }else if (preferences.getString(Home.themeKey, "light").equals("light")) {
        setTheme(R.style.AppTheme);

    }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_setup);
        LinearLayout LayoutOfAdd = findViewById(R.id.LayoutOfAdd);


        this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = this.preferences.edit();
        webView = findViewById(R.id.webView1);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(RouterSetupActivity.WIFI_SERVICE);

        String ipAddress = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
        Log.e("my Gateway", ipAddress);
        WebSettings settings = webView.getSettings(); 
        // Router pages generally rely on scripts; the wide viewport and overview mode fit
        // desktop-sized pages to the screen.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setOnKeyListener(new BackKeyListener());
        // Must be set before loadUrl so the first authentication request reaches the dialog.
        webView.setWebViewClient(new AuthWebViewClient());
        webView.loadUrl("http://" + ipAddress + "/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.router_setup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
        	// Reloads the current page, not the gateway address, so after navigating the user
        	// stays where they are.
        	webView.reload();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
