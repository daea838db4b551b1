/*
 * Robolectric tests for Home, each started from the package's launcher intent by launch(). State
 * carries across launches through the application's shared preferences: the agreement test writes
 * the agreed flag, the rating test sets it beforehand, and repeated launches lead to the rating
 * prompt. The helpers build an options menu by hand, read the next started activity as a class
 * name or data URI, and fetch the latest dialog, which is how the tests observe clicks.
 */
package com.jaldelio.wifirouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.codemybrainsout.ratingdialog.RatingDialog;

import com.facebook.ads.AdView;
import com.jaldelio.wifirouter.activity.RouterDatabaseActivity;
import com.jaldelio.wifirouter.activity.RouterInfoActivity;
import com.jaldelio.wifirouter.activity.RouterSetupActivity;
import com.jaldelio.wifirouter.activity.WifiScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts Home the way the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<Home> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This fails unless the manifest's launcher entry resolves to Home.
        assertEquals(Home.class.getName(), launcher.getComponent().getClassName());
        // setup() runs the activity from creation through resume to visible, so any dialog shown
        // at startup exists by the time this returns.
        return Robolectric.buildActivity(Home.class, launcher).setup();
    }

    private static Menu optionsMenu(Home home) {
        // onCreateOptionsMenu fills the PopupMenu's empty menu, so each call gives fresh items
        // whose checked state matches the activity at that moment.
        Menu menu = new PopupMenu(home, null).getMenu();
        home.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String nextStarted(Home home) {
        // Each call removes one queued intent, so calls must follow the order of the starts.
        // Explicit intents give their class name and links give their data URI.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return Views.text(dialog, androidx.appcompat.R.id.alertTitle);
    }

    @Test
    public void startsInDarkThemeWithBannerVersionAndWhiteCards() {
        Home home = launch().get();

        // Robolectric creates the application class named in the manifest, which must be App.
        assertTrue(app instanceof App);
        assertEquals(R.style.DarkTheme, (int) shadowOf(home).callGetThemeResId());
        LinearLayout banner = home.findViewById(R.id.banner_container);
        // The first child of the banner container must be the ad view added at startup.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("v1.1.0", ((TextView) home.findViewById(R.id.versionName)).getText().toString());
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.wifi)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.savedpasswordsdis)).getCurrentTextColor());
    }

    @Test
    public void agreementShowsUntilAgreedAndCannotBeCancelled() {
        // With no stored agreement, the terms dialog appears on first launch. Because it is not
        // cancelable, back presses and outside touches can't dismiss it.
        launch();
        AlertDialog agreement = latestAlert();
        assertTrue(agreement.isShowing());
        assertEquals("Privacy Policy & Terms", title(agreement));
        assertFalse(shadowOf(agreement).isCancelable());

        agreement.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so the stored preference is visible to the next line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("iagree", app.getSharedPreferences("AGREE", Context.MODE_PRIVATE).getString("iagree", null));

        // The reset makes the null check below concern only the second launch, which must skip the
        // dialog once the agreement is stored.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogShowsOnThirdLaunchOnlyAndHighRatingOpensStore() {
        // Storing the agreement first means the terms dialog is never the latest dialog, so only
        // the rating prompt is observed.
        app.getSharedPreferences("AGREE", Context.MODE_PRIVATE).edit().putString("iagree", "iagree").apply();
        launch();
        launch();
        // Neither the first nor the second launch shows a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        Home third = launch().get();
        RatingDialog rate = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());

        // A fourth launch shows nothing, so the prompt does not come back right after it has
        // appeared.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // Setting the rating on the dialog's bar drives the dialog the way a tap would.
        RatingBar stars = Views.find(rate.getWindow().getDecorView(), RatingBar.class);
        stars.setRating(2f);
        // Two stars starts nothing and three stars opens the store page, which fixes the cut-off
        // between 2 and 3.
        assertNull(shadowOf(third).getNextStartedActivity());
        stars.setRating(3f);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.wifirouter", nextStarted(third));
    }

    @Test
    public void themeItemsStoreTheThemeRecreateAndCheckTheRightItem() {
        // The controller is kept because recreation replaces the activity it holds, and get() then
        // returns the new instance.
        ActivityController<Home> controller = launch();
        Home home = controller.get();
        Menu menu = optionsMenu(home);
        assertTrue(menu.findItem(R.id.dark).isChecked());
        assertFalse(menu.findItem(R.id.light).isChecked());

        // Choosing Light stores "light" under themeKey, and the recreation it triggers runs once
        // the looper is idled.
        home.onOptionsItemSelected(menu.findItem(R.id.light));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("light", app.getSharedPreferences(Home.themeKey, Context.MODE_PRIVATE).getString(Home.themeKey, null));
        Home recreated = controller.get();
        // Reference inequality shows the activity was rebuilt rather than re-themed in place.
        assertTrue(recreated != home);
        assertEquals(R.style.AppTheme, (int) shadowOf(recreated).callGetThemeResId());
        assertTrue(optionsMenu(recreated).findItem(R.id.light).isChecked());

        // Switching back to Dark checks that the stored value and the checked item both make the
        // round trip.
        recreated.onOptionsItemSelected(optionsMenu(recreated).findItem(R.id.dark));
        shadowOf(Looper.getMainLooper()).idle();
        Home dark = controller.get();
        assertEquals(R.style.DarkTheme, (int) shadowOf(dark).callGetThemeResId());
        assertTrue(optionsMenu(dark).findItem(R.id.dark).isChecked());
    }

    @Test
    public void menuOpensPolicyAboutAndOtherApps() {
        Home home = launch().get();
        Menu menu = optionsMenu(home);

        home.onOptionsItemSelected(menu.findItem(R.id.policy));
        // The title is matched exactly, including its lower-case first letter.
        assertEquals("privacy Policy", title(latestAlert()));
        assertNotNull(latestAlert().findViewById(R.id.privacy_policy_info));

        home.onOptionsItemSelected(menu.findItem(R.id.action_about));
        assertEquals(AboutActivity.class.getName(), nextStarted(home));

        // The More apps menu item and the card below lead to the same developer page.
        home.onOptionsItemSelected(menu.findItem(R.id.otherapps));
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", nextStarted(home));
    }

    @Test
    public void cardsOpenTheirScreens() {
        Home home = launch().get();
        // Each click queues one start, and nextStarted reads them back in click order.
        home.findViewById(R.id.wificardIdNew).performClick();
        assertEquals(WifiScanActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.routerinfoCardIdNew).performClick();
        assertEquals(RouterInfoActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.routersetupPasswordCardIdNew).performClick();
        assertEquals(RouterSetupActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.routerdatabaseCardIdNew).performClick();
        assertEquals(RouterDatabaseActivity.class.getName(), nextStarted(home));
        home.findViewById(R.id.moreappsCardIdNew).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", nextStarted(home));
    }

    @Test
    public void vpnCardLaunchesTheVpnAppOrFallsBackToItsStorePage() {
        Home home = launch().get();
        // With no launcher for the VPN package, the card falls back to a market URI and Home stays
        // open.
        home.findViewById(R.id.adsvpnCardIdNew).performClick();
        assertEquals("market://details?id=com.example.vpnconnect", nextStarted(home));
        assertFalse(home.isFinishing());

        Intent vpnLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.vpnconnect");
        // Once a launcher activity is registered for that package, the card starts it directly,
        // and Home finishes itself in that case.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(vpnLauncher, resolveInfo());
        home.findViewById(R.id.adsvpnCardIdNew).performClick();
        assertEquals("com.example.vpnconnect.Main", nextStarted(home));
        assertTrue(home.isFinishing());
    }

    /**
     * The package and activity name are enough for the package manager shadow to resolve the
     * launch intent to a component.
     */
    private static android.content.pm.ResolveInfo resolveInfo() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.vpnconnect";
        info.activityInfo.name = "com.example.vpnconnect.Main";
        return info;
    }
}
