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
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvera.businessup.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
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
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private MainActivity startMain() {
        main = host.start(new Intent(host.app, MainActivity.class));
        host.idle(600);
        return main;
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        host.idle(600);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(DialogFragment dialog, int id) {
        return ((android.widget.TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void homeButtonsOpenTheSectionsAndHomeReturns() {
        startMain();
        assertTrue(shown() instanceof HomeFragment);
        String[] sections = {"DseFragment", "VehicleMenuFragment", "MultimediaSection"};
        int[] buttons = {R.id.btnDse, R.id.btnVehicle, R.id.btnMultimedia};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(sections[i], shown().getClass().getSimpleName());
            assertEquals(View.VISIBLE, main.findViewById(R.id.imBtn_home).getVisibility());
            click(R.id.imBtn_home);
            assertTrue(shown() instanceof HomeFragment);
        }
    }

    @Test
    public void assistanceButtonOpensTheAssistanceAppOrItsStorePage() {
        startMain();
        click(R.id.btnIvecoAssist);
        assertEquals("market://details?id=" + AppConstants.ansPackageName, last().getDataString());

        ComponentName assistance = host.install(AppConstants.ansPackageName);
        click(R.id.btnIvecoAssist);
        assertEquals(assistance, last().getComponent());
    }

    @Test
    public void topBarOpensTheDrawerShowsHelpAndGoesBack() {
        startMain();
        click(R.id.imBtn_menu);
        host.idle(600);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        host.idle(1000);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        click(R.id.imBtn_help);
        assertTrue(HelpOverlay.isShowing());
        assertTrue(main.findViewById(R.id.btnDse).getTag() instanceof BadgeInfo);
        main.onBackPressed();
        host.idle(600);
        assertFalse(HelpOverlay.isShowing());

        click(R.id.btnVehicle);
        click(R.id.imBtn_back);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void drawerHoldsContactsTutorialAboutInThatOrder() throws Exception {
        host.registerRadio();
        startMain();
        host.waitFor(() -> DailyApplication.pendingSyncCount > 0);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        Menu menu = navigation.getMenu();
        assertEquals("Contacts", menu.getItem(0).getTitle());
        assertEquals("Tutorial", menu.getItem(1).getTitle());
        assertEquals("About", menu.getItem(2).getTitle());

        menu.performIdentifierAction(R.id.nav_item_iveco_contacts, 0);
        host.idle(600);
        assertEquals("ContactsFragment", shown().getClass().getSimpleName());
        menu.performIdentifierAction(R.id.nav_item_tutorial, 0);
        host.idle(600);
        assertTrue(dialog("tutorial").getDialog().isShowing());
        dialog("tutorial").dismiss();
        host.idle(600);
        menu.performIdentifierAction(R.id.nav_item_about, 0);
        host.idle(600);
        assertEquals("AboutFragment", shown().getClass().getSimpleName());
        // the versions the radio reported reach the About screen
        assertTrue(host.visibleText(), host.visibleText().contains("Radio fw version: " + DailyApplication.pendingRequestCount));
    }

    @Test
    public void backOnTheHomeScreenAsksToExitAndYesClosesTheApp() {
        startMain();
        main.onBackPressed();
        host.idle(100);
        DialogFragment exit = dialog("EXIT_DIALOG");
        exit.getDialog().findViewById(R.id.btn1).performClick();
        host.idle(100);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        host.idle(100);
        dialog("EXIT_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        assertTrue(main.isFinishing());
        assertEquals(ExitActivity.class.getName(), host.started.get(host.started.size() - 1).getComponent().getClassName());
        assertNull(host.top());
    }

    @Test
    public void storageAndLocationPermissionsAreAskedForThroughTheirRequests() throws Exception {
        startMain();
        ShadowActivity.PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
        assertEquals(12342, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        host.registerRadio();
        host.waitFor(() -> shadowOf(main).getLastRequestedPermission().requestCode == 12344);
        main.onRequestPermissionsResult(12344, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(DailyApplication.isLocationPermissionRefused());
        ShadowActivity.PermissionsRequest refused = shadowOf(main).getLastRequestedPermission();
        connectionBroadcast(true);
        assertSame(refused, shadowOf(main).getLastRequestedPermission());

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(12344, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void radioLinkDrivesTheDisconnectedIconAndGpsTracking() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startMain();
        View disconnected = main.findViewById(R.id.imBtn_btDisconnected);
        host.registerRadio();
        host.waitFor(() -> disconnected.getVisibility() == View.INVISIBLE && shadowOf(host.app).peekNextStartedService() != null);
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        host.radio.hangUp();
        host.waitFor(() -> disconnected.getVisibility() == View.VISIBLE);
        assertEquals(GpsManagerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void radioOnAnotherApiVersionShowsTheVersionDialog() throws Exception {
        startMain();
        host.registerRadio("1234567890");
        host.waitFor(() -> dialog("IS_RSDK_GREATER_THAN_FIRMWARE") != null);
        assertEquals(main.getString(R.string.radio_version_update_app_msg), text(dialog("IS_RSDK_GREATER_THAN_FIRMWARE"), R.id.dialogMessage));
    }

    @Test
    public void storeUpdateCheckPromptsForNewerVersionsOnly() {
        DailyApplication.updateSuppressed = false;
        host.store.version = "5.0.9";
        startMain();
        host.idle(1500);
        assertNull(dialog("STORE_UPDATE_DIALOG"));

        host.store.version = "5.1.0";
        host.leaveAndReturn();
        host.waitFor(() -> dialog("STORE_UPDATE_DIALOG") != null);
        assertEquals(main.getString(R.string.store_minor_update_popup_title), text(dialog("STORE_UPDATE_DIALOG"), R.id.dialogTitle));
        dialog("STORE_UPDATE_DIALOG").getDialog().findViewById(R.id.btn1).performClick();
        host.idle(100);
        assertEquals("market://details?id=com.example.fleetcompanion", last().getDataString());
        host.leaveAndReturn();
        host.waitFor(() -> dialog("STORE_UPDATE_DIALOG") != null);
        dialog("STORE_UPDATE_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        host.idle(100);
        host.leaveAndReturn();
        host.idle(1500);
        assertNull(dialog("STORE_UPDATE_DIALOG"));

        host.store.version = "6.0.0";
        host.leaveAndReturn();
        host.waitFor(() -> dialog("STORE_UPDATE_DIALOG") != null);
        assertEquals(main.getString(R.string.store_major_update_popup_title), text(dialog("STORE_UPDATE_DIALOG"), R.id.dialogTitle));
    }

    private void connectionBroadcast(boolean connected) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("BC_ON_BTR_CONNECTION_STATUS_CHANGE").putExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", connected));
        host.idle(100);
    }

    private Intent last() {
        return host.leftTheApp.get(host.leftTheApp.size() - 1);
    }
}
