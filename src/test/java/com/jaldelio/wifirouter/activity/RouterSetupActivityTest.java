/*
 * Checks the router setup screen, which loads the Wi-Fi gateway's address in a WebView. The
 * @Before method sets the DHCP gateway to loopback before building the activity, so the loaded URL
 * is known in advance. authChallenge passes an HTTP auth challenge straight to the WebView client
 * the activity installed and returns the dialog this raises. RecordingHandler records whether that
 * dialog calls proceed or cancel. The other tests drive the WebView's key listener and the refresh
 * menu item directly.
 */
package com.jaldelio.wifirouter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jaldelio.wifirouter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RouterSetupActivityTest {

    private RouterSetupActivity activity;
    private WebView webView;

    /** Records what the dialog hands to the WebView's auth request. */
    private static class RecordingHandler extends HttpAuthHandler {
        /**
         * Null until the dialog answers; after that, either the user and password joined by a
         * slash or the word cancelled.
         */
        String answer;

        @Override
        public void proceed(String username, String password) {
            // Joined with a slash, so admin and s3cret are recorded as admin/s3cret.
            answer = username + "/" + password;
        }

        @Override
        public void cancel() {
            answer = "cancelled";
        }
    }

    @Before
    public void openAtLoopbackGateway() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;   // 127.0.0.1, low byte first
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Set before the activity is built, because the page it loads is taken from this gateway.
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        activity = Robolectric.buildActivity(RouterSetupActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
    }

    private AlertDialog authChallenge(RecordingHandler handler) {
        // Calls the client installed by the activity directly, as if the WebView had received an
        // HTTP auth challenge.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "router");
        // The challenge raises its dialog synchronously, so it is already the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsTheGatewayPageWithJavaScript() {
        assertEquals("http://127.0.0.1/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void loginDialogOkSendsTheTypedCredentialsAndCancelCancels() {
        RecordingHandler handler = new RecordingHandler();
        AlertDialog login = authChallenge(handler);
        EditText user = login.findViewById(R.id.login_user_name);
        EditText password = login.findViewById(R.id.login_password);
        // The password field must mask its text: the text class combined with the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        user.setText("admin");
        password.setText("s3cret");
        login.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles so anything the click posted has run before the recorded answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("admin/s3cret", handler.answer);

        // Each challenge gets a fresh handler, so the cancel cannot be confused with the earlier
        // proceed.
        RecordingHandler refused = new RecordingHandler();
        authChallenge(refused).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", refused.answer);
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        // Robolectric's WebView hands no key to its OnKeyListener, so the test calls the one set.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // The same ACTION_DOWN event is used for both presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries, back from the second lands on the first, and a second back has
        // nowhere to go.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/wireless.html");
        // True means the listener handled back by going back in the WebView history.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals("http://127.0.0.1/", webView.getUrl());
        // With no history left, the listener returns false, which leaves the back key to the
        // activity.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void refreshReloads() {
        // The refresh id must be reported as handled, and the WebView reloaded exactly once.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
