/*
 * Checks the main screen's behaviour, one behaviour per test. Each test starts MainActivity
 * through the AppHost rule, acts through clicks, back presses and broadcasts, then reads the
 * result from the shown fragment, from dialogs found by tag, from the intents the app sent out, or
 * from the Robolectric shadows of permissions and services. Tests that need the radio register it
 * through the host, and the radio link then drives icons, services and dialogs.
 */
package eu.jalvirix.dailycompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvera.businessup.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.AppConstants;
import app.drive.data.BadgeInfo;
import app.help.HelpOverlay;
import eu.jalvirix.dailycompanion.activity.ExitActivity;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.location.GpsManagerService;
import eu.jalvirix.dailycompanion.sections.HomeFragment;

/** The main screen's jobs: home, top bar, drawer, exit, permissions, radio link, store update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class MainShellTest {
    /**
     * As a JUnit rule the host is applied around every test, so no test sets it up or tears it
     * down itself.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by each test from startMain.
     */
    private MainActivity main;

    /**
     * Looks the view up in the dialog's own window, not the activity's; it needs the dialog
     * already built, or getDialog returns null.
     */
    private String text(DialogFragment dialog, int id) {
        return ((android.widget.TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void homeButtonsOpenTheSectionsAndHomeReturns() {
        main = host.startMain();
        assertTrue(host.shown() instanceof HomeFragment);
        // The two arrays run in parallel: the button at index i must open the section whose simple
        // class name is at index i.
        String[] sections = {"DseFragment", "VehicleMenuFragment", "MultimediaSection"};
        int[] buttons = {R.id.btnDse, R.id.btnVehicle, R.id.btnMultimedia};
        for (int i = 0; i < buttons.length; i++) {
            host.click(buttons[i]);
            assertEquals(sections[i], host.shown().getClass().getSimpleName());
            // Inside a section the home button must be visible, and the same button must bring
            // back the home screen.
            assertEquals(View.VISIBLE, main.findViewById(R.id.imBtn_home).getVisibility());
            host.click(R.id.imBtn_home);
            assertTrue(host.shown() instanceof HomeFragment);
        }
    }

    @Test
    public void assistanceButtonOpensTheAssistanceAppOrItsStorePage() {
        main = host.startMain();
        host.click(R.id.btnIvecoAssist);
        // Until the assistance app is installed, the button falls back to its store page,
        // addressed by the package name.
        assertEquals("market://details?id=" + AppConstants.ansPackageName, host.lastLeft().getDataString());

        // Once the package is installed, the same button launches its component directly.
        ComponentName assistance = host.install(AppConstants.ansPackageName);
        host.click(R.id.btnIvecoAssist);
        assertEquals(assistance, host.lastLeft().getComponent());
    }

    @Test
    public void topBarOpensTheDrawerShowsHelpAndGoesBack() {
        main = host.startMain();
        host.click(R.id.imBtn_menu);
        // The idle lets the drawer animation finish before its open state is read.
        host.idle(600);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        host.idle(1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        host.click(R.id.imBtn_help);
        assertTrue(HelpOverlay.isShowing());
        // While help shows, the home buttons carry BadgeInfo tags.
        assertTrue(main.findViewById(R.id.btnDse).getTag() instanceof BadgeInfo);
        main.onBackPressed();
        host.idle(600);
        assertFalse(HelpOverlay.isShowing());

        // The top bar's back button must lead from a section back to home.
        host.click(R.id.btnVehicle);
        host.click(R.id.imBtn_back);
        assertTrue(host.shown() instanceof HomeFragment);
    }

    @Test
    public void drawerHoldsContactsTutorialAboutInThatOrder() throws Exception {
        host.registerRadio();
        main = host.startMain();
        // Waits until the application's pending sync count rises above zero, so the radio exchange
        // has begun before the drawer is used.
        host.waitFor(() -> DailyApplication.pendingSyncCount > 0);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        Menu menu = navigation.getMenu();
        assertEquals("Contacts", menu.getItem(0).getTitle());
        assertEquals("Tutorial", menu.getItem(1).getTitle());
        assertEquals("About", menu.getItem(2).getTitle());

        // performIdentifierAction acts as a tap on the drawer item with that id.
        menu.performIdentifierAction(R.id.nav_item_iveco_contacts, 0);
        host.idle(600);
        assertEquals("ContactsFragment", host.shown().getClass().getSimpleName());
        menu.performIdentifierAction(R.id.nav_item_tutorial, 0);
        host.idle(600);
        assertTrue(host.dialog("tutorial").getDialog().isShowing());
        // The tutorial is dismissed first, so it does not cover the next screen.
        host.dialog("tutorial").dismiss();
        host.idle(600);
        menu.performIdentifierAction(R.id.nav_item_about, 0);
        host.idle(600);
        assertEquals("AboutFragment", host.shown().getClass().getSimpleName());
        // the versions the radio reported reach the About screen
        assertTrue(host.visibleText(), host.visibleText().contains("Radio fw version: " + DailyApplication.pendingRequestCount));
    }

    @Test
    public void backOnTheHomeScreenAsksToExitAndYesClosesTheApp() {
        main = host.startMain();
        main.onBackPressed();
        host.idle(100);
        // Back on the home screen does not finish the activity; it opens the exit dialog, found by
        // its tag.
        DialogFragment exit = host.dialog("EXIT_DIALOG");
        // btn1 declines, so the activity must still be running.
        exit.getDialog().findViewById(R.id.btn1).performClick();
        host.idle(100);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        host.idle(100);
        // btn2 confirms. The app must then finish and start ExitActivity, and no activity may
        // remain on top.
        host.dialog("EXIT_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        assertTrue(main.isFinishing());
        assertEquals(ExitActivity.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());
        assertNull(host.top());
    }

    @Test
    public void storageAndLocationPermissionsAreAskedForThroughTheirRequests() throws Exception {
        main = host.startMain();
        // The storage request comes at start-up and is recognised by its request code.
        ShadowActivity.PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
        assertEquals(12342, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        host.registerRadio();
        // The location request comes only once the radio is registered, so the test waits for that
        // code.
        host.waitFor(() -> shadowOf(main).getLastRequestedPermission().requestCode == 12344);
        // A refusal is fed straight into the app's result callback.
        main.onRequestPermissionsResult(12344, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(DailyApplication.isLocationPermissionRefused());
        ShadowActivity.PermissionsRequest refused = shadowOf(main).getLastRequestedPermission();
        // After a refusal, a new connection broadcast must not ask again, so the last request must
        // stay the very same object.
        connectionBroadcast(true);
        assertSame(refused, shadowOf(main).getLastRequestedPermission());

        // The grant goes to the shadow first, so any permission check the app makes also passes,
        // and only then is the result delivered.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(12344, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting location starts the GPS service.
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void radioLinkDrivesTheDisconnectedIconAndGpsTracking() throws Exception {
        // Granted before start, so the GPS service can start as soon as the radio connects.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = host.startMain();
        View disconnected = main.findViewById(R.id.imBtn_btDisconnected);
        host.registerRadio();
        // Connecting must both hide the disconnected icon and start the GPS service; the test
        // waits for the two together.
        host.waitFor(() -> disconnected.getVisibility() == View.INVISIBLE && shadowOf(host.app).peekNextStartedService() != null);
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        // Hanging up reverses both: the icon shows again and the GPS service is stopped.
        host.radio.hangUp();
        host.waitFor(() -> disconnected.getVisibility() == View.VISIBLE);
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void radioOnAnotherApiVersionShowsTheVersionDialog() throws Exception {
        main = host.startMain();
        // A radio that registers with this version string must bring up the version dialog.
        host.registerRadio("1234567890");
        host.waitFor(() -> host.dialog("IS_RSDK_GREATER_THAN_FIRMWARE") != null);
        assertEquals(main.getString(R.string.radio_version_update_app_msg), text(host.dialog("IS_RSDK_GREATER_THAN_FIRMWARE"), R.id.dialogMessage));
    }

    @Test
    public void storeUpdateCheckPromptsForNewerVersionsOnly() {
        // The flag is static on the application, so it is reset here rather than relying on the
        // state an earlier test left.
        DailyApplication.updateSuppressed = false;
        // The About screen reports app version 5.0.1. The test expects no prompt for 5.0.9 or for
        // the older 4.9.0, the minor-update title for 5.1.0 and the major-update title for 6.0.0.
        host.store.version = "5.0.9";
        main = host.startMain();
        host.idle(1500);
        assertNull(host.dialog("STORE_UPDATE_DIALOG"));
        host.store.version = "4.9.0";
        // Leaving and returning makes the app run its store check again on resume.
        host.leaveAndReturn();
        host.idle(1500);
        assertNull(host.dialog("STORE_UPDATE_DIALOG"));

        host.store.version = "5.1.0";
        host.leaveAndReturn();
        host.waitFor(() -> host.dialog("STORE_UPDATE_DIALOG") != null);
        assertEquals(main.getString(R.string.store_minor_update_popup_title), text(host.dialog("STORE_UPDATE_DIALOG"), R.id.dialogTitle));
        // On the minor prompt, btn1 goes to the store page.
        host.dialog("STORE_UPDATE_DIALOG").getDialog().findViewById(R.id.btn1).performClick();
        host.idle(100);
        assertEquals("market://details?id=com.example.fleetcompanion", host.lastLeft().getDataString());
        // btn1 did not suppress the check, so the prompt must come back on the next return.
        host.leaveAndReturn();
        host.waitFor(() -> host.dialog("STORE_UPDATE_DIALOG") != null);
        // btn2 on the minor prompt suppresses it: the next return must show no dialog.
        host.dialog("STORE_UPDATE_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        host.leaveAndReturn();
        host.idle(1500);
        assertNull(host.dialog("STORE_UPDATE_DIALOG"));

        // The suppression is cleared, so the major update can be offered.
        DailyApplication.updateSuppressed = false;
        host.store.version = "6.0.0";
        host.leaveAndReturn();
        host.waitFor(() -> host.dialog("STORE_UPDATE_DIALOG") != null);
        assertEquals(main.getString(R.string.store_major_update_popup_title), text(host.dialog("STORE_UPDATE_DIALOG"), R.id.dialogTitle));
        // On the major prompt, btn2 also goes to the store, and the test expects suppression to
        // stay off.
        host.dialog("STORE_UPDATE_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        assertEquals("market://details?id=com.example.fleetcompanion", host.lastLeft().getDataString());
        assertFalse(DailyApplication.updateSuppressed);
    }

    private void connectionBroadcast(boolean connected) {
        // The action and extra names must match those the app listens for on the local broadcast
        // manager; otherwise the broadcast is dropped without a sign.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("BC_ON_BTR_CONNECTION_STATUS_CHANGE").putExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", connected));
        // The idle lets the receiver run before the caller makes its checks.
        host.idle(100);
    }

}
