/*
 * Runs the DSE engine through DseServer, fed by stories that send vehicle signals through the
 * simulator's BTR middleware, and checks what its real-time and trip-archive servers report. start
 * clears a story's middleware and initialises the server on the test's own folder. It then
 * registers listeners that append each score, notification and condition change to heard as a line
 * of text. tearDown deinitialises the server. Assertions read heard in arrival order, or query the
 * archive for trips that a run closed, added, kept on disk or exported.
 */
package bosch.dse.sim.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bosch.dse.DseServer;
import bosch.dse.btr.DataProviderProxy;
import bosch.dse.realtime.NotificationTextId;
import bosch.dse.realtime.OnConditionsChangedListener;
import bosch.dse.realtime.OnNotificationChangedListener;
import bosch.dse.realtime.RealTimeServer;
import bosch.dse.realtime.ScoreTrend;
import bosch.dse.realtime.ScoreType;
import bosch.dse.sim.TripDetailGenerator;
import bosch.dse.sim.generators.FixedDdcPropertyGenerator;
import bosch.dse.triparchive.ExportStringId;
import bosch.dse.triparchive.TripArchiveServer;
import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DSE engine (its stand-in in stubs/dsemodule) driven through DseServer and the simulator's
 * middleware, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DseEngineTest {
    /**
     * Each test gets its own directory, removed after it, so archived trips from one test do not
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DseServer dse = DseServer.getInstance();
    /**
     * Both are process-wide instances shared by every test, which is why tearDown must deinit the
     * server before the next init.
     */
    private final DataProviderProxy proxy = DataProviderProxy.getInstance();
    /** What the listeners heard, e.g. "ACCELERATION 57 NO_TREND", "GOOD_STOP ICON_GOOD SOUND_GOOD". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Its folder name, driver1, is what the archive later reports as driver id and accepts when
     * looking trips up.
     */
    private File dsePath;

    @Before
    public void setUp() throws Exception {
        dsePath = folder.newFolder("driver1");
    }

    @After
    public void tearDown() {
        dse.deinit();
    }

    private RealTimeServer start(AbstractBtrMiddlewareStory story) {
        // The middleware is cleared before every init, also when the archive test starts the same
        // story a second time.
        story.getBtrMiddleware().clear();
        // Init binds the engine to the per-test folder and to the story's middleware, through
        // which the story's samples reach it.
        assertTrue(dse.init(RuntimeEnvironment.getApplication(), false, 1, dsePath.getPath(), story.getBtrMiddleware()));
        RealTimeServer realTime = dse.getRealTimeDataServer();
        // Scores are written as type, value and trend separated by spaces, the form that scores
        // parses.
        realTime.addOnScoreChangedListener((type, value, trend, isCurrentTrip) -> heard.add(type + " " + value + " " + trend));
        realTime.addOnNotificationChangedListener(new OnNotificationChangedListener() {
            @Override
            public void onNotificationChanged(NotificationTextId text, bosch.dse.realtime.NotificationIconId icon,
                                              bosch.dse.realtime.NotificationSoundId sound) {
                heard.add(text + " " + icon + " " + sound);
            }

            @Override
            public void onIdleNotification(int multiplier, int idleLengthMinutes) {
            }
        });
        realTime.addOnConditionsChangedListener(new OnConditionsChangedListener() {
            @Override
            public void onVehicleSupported(boolean isVehicleSupported) {
                heard.add("supported " + isVehicleSupported);
            }

            @Override
            public void onBusy(boolean isBusy) {
                heard.add("busy " + isBusy);
            }
        });
        return realTime;
    }

    /**
     * Collects, in arrival order, the values of one score type, e.g. 57 from ACCELERATION 57
     * NO_TREND; matching the name plus a space at the start keeps out notifications and any type
     * whose name merely begins with this one.
     */
    private List<Integer> scores(ScoreType type) {
        List<Integer> values = new ArrayList<>();
        for (String line : heard) {
            if (line.startsWith(type + " ")) {
                values.add(Integer.parseInt(line.split(" ")[1]));
            }
        }
        return values;
    }

    @Test
    public void simpleStoryScoresReachTheListenersWithTheirTrend() {
        SimpleStory story = new SimpleStory(proxy, 7);
        start(story);
        story.run();

        assertTrue(heard.contains("supported true"));
        assertTrue(heard.contains("INFO_TRIP_START ICON_INFO SOUND_INFO"));
        // The last thing heard after the story ends is the no-connection notice.
        assertEquals("INFO_NOCONNECTION ICON_INFO SOUND_INFO", heard.get(heard.size() - 1));
        List<Integer> eco = scores(ScoreType.GLOBALECO);
        assertFalse(eco.isEmpty());
        // The first eco score has no earlier one to compare with, so it carries NO_TREND.
        assertTrue(heard.contains("GLOBALECO " + eco.get(0) + " NO_TREND"));
        for (int i = 1; i < eco.size(); i++) {
            // Each later score must carry POSITIVE when above the previous one and NEGATIVE
            // otherwise, e.g. 58 after 61 is expected with NEGATIVE.
            ScoreTrend trend = eco.get(i) > eco.get(i - 1) ? ScoreTrend.POSITIVE : ScoreTrend.NEGATIVE;
            assertTrue(heard.contains("GLOBALECO " + eco.get(i) + " " + trend));
        }
        // At least one acceleration or deceleration score must have been heard.
        assertFalse(scores(ScoreType.ACCELERATION).isEmpty() && scores(ScoreType.DECELERATION).isEmpty());
    }

    @Test
    public void endingASequenceEndsItsOpenEndedSubStory() throws InterruptedException {
        // The SimpleStory built without the extra argument is the open-ended sub-story that the
        // sequence has to end.
        SequenceCompositionStory sequence = new SequenceCompositionStory(proxy).addStory(new SimpleStory(proxy));
        start(sequence);
        sequence.start();
        Thread.sleep(500);
        sequence.end();
        // The bounded join lets a sequence that ignores end fail the check below instead of
        // hanging the test.
        sequence.join(10_000);
        assertFalse(sequence.isAlive());
    }

    /** One second of driving through the middleware, as the simulator sends it. */
    private void drive(NullStory story, int second, double kmh, double pedal) {
        // Speed and pedal generators are replaced each second, and sendDataSample sends every
        // generator in the map as the sample for that second.
        story.mGenerators.put("CCVS1.WhBasedVehSpeed", new FixedDdcPropertyGenerator("CCVS1.WhBasedVehSpeed", kmh));
        story.mGenerators.put("EEC2.AccPedPos1", new FixedDdcPropertyGenerator("EEC2.AccPedPos1", pedal));
        story.sendDataSample(proxy, story.mGenerators, second);
    }

    @Test
    public void maneuversAreRatedAgainstTheThresholdsWhileCalculationIsOn() {
        NullStory story = new NullStory(proxy);
        // Engine speed is held at 1500, and brake, gear shift and current gear at 0, for the whole
        // drive.
        for (String fixed : new String[]{"EEC1.EngSpeed", "CCVS1.BrkSw", "StsEcm2_C.GearShiftInd", "ETC2.TransmCurGear"}) {
            story.mGenerators.put(fixed, new FixedDdcPropertyGenerator(fixed, fixed.equals("EEC1.EngSpeed") ? 1500 : 0));
        }
        RealTimeServer realTime = start(story);
        story.connect(proxy, story.mGenerators);
        // A good acceleration scores above a bad one, so the good threshold lies above the bad
        // one.
        assertTrue(realTime.getGoodThreshold(ScoreType.ACCELERATION) > realTime.getBadThreshold(ScoreType.ACCELERATION));
        double[] speeds = {0, 0, 3, 6, 9, 12, 12, 17, 22, 22, 40, 58, 58, 58};
        for (int second = 0; second < speeds.length; second++) {
            // The pedal is at 90 once speed exceeds 50 and at 30 below that, so only the seconds
            // at 58 km/h use 90.
            drive(story, second + 1, speeds[second], speeds[second] > 50 ? 90 : 30);
        }
        // gentle (about 0.8 m/s2, scored above good), medium (1.4 m/s2, in between), harsh (5 m/s2)
        List<String> accelerations = new ArrayList<>();
        for (String line : heard) {
            if (line.contains("_ACCELERATION")) {
                accelerations.add(line);
            }
        }
        // The medium maneuver yields no notification, so the list holds only the good one and then
        // the bad one.
        assertEquals(List.of("GOOD_ACCELERATION ICON_GOOD SOUND_GOOD", "BAD_ACCELERATION ICON_BAD SOUND_BAD"), accelerations);
        assertTrue(realTime.isVehicleSupported());

        realTime.setCalculationEnabled(false);
        assertFalse(realTime.getCalculationEnabled());
        // Calculation is off, so even 80 to 100 km/h in one second, about 5.6 m/s2 and harsher
        // than the bad maneuver, must add nothing to heard.
        int before = heard.size();
        drive(story, 15, 80, 90);
        drive(story, 16, 100, 90);
        drive(story, 17, 100, 90);
        assertEquals(before, heard.size());
    }

    @Test
    public void keyOffClosesTheTripAfterTheTimeoutAndTheArchiveReadsItBack() {
        KeyOnOffStory story = new KeyOnOffStory(proxy, 9, 2, 6);
        RealTimeServer realTime = start(story);
        // The trip close timeout starts at 240 minutes; setting it to 0 lets the trip close at
        // key-off within the story.
        assertEquals(240, realTime.getTripCloseTimeoutMinutes());
        assertTrue(realTime.setTripCloseTimeoutMinutes(0));
        story.run();

        // busy true must come before the trip-end notice, and busy false must be heard too.
        assertTrue(heard.indexOf("busy true") < heard.indexOf("INFO_TRIP_END ICON_INFO SOUND_INFO"));
        assertTrue(heard.contains("busy false"));
        TripArchiveServer archive = dse.getTripArchiveServer();
        List<TripDetail> trips = archive.getAllTripDetails();
        assertEquals(1, trips.size());
        TripDetail trip = trips.get(0);
        assertEquals("CIAO", trip.getVin());
        assertEquals("driver1", archive.getDriverId());
        // Four seconds were evaluated, and the speed classes below split exactly those four
        // seconds.
        assertEquals(4, trip.getEvaluatedSeconds());
        List<Integer> eco = scores(ScoreType.GLOBALECO);
        // The archived eco score is the last GLOBALECO value the listener heard.
        assertEquals((int) eco.get(eco.size() - 1), trip.getEcoScore());
        // Looking the trip up by id, and by driver with start time, gives the same trip.
        assertEquals(trip.getEcoScore(), archive.getTripDetails(trip.getId()).getEcoScore());
        assertEquals(trip.getId(), archive.getTripDetails("driver1", trip.getDateTimeStart()).getId());
        int seconds = 0;
        for (int classSeconds : archive.getAggregateStatistics(trips).getSpeedClassList()) {
            seconds += classSeconds;
        }
        assertEquals(4, seconds);
        // With a single trip archived, the overall score and the score computed over the list both
        // equal that trip's eco score.
        assertEquals(trip.getEcoScore(), archive.getTripOverallScore());
        assertEquals(trip.getEcoScore(), archive.computeOverallScoreForTrips(trips));
    }

    @Test
    public void csvReplayWithGpsEndsInATripWithTheRoute() {
        StringBuilder csv = new StringBuilder("header\n");
        for (int row = 0; row < 4; row++) {
            // Each row is 72 semicolon-separated columns, all 0 except those set below, and the
            // first line is a header.
            String[] columns = new String[72];
            java.util.Arrays.fill(columns, "0");
            columns[0] = "1";
            columns[5] = String.valueOf(1000 + row);
            columns[7] = "1500";                        // EEC1.EngSpeed
            columns[8] = String.valueOf(10 * row);      // CCVS1.WhBasedVehSpeed
            columns[7 + 24] = "4";                      // MuxInfo_L.KeySts
            columns[7 + 23] = "7";                      // CarCfg.WhBase2
            // Row 3 gives the last route point: latitude 45.03, longitude 9.03 and GPS time
            // 1700000003000 ms, checked at the end.
            columns[38] = String.valueOf(45.0 + row / 100.0);
            columns[39] = String.valueOf(9.0 + row / 100.0);
            columns[40] = "5";
            columns[41] = String.valueOf(1700000000000L + row * 1000L);
            csv.append(String.join(";", columns)).append('\n');
        }
        CsvReplayStory story = new CsvReplayStory(proxy,
                new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)), true);
        // A second notification listener ends the replay at the trip-end notice.
        start(story).addOnNotificationChangedListener(new OnNotificationChangedListener() {
            @Override
            public void onNotificationChanged(NotificationTextId text, bosch.dse.realtime.NotificationIconId icon,
                                              bosch.dse.realtime.NotificationSoundId sound) {
                if (text == NotificationTextId.INFO_TRIP_END) {
                    story.end();
                }
            }

            @Override
            public void onIdleNotification(int multiplier, int idleLengthMinutes) {
            }
        });
        story.run();

        List<TripDetail> trips = dse.getTripArchiveServer().getAllTripDetails();
        assertEquals(1, trips.size());
        assertEquals("radio_giuseppe", trips.get(0).getVin());
        List<TripEvent> route = trips.get(0).getTripEvents();
        TripEvent last = route.get(route.size() - 1);
        assertEquals(45.03, last.getLatitude(), 1e-9);
        assertEquals(9.03, last.getLongitude(), 1e-9);
        assertEquals(1700000003000L, last.getGpsTimestampMs());
    }

    @Test
    public void archivedTripsStayUnderTheDsePathUntilRemovedOrReset() {
        NullStory story = new NullStory(proxy);
        start(story);
        TripArchiveServer archive = dse.getTripArchiveServer();
        for (int id = 1; id <= 3; id++) {
            // Three random trips with ids 1 to 3 are added directly to the archive.
            assertTrue(archive.addTrip(TripDetailGenerator.getRandomTripDetail(id)));
        }
        dse.deinit();
        // After deinit and a fresh init on the same folder, the three trips are read back, so they
        // were kept on disk under the DSE path.
        start(story);
        archive = dse.getTripArchiveServer();
        List<TripDetail> trips = archive.getAllTripDetails();
        assertEquals(3, trips.size());

        TripDetail first = trips.get(0);
        // Removal by driver and start time makes the same lookup return null.
        assertTrue(archive.removeTrip("driver1", first.getDateTimeStart()));
        assertNull(archive.getTripDetails("driver1", first.getDateTimeStart()));
        assertTrue(archive.removeTripById(trips.get(1).getId()));
        // Removing the same id again fails, since that trip is already gone.
        assertFalse(archive.removeTripById(trips.get(1).getId()));
        assertEquals(1, archive.getAllTripDetails().size());
        assertTrue(archive.resetTripArchive());
        assertTrue(archive.getAllTripDetails().isEmpty());
        // After a reset, with no trips, the overall score is -1.
        assertEquals(-1, archive.getTripOverallScore());
    }

    @Test
    public void theArchiveIsExportedAsAnXlsThatReadsBack() throws Exception {
        start(new NullStory(proxy));
        TripArchiveServer archive = dse.getTripArchiveServer();
        TripDetail trip = TripDetailGenerator.getRandomTripDetail(7);
        archive.addTrip(trip);
        Map<ExportStringId, String> headers = new EnumMap<>(ExportStringId.class);
        // Every export string id gets a header text, its name in lower case, e.g. STRING_VIN as
        // string_vin.
        for (ExportStringId id : ExportStringId.values()) {
            headers.put(id, id.name().toLowerCase());
        }
        File xls = new File(folder.getRoot(), "trips.xls");

        assertTrue(archive.exportTripArchive(xls.getPath(), headers));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            Row header = workbook.getSheetAt(0).getRow(0);
            // Row 0 holds the headers and row 1 the single trip, with the VIN in column 0, the
            // driver id in column 1 and the eco score as text in column 11.
            Row row = workbook.getSheetAt(0).getRow(1);
            assertEquals("string_vin", header.getCell(0).getStringCellValue());
            assertEquals(trip.getVin(), row.getCell(0).getStringCellValue());
            assertEquals("driver1", row.getCell(1).getStringCellValue());
            assertEquals(String.valueOf(trip.getEcoScore()), row.getCell(11).getStringCellValue());
        }
        headers.remove(ExportStringId.STRING_VIN);
        // Without the STRING_VIN header the export fails.
        assertFalse(archive.exportTripArchive(xls.getPath(), headers));
    }
}
