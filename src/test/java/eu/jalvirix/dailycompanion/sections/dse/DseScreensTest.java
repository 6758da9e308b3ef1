/*
 * Exercises the DSE section end to end under Robolectric with native graphics on a fixed 360 by
 * 640 dp portrait screen: live score, reset, history, mail export, vehicle choice, trip details,
 * statistics and the GPS route. setUp builds a fresh AppHost, grants storage permission and clears
 * the DseManager singleton and the application's recipients. tearDown disconnects the manager,
 * closes the host and clears static caches, so the next test begins like a new process. Trips go
 * straight into the DSE server's trip archive under the radio's VIN, and expected values are
 * recomputed from those same trip objects.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvera.businessup.R;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.drive.data.ManeuverSoundPlayer;
import androidx.core.content.FileProvider;

import app.drive.data.TripSummary;
import app.model.AccountSession;
import app.model.Trip;
import app.timeline.map.TimelineEvent;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import bosch.dse.DseServer;
import bosch.dse.sim.TripDetailGenerator;
import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripEvent;
import eu.jalvirix.dailycompanion.AppHost;
import eu.jalvirix.dailycompanion.activity.MainActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.location.GpsManagerService;
import eu.jalvirix.dailycompanion.sections.tripscore.HistoryBarAdapter;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DrivingManeuver;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import mapstandin.MapStandIn;
import standin.UnitStandIn;

/**
 * The DSE section's jobs from the home screen's DSE button, with the radio stand-in driving and the
 * DSE engine stand-in scoring on the radio's clock. Screens are saved under target/dse.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class DseScreensTest {
    /**
     * Each save names its image with a number prefix, so the files sort in the order of the flow.
     */
    private static final File SCREENS = new File("target/dse");
    /**
     * The VIN the radio's vehicle is expected to carry; history bars, archive rows and archived
     * trips are checked against it.
     */
    private static final String RADIO_VIN = "RBT" + UnitStandIn.RADIO_SERIAL;
    private AppHost host;
    /**
     * Set by openDse or startMain; the view helpers below read from it, so they need one of those
     * to have run.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Granted before anything writes the export file that the mail test reads back.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DseManager is the process's one instance: each test starts with a new one, as a new process does
        AppHost.forget(DseManager.class, "instance");
        // Empties the static recipients list so nothing an earlier test added carries over.
        DailyApplication.getRecipients().clear();
    }

    @After
    public void tearDown() throws Exception {
        // The manager is disconnected before the host closes, and the singleton is forgotten
        // afterwards so a later getInstance builds a new one.
        DseManager.getInstance(host.app).disconnect();
        host.close();
        AppHost.forget(DseManager.class, "instance");
        // FileProvider keeps the roots of this test's application, whose directories go with it
        ((java.util.Map<?, ?>) AppHost.field(FileProvider.class, "sCache").get(null)).clear();
    }

    /** Starts the main screen with the radio connected and its vehicle the current one, then presses DSE. */
    private void openDse() throws Exception {
        host.registerRadio();
        main = host.startMain();
        // DSE is pressed only once the radio's VIN is in the vehicle database and is the current
        // vehicle, so the section opens on that vehicle.
        host.waitFor(() -> VehicleDatabase.findVinContainerByVin(RADIO_VIN) != null
                && RADIO_VIN.equals(AccountSession.getCurrentVinContainer().getRemoteId()));
        host.click(R.id.btnDse);
    }

    private DseManager manager() {
        return DseManager.getInstance(host.app);
    }

    private boolean scored(int gauge) {
        // matches needs the whole text to fit, so the pattern "|---" matches exactly an empty text
        // or "---"; any other value means the gauge is scored.
        return !((TextView) main.findViewById(gauge).findViewById(R.id.valueText)).getText().toString().matches("|---");
    }

    @Test
    public void liveScoreGaugesManeuversAndSoundFollowTheRadio() throws Exception {
        // Switched on before the section opens, so the maneuver sound can be checked on the sound
        // pool.
        manager().setAudioNotificationsEnabled(true);
        openDse();
        host.waitFor(() -> host.shown() instanceof DseFragment);
        // Waits for an all-digit score and a scored engine gauge before comparing the global
        // score, since both fill in after the section opens.
        host.waitFor(() -> host.text(R.id.dseScoreTv).matches("\\d+") && scored(R.id.dsePropEngine));
        assertEquals(String.valueOf(manager().getGlobalScore()), host.text(R.id.dseScoreTv));
        assertTrue(main.findViewById(R.id.dseResetMissionBtn).isEnabled());

        // the driver switches the eco mode on: a good maneuver, with its text, icon and sound
        host.radio.setCanValue("StsEcm2_C.EngEcoMode", 1);
        String ecoOn = main.getString(DrivingManeuver.GOOD_ECOSWITCH.getTitleResId());
        host.waitFor(() -> host.text(R.id.dseManeuverMessage).equals(ecoOn));
        ImageView icon = main.findViewById(R.id.dseManeuverIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.dse_good_maneuver, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The sound pool is a static field of ManeuverSoundPlayer, read by reflection; its shadow
        // records which raw resources were played.
        assertTrue(shadowOf((SoundPool) AppHost.field(ManeuverSoundPlayer.class, "soundPool").get(null)).wasResourcePlayed(R.raw.dse_good_maneuver));
        host.save(SCREENS, "01-live-score");

        // a vehicle the engine does not support
        host.radio.setCanValue("CarCfg.WhBase2", 9);
        host.waitFor(() -> host.text(R.id.dseManeuverMessage).equals(main.getString(R.string.dse_vehicle_not_supported)));
        // An unsupported vehicle resets the score to "---", the text scored() treats as unscored,
        // and disables reset.
        assertEquals("---", host.text(R.id.dseScoreTv));
        assertFalse(main.findViewById(R.id.dseResetMissionBtn).isEnabled());
        host.save(SCREENS, "02-not-supported");
    }

    @Test
    public void resetEndsTheCurrentTripIntoTheArchiveOnlyWhenConfirmed() throws Exception {
        openDse();
        host.waitFor(() -> host.text(R.id.dseScoreTv).matches("\\d+"));
        host.click(R.id.dseResetMissionBtn);
        host.save(SCREENS, "03-reset-dialog");
        // btn1 cancels the reset: nothing is archived.
        host.click(host.dialog("RESET_DIALOG").getDialog().findViewById(R.id.btn1));
        assertTrue(manager().getAllTrips().isEmpty());

        main.findViewById(R.id.dseResetMissionBtn).performClick();
        host.idle(300);
        // btn2 confirms: the current trip ends into the archive under the radio's VIN with
        // evaluated time, and the live score resets.
        host.dialog("RESET_DIALOG").getDialog().findViewById(R.id.btn2).performClick();
        assertEquals("---", host.text(R.id.dseScoreTv));
        List<TripDetail> trips = manager().getAllTrips();
        assertEquals(1, trips.size());
        assertEquals(RADIO_VIN, trips.get(0).getVin());
        assertTrue(trips.get(0).getEvaluatedSeconds() > 0);
    }

    /** Archived trips of the radio's vehicle, one a day from 1 to count days ago, as the simulator makes them. */
    private List<TripDetail> archive(int count) {
        List<TripDetail> trips = new ArrayList<>();
        for (int id = 1; id <= count; id++) {
            TripDetail trip = TripDetailGenerator.getRandomTripDetail(id);
            trip.setVin(RADIO_VIN);
            // addTrip must accept each trip, so a rejected one fails here rather than later in a
            // count.
            assertTrue(DseServer.getInstance().getTripArchiveServer().addTrip(trip));
            trips.add(trip);
        }
        return trips;
    }

    private RecyclerView bars() {
        return main.findViewById(R.id.recyclerView);
    }

    private void openHistory() {
        host.click(R.id.dseHistoryBtn);
        // Returns once the bar list exists and has at least one bar, as the history fills after it
        // opens.
        host.waitFor(() -> bars() != null && bars().getAdapter().getItemCount() > 0);
    }

    @Test
    public void historyShowsTheLastTenTripsAndJumpsToAPickedDate() throws Exception {
        openDse();
        List<TripDetail> trips = archive(14);
        openHistory();
        host.waitFor(() -> host.shown() instanceof DseHistorySection);
        // 14 trips are archived but only 10 bars show, while the overall score is recomputed from
        // all archived trips with the manager's own formula.
        assertEquals(10, bars().getAdapter().getItemCount());
        assertEquals(String.valueOf(manager().computeOverallScore(manager().getAllTrips())), host.text(R.id.dseHistoryOverallScore));
        host.save(SCREENS, "04-history");
        View title = main.findViewById(R.id.main_title);
        // The title must fit between the back and home buttons at the 360 dp width.
        assertTrue(title.getLeft() >= main.findViewById(R.id.imBtn_back).getRight() && title.getRight() <= main.findViewById(R.id.imBtn_home).getLeft());

        host.click(R.id.dseHistoryCalendarBtn);
        DatePickerDialog picker = (DatePickerDialog) host.dialog("DATE_PICKER").getDialog();
        Calendar day = Calendar.getInstance();
        // trips.get(8) is the trip with id 9; after picking its date and 1.5 s of scrolling,
        // position 8 or a later one must be fully visible.
        day.setTime(trips.get(8).getDateTimeStart());
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        host.idle(1500);
        LinearLayoutManager layout = (LinearLayoutManager) bars().getLayoutManager();
        assertTrue(layout.findLastCompletelyVisibleItemPosition() >= 8);
    }

    @Test
    public void theArchiveIsMailedAsAnXlsToTheLastAddress() throws Exception {
        openDse();
        List<TripDetail> trips = archive(2);
        openHistory();
        host.click(R.id.dseHistoryMailBtn);
        DialogFragment mail = host.dialog("MAIL_DIALOG");
        View send = mail.getDialog().findViewById(R.id.btn2);
        // Send starts disabled on an empty field; the address typed with spaces must enable it and
        // arrive trimmed in EXTRA_EMAIL.
        assertFalse(send.isEnabled());
        ((EditText) mail.getDialog().findViewById(R.id.mailEditText)).setText(" fleet@example.com ");
        host.save(SCREENS, "05-mail-dialog");
        host.click(send);
        // The mail leaves as an ACTION_CHOOSER whose EXTRA_INTENT carries the addresses and, as
        // EXTRA_STREAM, a Uri ending in the xls file name.
        host.waitFor(() -> Intent.ACTION_CHOOSER.equals(host.lastLeft().getAction()));
        Intent mailIntent = host.lastLeft().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@example.com", mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String xls = main.getString(R.string.dse_mail_archive_filename) + ".xls";
        assertTrue(((Uri) mailIntent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(xls));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(BroadcastSender.getExportFilePath(main, "dse", xls)))) {
            // Two archived trips give three rows, with the first trip's VIN in the first cell of
            // row 1 and row 0 above the trip rows.
            assertEquals(3, workbook.getSheetAt(0).getPhysicalNumberOfRows());
            assertEquals(RADIO_VIN, workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }

        // Reopening the dialog shows the last address sent, so send is enabled at once.
        host.click(R.id.dseHistoryMailBtn);
        assertEquals("fleet@example.com", ((EditText) host.dialog("MAIL_DIALOG").getDialog().findViewById(R.id.mailEditText)).getText().toString());
        assertTrue(host.dialog("MAIL_DIALOG").getDialog().findViewById(R.id.btn2).isEnabled());
    }

    private ListView vehicleList() {
        return main.findViewById(R.id.vehicle_list);
    }

    /** Taps a vehicle of the list, found by its VIN, the name the list shows for a vehicle without one; tells whether it is ticked. */
    private boolean tapVehicle(String vin) {
        return host.tapRow(vehicleList(), vin).findViewById(R.id.checked).getVisibility() == View.VISIBLE;
    }

    private List<String> barVins() {
        List<String> vins = new ArrayList<>();
        // Lists each bar's VIN in adapter order.
        for (TripSummary bar : ((HistoryBarAdapter) bars().getAdapter()).getItems()) vins.add(bar.getVin());
        return vins;
    }

    @Test
    public void vehiclesPickedFromTheHistoryChooseWhoseTripsItShows() throws Exception {
        openDse();
        String van = "WDB9066331S123456";
        // A second vehicle with one trip of its own; the history still shows only the radio's two
        // trips until the van is picked.
        VehicleDatabase.saveVinContainer(new Trip(van));
        archive(2);
        TripDetail vans = TripDetailGenerator.getRandomTripDetail(3);
        vans.setVin(van);
        assertTrue(DseServer.getInstance().getTripArchiveServer().addTrip(vans));
        openHistory();
        assertEquals(List.of(RADIO_VIN, RADIO_VIN), barVins());

        host.click(R.id.dseVehicleListBtn);
        host.waitFor(() -> vehicleList() != null && vehicleList().getChildCount() >= 2);
        // Ticking the van adds it to the selection: three bars and a title of the count followed
        // by the multiple-vehicles label.
        assertTrue(tapVehicle(van));
        host.save(SCREENS, "12-vehicles");
        host.click(R.id.imBtn_back);
        host.waitFor(() -> bars() != null && bars().getAdapter().getItemCount() == 3);
        assertEquals("2 " + main.getString(R.string.dse_multiple_vehicles_selection), host.text(R.id.main_title));
        // statistics are of one vehicle
        assertEquals(View.INVISIBLE, main.findViewById(R.id.dseStatisticsBtn).getVisibility());

        host.click(R.id.dseVehicleListBtn);
        host.waitFor(() -> vehicleList() != null && vehicleList().getChildCount() >= 2);
        // With both ticked, tapping the radio's vehicle unticks it, leaving the van alone: one bar
        // and statistics visible again.
        assertFalse(tapVehicle(RADIO_VIN));
        // the last vehicle picked stays picked
        assertTrue(tapVehicle(van));
        host.click(R.id.imBtn_back);
        host.waitFor(() -> bars() != null && bars().getAdapter().getItemCount() == 1);
        assertEquals(List.of(van), barVins());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dseStatisticsBtn).getVisibility());
    }

    @Test
    public void anEmptyHistoryAndAFailedExportAreShownAsSuch() throws Exception {
        openDse();
        host.click(R.id.dseHistoryBtn);
        host.waitFor(() -> host.shown() instanceof DseHistorySection && main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.dse_history_empty_list_label), host.text(R.id.emptyView));
        // With no trips, calendar, mail and statistics are off, while the vehicle list stays on so
        // another vehicle can be picked.
        for (int off : new int[]{R.id.dseHistoryCalendarBtn, R.id.dseHistoryMailBtn, R.id.dseStatisticsBtn}) {
            assertFalse(main.findViewById(off).isEnabled());
        }
        assertTrue(main.findViewById(R.id.dseVehicleListBtn).isEnabled());
        host.save(SCREENS, "13-empty-history");

        // the archive can't be written where it goes: the user is told, and no mail leaves
        host.click(R.id.imBtn_back);
        // One trip makes the mail button usable, so the export itself is what fails.
        archive(1);
        openHistory();
        // The export folder is found from the path a file named x would have; it is emptied and
        // replaced by a plain file of the same name, so writing the xls there fails.
        File folder = new File(BroadcastSender.getExportFilePath(main, "dse", "x")).getParentFile();
        for (File file : folder.listFiles()) assertTrue(file.delete());
        assertTrue(folder.delete() && folder.createNewFile());
        host.click(R.id.dseHistoryMailBtn);
        EditText address = host.dialog("MAIL_DIALOG").getDialog().findViewById(R.id.mailEditText);
        View send = host.dialog("MAIL_DIALOG").getDialog().findViewById(R.id.btn2);
        // An address with no domain leaves send disabled.
        address.setText("fleet@");
        assertFalse(send.isEnabled());
        address.setText("fleet@example.com");
        host.click(send);
        // The failure shows the export error toast, and no chooser intent is among those that left
        // the app.
        host.waitFor(() -> main.getString(R.string.dse_trip_data_export_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.leftTheApp.stream().noneMatch(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())));
    }

    @Test
    public void aVehicleWithoutAVinHasNoHistory() throws Exception {
        // a fresh install that has not yet read the vehicle's VIN: its one vehicle is the placeholder
        AppHost.clearDatabase();
        // Started without registering the radio, so no VIN is read.
        main = host.startMain();
        host.click(R.id.btnDse);
        host.click(R.id.dseHistoryBtn);
        host.waitFor(() -> host.shown() instanceof DseHistorySection && main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.label_no_vehicle), host.text(R.id.emptyView));
        assertEquals("---", host.text(R.id.main_title));
        // Unlike the empty-history case, the vehicle list is also disabled, and the title shows
        // "---".
        for (int off : new int[]{R.id.dseHistoryCalendarBtn, R.id.dseHistoryMailBtn, R.id.dseStatisticsBtn, R.id.dseVehicleListBtn}) {
            assertFalse(main.findViewById(off).isEnabled());
        }
        host.save(SCREENS, "14-no-vin");
    }

    @Test
    public void aTripOpensItsDetailPagesWithScoresManeuversAndCharts() throws Exception {
        openDse();
        TripDetail trip = archive(1).get(0);
        openHistory();
        // Idling lets the bars lay out, so a view holder exists at position 0; its score container
        // opens the trip's map, which here has no GPS route.
        host.idle(300);
        host.click(bars().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scoreContainer));
        host.waitFor(() -> host.shown() instanceof TripMapFragment);
        host.save(SCREENS, "06-trip-without-route");
        host.click(R.id.stats_btn);
        host.waitFor(() -> host.shown() instanceof TripDetailsFragment);
        ViewPager pages = main.findViewById(R.id.slidePagerDSE);
        // The details show the trip's eco score as generated.
        assertEquals(String.valueOf(trip.getEcoScore()), host.text(R.id.scoreTv));
        host.save(SCREENS, "07-trip-details");
        // the pages get the trip as a Parcelable: a parcel gives the same trip back, its events and their count
        TripSummary passed = host.shown().getArguments().getParcelable("trip");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(passed, 0);
        parcel.setDataPosition(0);
        TripSummary back = parcel.readParcelable(TripSummary.class.getClassLoader());
        assertEquals(passed.eventCounter, back.eventCounter);
        assertEquals(passed.tripEvents.size(), back.tripEvents.size());
        assertEquals(passed.tripEvents.get(0).latitude, back.tripEvents.get(0).latitude, 0);
        // Saves each page from 1 to count minus 1, switching without animation.
        for (int page = 1; page < pages.getAdapter().getCount(); page++) {
            pages.setCurrentItem(page, false);
            host.idle(300);
            host.save(SCREENS, "07-trip-details-" + page);
        }
        // every good and bad maneuver shows its name beside its count
        for (int column : new int[] {R.id.goodManeuverList, R.id.badManeuverList}) {
            // Page 1 is found by its tag; each list needs more than one row, and a label width
            // above zero shows the name was laid out beside its count.
            ListView rows = pages.findViewWithTag("page_number_1").findViewById(column).findViewById(R.id.maneuverList);
            assertTrue(rows.getChildCount() > 1);
            for (int i = 0; i < rows.getChildCount(); i++) {
                assertTrue(rows.getChildAt(i).findViewById(R.id.maneuverLabel).getWidth() > 0);
            }
        }
    }

    @Test
    public void statisticsAggregateTheTripsOfThePickedRange() throws Exception {
        openDse();
        double meters = 0, weightedSpeed = 0, seconds = 0;
        // Distance sums evaluated meters; speed averages each trip's mean speed weighted by its
        // evaluated seconds, so 60 km/h over 100 s and 30 km/h over 200 s give (6000+6000)/300 =
        // 40.
        for (TripDetail trip : archive(5)) {
            meters += trip.getEvaluatedM();
            weightedSpeed += trip.getTripStatistics().getAvgSpeed() * trip.getEvaluatedSeconds();
            seconds += trip.getEvaluatedSeconds();
        }
        openHistory();
        host.click(R.id.dseStatisticsBtn);
        host.waitFor(() -> host.shown() instanceof DseStatsFragment);
        host.idle(1000);
        java.text.DecimalFormat oneDecimal = new java.text.DecimalFormat("#.#");
        assertEquals(oneDecimal.format(meters / 1000), host.text(R.id.trip_distance_value));
        // Speed is rounded to two decimals and then formatted with #.#, so 40.456 becomes 40.46
        // and then "40.5"; 12000 m gives "12", as #.# drops a trailing zero.
        assertEquals(oneDecimal.format(Math.round(weightedSpeed / seconds * 100) / 100d), host.text(R.id.average_speed_value));
        host.save(SCREENS, "08-statistics");
    }

    @Test
    public void gpsPositionsReachTheEngineAndTheTripRouteShowsThem() throws Exception {
        // Location permissions come before openDse so the section starts the GPS service.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openDse();
        host.waitFor(() -> host.text(R.id.dseScoreTv).matches("\\d+"));
        // Robolectric records a started service without running it, so the test builds and starts
        // GpsManagerService with that same intent.
        Intent tracking = shadowOf(host.app).getNextStartedService();
        assertEquals(GpsManagerService.class.getName(), tracking.getComponent().getClassName());
        Robolectric.buildService(GpsManagerService.class, tracking).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) host.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (int i = 0; i < 4; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Four fixes 1.1 s apart step latitude by 0.001, from 45.07 to 45.073; eco mode
            // switches on after the second fix, at 45.071.
            fix.setLatitude(45.07 + i / 1000.0);
            fix.setLongitude(7.68);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            host.idle(1100);
            if (i == 1) host.radio.setCanValue("StsEcm2_C.EngEcoMode", 1);
        }
        host.click(R.id.dseResetMissionBtn);
        host.click(host.dialog("RESET_DIALOG").getDialog().findViewById(R.id.btn2));
        List<TripEvent> route = manager().getAllTrips().get(0).getTripEvents();
        // The last route point is the fourth fix, 45.073.
        assertEquals(45.073, route.get(route.size() - 1).getLatitude(), 1e-9);

        openHistory();
        host.click(bars().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scoreContainer));
        host.waitFor(() -> host.shown() instanceof TripMapFragment);
        // Waits until the latest map has drawn at least one route polyline.
        host.waitFor(() -> MapStandIn.lastMap() != null && !MapStandIn.lastMap().polylines().isEmpty());
        host.idle(1000);
        MapStandIn map = MapStandIn.lastMap();
        Polyline first = map.polylines().get(0);
        assertTrue(first.isVisible());
        assertEquals(new LatLng(45.07, 7.68), first.getPoints().get(0));
        host.save(SCREENS, "09-trip-route");
        Marker eco = null;
        // An iconed marker north of 45.0705 lies past the first fix, where the eco switch
        // happened; if several match, the last in the list is kept.
        for (Marker marker : map.markers()) if (map.icon(marker) != null && marker.getPosition().latitude > 45.0705) eco = marker;
        assertNotNull(eco);
        map.click(eco);
        host.idle(300);
        // the events near each other on the map come as a cluster: its dialog lists them
        ListView events = host.windows().get(host.windows().size() - 1).findViewById(R.id.clusterItemsList);
        assertTrue(events.getCount() > 0);
        host.save(SCREENS, "10-route-cluster");
        // the map shows each event as a cluster, even one alone: picking it in the list opens the event's dialog
        TimelineEvent picked = (TimelineEvent) events.getItemAtPosition(0);
        // Clicking row 0 opens the event's dialog as the newest window; its title must be the
        // event's category, and its description must start with the event's title.
        events.performItemClick(events.getChildAt(0), 0, events.getItemIdAtPosition(0));
        host.idle(600);
        View event = host.windows().get(host.windows().size() - 1);
        assertEquals(picked.eventInfo.getCategoryName(), ((TextView) event.findViewById(R.id.bonus_malus_title)).getText().toString());
        assertTrue(((TextView) event.findViewById(R.id.bonus_malus_description)).getText().toString().startsWith(picked.eventInfo.getTitle()));
        host.save(SCREENS, "11-route-event");
    }
}
