/*
 * Builds the about screen through its full startup and checks four things: the dark theme, the up
 * arrow on the action bar, that the privacy-policy button opens a titled dialog containing the
 * policy view, and that the home item finishes the activity.
 */
package com.jaldelio.wifirouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsAboutWithUpArrowThatGoesBackAndPolicyButton() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(R.style.DarkTheme, (int) shadowOf(about).callGetThemeResId());

        // Menu creation is invoked directly with an empty PopupMenu menu before the action bar's
        // options are read.
        about.onCreateOptionsMenu(new PopupMenu(about, null).getMenu());
        int options = about.getSupportActionBar().getDisplayOptions();
        // Masking out only the up flag keeps other display options from affecting the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options & ActionBar.DISPLAY_HOME_AS_UP);

        about.findViewById(R.id.privacy_policy).performClick();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertEquals("Privacy Policy",
                Views.text(policy, androidx.appcompat.R.id.alertTitle));
        assertNotNull(policy.findViewById(R.id.privacy_policy_info));
        policy.dismiss();

        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Draining the main looper runs any work posted by the home handler before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.isFinishing());
    }
}
