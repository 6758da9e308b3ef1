/*
 * Robolectric tests that drive MainActivity through the AppHost rule, from the home screen's
 * Vehicle button to the manual and remote links, the vehicle card, its photo, parking position and
 * map, and the external dashboard. Each test starts the activity, often registers the radio first
 * and waits until its id is read, then clicks through the screens. It then checks three things:
 * the texts on screen, the Trip records in VehicleDatabase, and the intents the app sends out
 * (host.lastLeft()). setUp clears the preferences and the database before each test, because that
 * state outlives a test in the shared process. The private helpers (startWithRadio, openCard,
 * container, widgetIn, addWidget, startedService) read views from the field main, so they need a
 * started activity. Screens are saved under target/vehicle with a step number in each name.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvera.businessup.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.AppConstants;
import app.log.AppPreferences;
import app.model.AccountSession;
import app.model.Trip;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.location.LocationManagerService;
import eu.jalvirix.dailycompanion.sections.settings.GeneralSettingsFragment;
import eu.jalvirix.dailycompanion.widget.ExtDashContainerView;
import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;
import eu.jalvirix.demo.extdashboard.ExtDashSignalService;
import mapstandin.MapStandIn;
import standin.UnitStandIn;

/** The Vehicle section's jobs, from the home screen's Vehicle button, with the radio stand-in as the vehicle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class VehicleSectionTest {
    /**
     * The id every test expects for the radio's vehicle: the prefix RBT followed by
     * UnitStandIn.RADIO_SERIAL. It is compared with GlobalProperties, the card's VIN text and the
     * keys of the stored Trip records.
     */
    private static final String RADIO_ID = "RBT" + UnitStandIn.RADIO_SERIAL;
    /**
     * Relative to the working directory; host.save writes each named screen into it.
     */
    private static final File SCREENS = new File("target/vehicle");
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by host.startMain() in each test; openCard, container and shows read views from it, so
     * they must run after a start.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // a fresh install: the tests share one process, where the app keeps its preferences
        // instance, the stored vehicles and the current vehicle and user
        dashPrefs().edit().clear().commit();
        AppHost.clearDatabase();
    }

    /** The main screen with the radio connected and its id read as the current vehicle's. */
    private void startWithRadio() throws Exception {
        host.registerRadio();
        main = host.startMain();
        // Both conditions are needed. The radio id can be known globally before the current
        // vehicle has switched to it, and the card would then still show the previous vehicle or
        // none.
        host.waitFor(() -> RADIO_ID.equals(GlobalProperties.getRadioId())
                && RADIO_ID.equals(AccountSession.getCurrentVinContainer().getRemoteId()));
        // Lets the work queued after the read run before the test taps anything.
        host.idle(1000);
    }

    /** Opens the vehicle card from the home screen or the Vehicle menu. */
    private void openCard() {
        // When the Vehicle menu is already on screen (after imBtn_back), the home button is not
        // there to tap, so the click is skipped.
        if (!(host.shown() instanceof VehicleMenuFragment)) host.click(R.id.btnVehicle);
        host.click(R.id.btnMaintenance);
        // total_km exists only once the card's layout is inflated, so this marks the card as
        // shown.
        host.waitFor(() -> main.findViewById(R.id.total_km) != null);
    }

    /**
     * Registers a fake activity named packageName + ".Main" with a filter for the action. The
     * DEFAULT category is needed because implicit startActivity only resolves activities that
     * declare it. A null scheme gives a filter without data, as the camera intent needs; the
     * component is returned for comparison.
     */
    private ComponentName installHandler(String packageName, String action, String scheme) {
        ComponentName handler = new ComponentName(packageName, packageName + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        return handler;
    }

    @Test
    public void manualOpensTheGuideWithTheRadioIdOrItsStorePageAndRemoteOpensTheCompanionApp() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = host.startMain();
        // as on a phone: links nobody answers fail, the store answers its pages
        shadowOf(host.app).checkActivities(true);
        installHandler("com.android.vending", Intent.ACTION_VIEW, "https");
        host.click(R.id.btnVehicle);
        host.save(SCREENS, "01-menu");
        host.click(R.id.btnManual);
        assertEquals(AppConstants.easyGuideStoreUrl, host.lastLeft().getDataString());

        installHandler(AppConstants.easyGuidePackageName, Intent.ACTION_VIEW, "app");
        host.click(R.id.btnManual);
        // no radio id known yet: the guide opens on its start page
        assertEquals("app://" + AppConstants.easyGuidePackageName, host.lastLeft().getDataString());
        host.registerRadio();
        host.waitFor(() -> RADIO_ID.equals(GlobalProperties.getRadioId()));
        host.click(R.id.btnManual);
        assertEquals("app://" + AppConstants.easyGuidePackageName + "?vin=" + RADIO_ID, host.lastLeft().getDataString());

        host.click(R.id.btnRemote);
        assertTrue(host.shown() instanceof EdaFragment);
        host.save(SCREENS, "02-remote");
        host.click(R.id.button_open_eda);
        // The companion app is not installed yet, so its store page opens; after host.install the
        // next tap targets that app's component.
        assertEquals(AppConstants.easyDailyStoreUrl, host.lastLeft().getDataString());
        ComponentName companion = host.install(AppConstants.easyDailyPackageName);
        host.click(R.id.button_open_eda);
        assertEquals(companion, host.lastLeft().getComponent());
    }

    @Test
    public void cardShowsTheRadiosVehicleWithLiveStatusAndEditsNameAndPlate() throws Exception {
        startWithRadio();
        openCard();
        assertEquals(RADIO_ID, host.text(R.id.vehicle_vin));
        // A vehicle read from the radio but never named shows "---".
        assertEquals("---", host.text(R.id.vehicle_name));
        // the odometer moves on all the time: its live value (metres from the radio) shows in km
        host.waitFor(() -> host.text(R.id.total_km).equals("123456 km"));
        host.save(SCREENS, "03-card");

        host.click(R.id.edit_vehicle_btn);
        // The edit dialog is found by its tag; btn2 below saves it.
        DialogFragment edit = host.dialog(VehicleEditDialog.TAG);
        ((EditText) edit.getDialog().findViewById(R.id.vehicle_name)).setText("Blue van");
        ((EditText) edit.getDialog().findViewById(R.id.vehicle_plate)).setText("AB 123 CD");
        host.save(SCREENS, "04-edit");
        host.click(edit.getDialog().findViewById(R.id.btn2));
        // The save updates both the card and the stored record: the name goes to the Trip's title
        // and the plate to its subtitle.
        assertEquals("Blue van", host.text(R.id.vehicle_name));
        assertEquals("AB 123 CD", host.text(R.id.vehicle_plate));
        Trip stored = VehicleDatabase.findVinContainerByVin(RADIO_ID);
        assertEquals("Blue van", stored.getTitle());
        assertEquals("AB 123 CD", stored.getSubtitle());
    }

    @Test
    public void listPicksAnotherVehicleForTheCard() throws Exception {
        main = host.startMain();
        // a vehicle whose radio was read before
        AccountSession.setCurrentVin("WDB9066331S123456");
        startWithRadio();
        openCard();
        assertEquals(RADIO_ID, host.text(R.id.vehicle_vin));
        // the radio's id read again (another connection event) takes the card back to the radio's
        // vehicle, as the app means it to: a pick that such a read follows is made again
        int[] reads = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reads[0]++;
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(counter, new IntentFilter("eu.jalvirix.dailycompanion.ON_NEW_VIN_READ"));
        // At most three picks. The loop stops after a pick that no new ON_NEW_VIN_READ broadcast
        // followed. before starts at -1, so the first pass always runs: with reads at 0, a
        // broadcast after the pick makes reads 1 and the loop picks again; with none, reads equals
        // before and the loop ends.
        for (int pick = 0, before = -1; pick < 3 && before != reads[0]; pick++) {
            before = reads[0];
            host.click(R.id.list_vehicles_btn);
            host.save(SCREENS, "05-list");
            host.tapRow(main.findViewById(R.id.vehicle_list), "WDB9066331S123456");
        }
        // Unregistered so the counter does not outlive the test in the shared
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(counter);
        assertTrue(host.shown() instanceof VehicleDetailsFragment);
        assertEquals("WDB9066331S123456", host.text(R.id.vehicle_vin));
    }

    @Test
    public void photoFromTheCameraOrTheGalleryIsKeptAsTheVehiclesPicture() throws Exception {
        installHandler("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        startWithRadio();
        openCard();

        // the first tap asks for the storage permission; its grant opens the options
        host.click(R.id.take_picture);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission prompt, so the grant is handed to the activity directly
        // with the request code it expects.
        main.onRequestPermissionsResult(12343, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle(300);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the camera option, as the capture intent below shows; item 1 at the gallery
        // step is the other source.
        options.getListView().performItemClick(null, 0, 0);
        host.idle(300);
        Intent camera = host.lastLeft();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file the app names for this vehicle in its external pictures folder. The intent only
        // carries a content Uri for it, so the test writes the picture there itself, as a camera
        // app would.
        File photo = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "vehicle_" + RADIO_ID + ".jpg");
        assertEquals("content", output.getScheme());
        writePhoto(photo, Color.RED);
        // The result has no data, so the app has to load the photo from the file it named, not
        // from the result intent.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo's path is stored in the Trip's category field.
        host.waitFor(() -> photo.getPath().equals(VehicleDatabase.findVinContainerByVin(RADIO_ID).getCategory()));
        host.idle(300);
        assertTrue(shows(Color.RED));

        File gallery = new File(main.getCacheDir(), "IMG_0001.jpg");
        writePhoto(gallery, Color.GREEN);
        host.click(R.id.take_picture);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        host.idle(300);
        // The gallery answers with a file Uri to a picture in the cache folder, a different colour
        // so the change can be seen.
        shadowOf(main).receiveResult(host.lastLeft(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        host.waitFor(() -> shows(Color.GREEN));

        // kept: the card shows it again when it opens
        host.click(R.id.imBtn_back);
        openCard();
        host.save(SCREENS, "06-card-photo");
        assertTrue(shows(Color.GREEN));
    }

    /** True when the card's picture is of the given colour (as near as JPEG keeps it). */
    private boolean shows(int color) {
        // Samples the top-left pixel of the shown bitmap; any drawable other than a BitmapDrawable
        // would throw ClassCastException here.
        int shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.vehicle_picture)).getDrawable()).getBitmap().getPixel(0, 0);
        // Sum of the three channel differences must stay under 24. Example: red (255,0,0) shown as
        // (250,3,1) gives 5+3+1 = 9, a match; green against red gives 510, no match.
        return Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color))
                + Math.abs(Color.blue(shown) - Color.blue(color)) < 24;
    }

    private static void writePhoto(File file, int color) throws Exception {
        // The pictures or cache folder may not exist yet under Robolectric.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AppHost.image(64, 48, color, Bitmap.CompressFormat.JPEG));
    }

    @Test
    public void parkedPositionIsTakenWhenTheRadioDisconnectsAndHandedToTheNavigationApp() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Without an enabled GPS provider the service would get no position to store.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startWithRadio();
        openCard();
        // Before any parking the card shows the unknown-location label, and the track button stays
        // disabled.
        assertEquals(main.getString(R.string.label_unknown_location), host.text(R.id.date_last_location));
        assertFalse(main.findViewById(R.id.track_last_location).isEnabled());

        // Cutting the radio link is what makes the app start LocationManagerService.
        host.radio.hangUp();
        // startedService drops queued starts for other services until this one is at the head.
        host.waitFor(() -> startedService(LocationManagerService.class) != null);
        // the system starts the service; its fix comes from the phone's GPS
        Robolectric.buildService(LocationManagerService.class, startedService(LocationManagerService.class)).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0703);
        fix.setLongitude(7.6869);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        host.idle(300);
        Trip parked = VehicleDatabase.findVinContainerByVin(RADIO_ID);
        // The latitude is kept as text in the Trip's code field and the longitude in its own
        // field. The end date is the parking time, shown as "d MMM yyyy @ HH:mm".
        assertEquals("45.0703", parked.getCode());
        assertEquals("7.6869", parked.getLongitude());
        assertEquals(BroadcastSender.formatDate(parked.getEndDate(), "d MMM yyyy @ HH:mm"), host.text(R.id.date_last_location));
        assertTrue(main.findViewById(R.id.track_last_location).isEnabled());

        // the values last received from the radio are kept with the vehicle
        host.click(R.id.imBtn_back);
        openCard();
        // The saved readings: hours with two spaces before h, fuel as a percentage, and voltage to
        // one decimal place (13.76 V shows as 13.8 V).
        assertEquals("1234  h", host.text(R.id.total_hours));
        assertEquals("75 %", host.text(R.id.fuel_liter));
        assertEquals("13.8 V", host.text(R.id.voltage));
        host.save(SCREENS, "07-card-parked");

        String parkedAt = host.text(R.id.date_last_location);
        host.click(R.id.track_last_location);
        assertTrue(host.shown() instanceof VehicleMapFragment);
        // The map screen shows the same parking time as the card.
        assertEquals(parkedAt, host.text(R.id.vehicle_last_seen));
        host.waitFor(() -> MapStandIn.lastMap() != null && !MapStandIn.lastMap().markers().isEmpty());
        host.save(SCREENS, "08-map");
        Marker marker = MapStandIn.lastMap().markers().get(0);
        assertEquals(45.0703, marker.getPosition().latitude, 1e-4);
        assertEquals(7.6869, marker.getPosition().longitude, 1e-4);
        assertEquals(R.drawable.map_marker, MapStandIn.lastMap().icon(marker));
        // The camera opens at zoom 15, centred on the marker.
        assertEquals(15f, MapStandIn.lastMap().camera().zoom, 0);
        assertEquals(marker.getPosition(), MapStandIn.lastMap().camera().target);
        host.click(R.id.btn_zoom_to_location);
        assertEquals("market://details?id=" + AppConstants.truckPackageName, host.lastLeft().getDataString());
        host.install(AppConstants.truckPackageName);
        host.click(R.id.btn_zoom_to_location);
        assertEquals(AppConstants.truckPackageName, host.lastLeft().getPackage());
        // the map keeps the position as floats
        String position = (double) 45.0703f + "," + (double) 7.6869f;
        assertEquals("geo:" + position + "?q=" + position, host.lastLeft().getDataString());
    }

    @Test
    public void cardWithoutAVehicleReadShowsNoVehicle() {
        main = host.startMain();
        host.click(R.id.btnVehicle);
        host.click(R.id.btnMaintenance);
        // Without any radio read the card shows "---" and the no-vehicle view, and list and edit
        // are disabled.
        assertEquals("---", host.text(R.id.vehicle_vin));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_vehicle).getVisibility());
        assertFalse(main.findViewById(R.id.list_vehicles_btn).isEnabled());
        assertFalse(main.findViewById(R.id.edit_vehicle_btn).isEnabled());
    }

    @Test
    public void parkedPositionIsUnknownWhenNoGoodFixComesInTime() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startWithRadio();
        openCard();
        host.radio.hangUp();
        host.waitFor(() -> startedService(LocationManagerService.class) != null);
        LocationManagerService service = Robolectric.buildService(LocationManagerService.class,
                startedService(LocationManagerService.class)).create().startCommand(0, 1).get();
        Location coarse = new Location(LocationManager.GPS_PROVIDER);
        // 500 m is worse than the 100 m the service waits for, so this position is not stored.
        coarse.setAccuracy(500);
        coarse.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(coarse);
        host.idle(300);
        // A coarse position alone does not end the service; it keeps waiting.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // 30 s without a fix of 100 m or better
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        host.idle(300);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Trip parked = VehicleDatabase.findVinContainerByVin(RADIO_ID);
        // The parking time is stored without a position: code stays null and the card keeps the
        // unknown-location label.
        assertNull(parked.getCode());
        assertNotNull(parked.getEndDate());
        assertEquals(main.getString(R.string.label_unknown_location), host.text(R.id.date_last_location));
    }

    /**
     * Peeks at the started-service queue and removes the intents of other classes until one of the
     * given class is at the head. That intent is returned without being removed, so a caller can
     * still take it with getNextStartedService. The result is null once the queue is empty, and
     * the skipped intents are lost.
     */
    private Intent startedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(host.app).peekNextStartedService()) != null && !intent.getComponent().getClassName().equals(type.getName())) {
            shadowOf(host.app).getNextStartedService();
        }
        return intent;
    }

    @Test
    public void extDashWidgetShowsItsLiveSignalAndIsRemoved() throws Exception {
        startWithRadio();
        host.click(R.id.btnVehicle);
        host.click(R.id.btnExtDashboard);
        host.save(SCREENS, "08-ext-dash");
        // Slot extContainer1 on the pager's first page.
        ExtDashContainerView slot = container(0, R.id.extContainer1);
        addWidget(slot, "Total distance");
        ExtDashboardWidget widget = widgetIn(slot);
        // getInstance returns the same manager on each call.
        assertEquals(ExtDashboardManager.getInstance(), ExtDashboardManager.getInstance());
        host.waitFor(() -> host.visibleText().contains("123456"));
        host.save(SCREENS, "10-ext-dash-widget");
        // Each slot is saved under dashboardWidgetKey plus its index; picking the signal writes
        // propertyId1 12.
        assertEquals("{propertyId1:12,propertyId2:-1,currentValue:0.0}", dashPrefs().getString(AppConstants.dashboardWidgetKey + 0, null));

        // Removing the widget clears the slot's record to propertyId1 -1 and shows the add button
        // (child 0) again.
        resetButton(slot).performClick();
        host.idle(300);
        assertNull(widgetIn(slot));
        assertEquals(View.VISIBLE, slot.getChildAt(0).getVisibility());
        assertEquals("{propertyId1:-1,propertyId2:-1,currentValue:0.0}", dashPrefs().getString(AppConstants.dashboardWidgetKey + 0, null));
        // The removed widget is taken off the window, not only hidden.
        assertFalse(widget.isAttachedToWindow());
    }

    @Test
    public void extDashLayoutIsKeptAcrossRestartsUntilResetFromSettings() throws Exception {
        startWithRadio();
        host.click(R.id.btnVehicle);
        host.click(R.id.btnExtDashboard);
        // This layout button moves the pager to page index 1, which the restart below keeps.
        host.click(R.id.btnExtDashLayout3);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        addWidget(container(1, R.id.extContainer2), "Vehicle speed");
        // the battery voltage stays 13.76 V, and the app subscribes it before the dashboard does
        addWidget(container(1, R.id.extContainer1), "Battery voltage");

        // Finishing and restarting the activity checks that the layout and widgets come back from
        // the saved preferences.
        main.finish();
        host.idle(300);
        main = host.startMain();
        host.click(R.id.btnVehicle);
        host.click(R.id.btnExtDashboard);
        ExtDashboardWidget restored = widgetIn(container(1, R.id.extContainer2));
        assertNotNull(restored);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // (?s) lets .* cross lines. The visible text lists each widget's label, value and unit on
        // separate lines, the stored 13.76 V showing as 13.8, while the speed may be any whole
        // number.
        host.waitFor(() -> host.visibleText().matches("(?s).*Battery voltage\\n13\\.8\\nV\\nVehicle speed\\n\\d+\\n.*"));

        host.click(R.id.imBtn_settings);
        host.save(SCREENS, "11-settings");
        host.click(R.id.resetExtDashBtn);
        DialogFragment confirm = null;
        for (Fragment page : host.shown().getChildFragmentManager().getFragments()) {
            if (page instanceof GeneralSettingsFragment) {
                // The confirm dialog belongs to the GeneralSettingsFragment page's child manager
                // under CONFIRM_DIALOG. If no page matches, confirm stays null and the click below
                // throws.
                confirm = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("CONFIRM_DIALOG");
            }
        }
        host.save(SCREENS, "12-settings-reset");
        confirm.getDialog().findViewById(R.id.btn2).performClick();
        host.idle(300);
        main.onBackPressed();
        host.idle(600);
        assertTrue(host.shown() instanceof ExtDashboardFragment);
        // After the reset and going back, the dashboard is on page 0 and the slot on page 1 is
        // empty.
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertNull(widgetIn(container(1, R.id.extContainer2)));
    }

    @Test
    public void extDashInDemoModeShowsTheSimulatedSignals() throws Exception {
        // Demo mode is read from a system property, which the finally block clears so later tests
        // in the same JVM run without it.
        System.setProperty(ExtDashboardManager.DEMO_SETTING, "true");
        // a new process: the dashboard keeps no listener of an earlier test's
        AppHost.forget(ExtDashboardManager.class, "instance");
        try {
            main = host.startMain();
            host.click(R.id.btnVehicle);
            host.click(R.id.btnExtDashboard);
            host.click(R.id.btnExtDashLayout3);
            addWidget(container(1, R.id.extContainer1), "Battery voltage");
            addWidget(container(1, R.id.extContainer2), "Accelerator pedal");
            host.waitFor(() -> startedService(ExtDashSignalService.class) != null);
            Intent start = shadowOf(host.app).getNextStartedService();
            assertEquals("START_SIMULATION", start.getAction());
            // The demo source starts with START_SIMULATION; the test builds and starts the service
            // itself, as Robolectric only queues the intent.
            ServiceController<ExtDashSignalService> source = Robolectric.buildService(ExtDashSignalService.class, start).create().startCommand(0, 1);

            // each tick (2.3 s) draws new values within the signals' ranges
            Pattern shown = Pattern.compile("(?s).*Battery voltage\\n(\\d+\\.\\d)\\nV\\nAccelerator pedal\\n(\\d+)\\n.*");
            // Gives "volts pedal" such as "13.1 42" when both widgets show a value, otherwise the
            // empty string.
            Supplier<String> values = () -> {
                Matcher shows = shown.matcher(host.visibleText());
                return shows.matches() ? shows.group(1) + " " + shows.group(2) : "";
            };
            host.waitFor(() -> !values.get().isEmpty());
            String first = values.get();
            host.save(SCREENS, "13-ext-dash-demo");
            // Waiting for a value that differs from the first one shows that a second tick came.
            host.waitFor(() -> !values.get().isEmpty() && !values.get().equals(first));
            // Both ticks are checked: the voltage must be from 11.5 to 14.5 and the pedal at most
            // 70.
            for (String tick : new String[] {first, values.get()}) {
                double volts = Double.parseDouble(tick.split(" ")[0]);
                assertTrue(volts >= 11.5 && volts <= 14.5);
                assertTrue(Integer.parseInt(tick.split(" ")[1]) <= 70);
            }

            // leaving the dashboard stops the source
            main.onBackPressed();
            host.waitFor(() -> startedService(ExtDashSignalService.class) != null);
            // The stop arrives as another service start with STOP_SIMULATION; the controller is
            // destroyed by hand because Robolectric does not stop it.
            assertEquals("STOP_SIMULATION", shadowOf(host.app).getNextStartedService().getAction());
            source.destroy();
        } finally {
            System.clearProperty(ExtDashboardManager.DEMO_SETTING);
        }
    }

    private AppPreferences dashPrefs() {
        // The app's single preferences instance, which setUp clears before each test.
        return AppPreferences.getInstance(host.app);
    }

    private static View resetButton(ExtDashContainerView container) {
        // The slot's last child is taken as its remove button.
        View last = container.getChildAt(container.getChildCount() - 1);
        return last;
    }

    private ExtDashContainerView container(int page, int id) {
        // Each pager page is tagged page_number_<index>; a page not yet created gives null, and
        // the findViewById call then throws.
        return main.findViewById(R.id.pager).findViewWithTag("page_number_" + page).findViewById(id);
    }

    private static ExtDashboardWidget widgetIn(ExtDashContainerView container) {
        // Returns the first child that is a widget, or null when the slot is empty.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ExtDashboardWidget) return (ExtDashboardWidget) container.getChildAt(i);
        }
        return null;
    }

    /** Taps the slot's add button and picks the signal with the given label in the list. */
    private void addWidget(ExtDashContainerView container, String label) throws Exception {
        // Child 0 is the slot's add button.
        host.click(container.getChildAt(0));
        DialogFragment list = host.dialog("EXT_DASH_LIST");
        ListView rows = list.getDialog().findViewById(R.id.listView);
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built from the adapter, because the list's rows need not be laid out. A
            // label that matches no row picks nothing, and a label on two rows clicks both.
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
            if (row.getText().toString().equals(label)) {
                rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
            }
        }
        host.save(SCREENS, "09-ext-dash-list");
        // btn2 confirms the pick.
        host.click(list.getDialog().findViewById(R.id.btn2));
    }
}
