package dsemodule;

import bosch.dse.btr.BtrConnector;
import bosch.dse.realtime.NotificationIconId;
import bosch.dse.realtime.NotificationSoundId;
import bosch.dse.realtime.NotificationTextId;
import bosch.dse.realtime.OnConditionsChangedListener;
import bosch.dse.realtime.OnNotificationChangedListener;
import bosch.dse.realtime.OnScoreChangedListener;
import bosch.dse.realtime.ScoreTrend;
import bosch.dse.realtime.ScoreType;
import bosch.dse.triparchive.TripDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native DSE engine (libDseModule, which DseServer loads with
 * System.loadLibrary), part 1 of 3; the Shadow* classes beside it route the native methods of
 * DseServer, RealTimeServer, TripArchiveServer, DataProviderProxy and TripDetailGenerator here.
 * It subscribes through the BtrConnector the CAN signals it needs and scores what it is fed:
 * each new currentRBTTimestamp (the radio's clock, in seconds) scores the seconds since the last
 * one from the latest values (Trip). A trip starts when the key is on (MuxInfo_L.KeySts 4) and
 * the engine turns, and closes into the archive (TripArchive) once the engine has been off for the
 * closing timeout, when the vehicle (radioID) changes, or on resetCurrentTrip. The vehicle is
 * supported when its wheelbase variant (CarCfg.WhBase2) is one of 1 to 8.
 */
public final class DseModule {
    static final DseModule ENGINE = new DseModule();

    static final String TIMESTAMP = "currentRBTTimestamp", RADIO_ID = "radioID", KEY = "MuxInfo_L.KeySts",
            WHEELBASE = "CarCfg.WhBase2";
    private static final int KEY_ON = 4, RUNNING_RPM = 400, MAX_STEP_S = 60, DEFAULT_TIMEOUT_MINUTES = 240;
    private static final int[] GOOD = {70, 70, 70, 70}, BAD = {40, 40, 40, 40};
    private static final ScoreType[] REPORT_ORDER = {ScoreType.ACCELERATION, ScoreType.DECELERATION,
            ScoreType.ENGINEUSE, ScoreType.GLOBALECO};

    private final List<OnScoreChangedListener> scoreListeners = new CopyOnWriteArrayList<>();
    private final List<OnNotificationChangedListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final List<OnConditionsChangedListener> conditionsListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Double> values = new HashMap<>();
    private final int[] reported = new int[ScoreType.values().length];
    private BtrConnector connector;
    private TripArchive archive;
    private boolean calculationEnabled, busy;
    private int timeoutMinutes;
    private Boolean vehicleSupported;
    private String vin;
    private long lastTimestamp, engineOffSince;
    private Trip trip;
    private double[] gps;

    static String[] requestedProperties() {
        List<String> names = new ArrayList<>(Arrays.asList(TIMESTAMP, RADIO_ID, KEY, WHEELBASE));
        names.addAll(Arrays.asList(Trip.SIGNALS));
        return names.toArray(new String[0]);
    }

    synchronized boolean init(String dsePath, BtrConnector btrConnector) {
        if (archive != null || btrConnector == null) {
            return false;
        }
        archive = new TripArchive(new File(dsePath));
        connector = btrConnector;
        calculationEnabled = true;
        timeoutMinutes = DEFAULT_TIMEOUT_MINUTES;
        busy = false;
        vehicleSupported = null;
        vin = "";
        values.clear();
        lastTimestamp = -1;
        engineOffSince = -1;
        trip = null;
        gps = null;
        if (connector.isBtConnected()) {
            connector.registerToBtr();
        }
        return true;
    }

    /**
     * Stops the engine; a trip still open is dropped. The connector is let go outside the lock:
     * the middleware's thread may be handing the engine an update meanwhile.
     */
    void deinit() {
        BtrConnector stopped;
        synchronized (this) {
            stopped = connector;
            archive = null;
            connector = null;
            trip = null;
        }
        if (stopped != null) {
            stopped.unregisterToBtr();
        }
    }

    synchronized boolean isInitialized() {
        return archive != null;
    }

    synchronized TripArchive archive() {
        return archive;
    }

    synchronized boolean deleteDatabase(String dsePath) {
        if (archive != null && new File(dsePath).getName().equals(archive.driverId)) {
            archive.clear();
        }
        return TripArchive.delete(new File(dsePath));
    }

    // ---- data path (DataProviderProxy) ----

    void onConnection() {
        BtrConnector connected;
        synchronized (this) {
            connected = connector;
        }
        if (connected != null) {
            connected.registerToBtr();
        }
    }

    synchronized void onDisconnection() {
        if (archive != null) {
            notifyText(NotificationTextId.INFO_NOCONNECTION);
        }
    }

    synchronized void onPropertyUpdate(String[] names, double[] numbers, String[] strings, int count) {
        if (archive == null) {
            return;
        }
        long timestamp = -1;
        for (int i = 0; i < count; i++) {
            if (TIMESTAMP.equals(names[i])) {
                timestamp = (long) numbers[i];
            } else if (RADIO_ID.equals(names[i])) {
                onVin(decodeVin(strings[i]));
            } else {
                values.put(names[i], numbers[i]);
            }
        }
        if (timestamp >= 0 && timestamp != lastTimestamp) {
            onTick(timestamp);
        }
    }

    /** The radio sends the VIN as hex of its ISO-8859-1 bytes, padded with NULs and blanks. */
    private static String decodeVin(String hex) {
        if (hex == null || !hex.matches("([0-9A-Fa-f]{2})+")) {
            return hex == null ? "" : hex.trim();
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    private void onVin(String newVin) {
        if (newVin.isEmpty() || newVin.equals(vin)) {
            return;
        }
        if (trip != null && !vin.isEmpty()) {
            closeTrip();
        }
        vin = newVin;
    }

    private double value(String name) {
        Double value = values.get(name);
        return value == null ? 0 : value;
    }

    private void onTick(long timestamp) {
        long step = lastTimestamp < 0 ? 0 : timestamp - lastTimestamp;
        // the first second, a clock that restarts or a gap: nothing is scored over it
        int dt = step <= 0 || step > MAX_STEP_S ? 0 : (int) step;
        lastTimestamp = timestamp;
        updateVehicleSupport();
        boolean keyOn = value(KEY) == KEY_ON, engineOn = keyOn && value(Trip.RPM) > RUNNING_RPM;
        if (!engineOn) {
            if (trip != null) {
                if (engineOffSince < 0) {
                    engineOffSince = timestamp;
                }
                if (keyOn) {
                    trip.keyOnEngineOff(dt);
                }
                if (timestamp - engineOffSince >= timeoutMinutes * 60L) {
                    closeTrip();
                }
            }
            return;
        }
        engineOffSince = -1;
        if (trip == null) {
            trip = new Trip(vin, values, GOOD, BAD);
            Arrays.fill(reported, -1);
            notifyText(NotificationTextId.INFO_TRIP_START);
        }
        if (dt == 0 || !calculationEnabled || !Boolean.TRUE.equals(vehicleSupported)) {
            return;
        }
        for (NotificationTextId text : trip.evaluate(values, dt)) {
            notifyText(text);
        }
        for (ScoreType type : REPORT_ORDER) {
            int score = trip.score(type);
            int before = reported[type.ordinal()];
            if (score >= 0 && score != before) {
                reported[type.ordinal()] = score;
                ScoreTrend trend = before < 0 ? ScoreTrend.NO_TREND : score > before ? ScoreTrend.POSITIVE : ScoreTrend.NEGATIVE;
                for (OnScoreChangedListener listener : scoreListeners) {
                    listener.onScoreChanged(type, score, trend, true);
                }
            }
        }
    }

    private void updateVehicleSupport() {
        Double wheelbase = values.get(WHEELBASE);
        if (wheelbase == null) {
            return;
        }
        boolean supported = wheelbase >= 1 && wheelbase <= 8;
        if (!Boolean.valueOf(supported).equals(vehicleSupported)) {
            vehicleSupported = supported;
            // the notice first, then the condition, whose state the screens keep showing
            if (!supported) {
                notifyText(NotificationTextId.INFO_NOT_SUPPORTED);
            }
            for (OnConditionsChangedListener listener : conditionsListeners) {
                listener.onVehicleSupported(supported);
            }
        }
    }

    private void setBusy(boolean isBusy) {
        busy = isBusy;
        for (OnConditionsChangedListener listener : conditionsListeners) {
            listener.onBusy(isBusy);
        }
    }

    /** Archives the open trip if it scored anything; true when a trip was open. */
    private boolean closeTrip() {
        if (trip == null) {
            return false;
        }
        Trip closed = trip;
        trip = null;
        engineOffSince = -1;
        if (closed.seconds > 0) {
            setBusy(true);
            archive.add(closed.toDetail(archive.driverId, System.currentTimeMillis(), values));
            setBusy(false);
        }
        notifyText(NotificationTextId.INFO_TRIP_END);
        return true;
    }

    private void notifyText(NotificationTextId text) {
        String name = text.name();
        boolean good = name.startsWith("GOOD_"), info = name.startsWith("INFO_");
        NotificationIconId icon = good ? NotificationIconId.ICON_GOOD : info ? NotificationIconId.ICON_INFO : NotificationIconId.ICON_BAD;
        NotificationSoundId sound = good ? NotificationSoundId.SOUND_GOOD : info ? NotificationSoundId.SOUND_INFO : NotificationSoundId.SOUND_BAD;
        if (trip != null && text.isExportable()) {
            trip.record(text, values, gps);
        }
        for (OnNotificationChangedListener listener : notificationListeners) {
            listener.onNotificationChanged(text, icon, sound);
        }
    }

    synchronized void setGpsPosition(double latitude, double longitude, double accuracy, long time) {
        gps = new double[]{latitude, longitude, accuracy, time};
        if (trip != null) {
            trip.record(NotificationTextId.NO_TEXT, values, gps);
        }
    }

    // ---- RealTimeServer ----

    static <T> boolean add(List<T> listeners, T listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    boolean addScoreListener(OnScoreChangedListener listener) {
        return add(scoreListeners, listener);
    }

    boolean addNotificationListener(OnNotificationChangedListener listener) {
        return add(notificationListeners, listener);
    }

    boolean addConditionsListener(OnConditionsChangedListener listener) {
        return add(conditionsListeners, listener);
    }

    void removeScoreListener(OnScoreChangedListener listener) {
        scoreListeners.remove(listener);
    }

    void removeNotificationListener(OnNotificationChangedListener listener) {
        notificationListeners.remove(listener);
    }

    void removeConditionsListener(OnConditionsChangedListener listener) {
        conditionsListeners.remove(listener);
    }

    void removeAllListeners() {
        scoreListeners.clear();
        notificationListeners.clear();
        conditionsListeners.clear();
    }

    synchronized boolean isCalculationEnabled() {
        return calculationEnabled;
    }

    synchronized void setCalculationEnabled(boolean enabled) {
        calculationEnabled = enabled;
    }

    int goodThreshold(ScoreType type) {
        return GOOD[type.ordinal()];
    }

    int badThreshold(ScoreType type) {
        return BAD[type.ordinal()];
    }

    synchronized int getTimeoutMinutes() {
        return timeoutMinutes;
    }

    synchronized boolean setTimeoutMinutes(int minutes) {
        if (minutes < 0) {
            return false;
        }
        timeoutMinutes = minutes;
        return true;
    }

    synchronized boolean isBusy() {
        return busy;
    }

    synchronized boolean isVehicleSupported() {
        return Boolean.TRUE.equals(vehicleSupported);
    }

    synchronized boolean resetCurrentTrip() {
        return archive != null && closeTrip();
    }

    // ---- sim.TripDetailGenerator ----

    /** A trip scored from a random drive of 5 to 30 minutes, id days ago, the same for the same id. */
    static TripDetail randomTrip(int id) {
        java.util.Random random = new java.util.Random(id);
        Map<String, Double> drive = new HashMap<>();
        drive.put(Trip.ODOMETER, 1000.0 * (1000 + random.nextInt(100000)));
        drive.put(Trip.FUEL_USED, 100.0 + random.nextInt(10000));
        drive.put(Trip.ENGINE_TYPE, 2.0);
        Trip simulated = new Trip(String.format("SIMVIN%011d", id), drive, GOOD, BAD);
        int seconds = 300 + random.nextInt(1500);
        double kmh = 0;
        for (int second = 0; second < seconds; second++) {
            double pedal = Math.max(0, Math.min(100, 40 + random.nextGaussian() * 30));
            kmh = Math.max(0, Math.min(130, kmh + (pedal - 40) / 8 + random.nextGaussian()));
            drive.put(Trip.SPEED, kmh);
            drive.put(Trip.PEDAL, pedal);
            drive.put(Trip.BRAKE, pedal < 15 ? 1.0 : 0.0);
            drive.put(Trip.TORQUE, pedal);
            drive.put(Trip.GEAR, (double) Math.min(8, 1 + (int) (kmh / 18)));
            drive.put(Trip.RPM, 800 + kmh % 18 * 120);
            drive.put(Trip.FUEL_RATE, 1 + pedal / 8);
            drive.put(Trip.FUEL_ECONOMY, kmh / (1 + pedal / 8));
            drive.put(Trip.ODOMETER, drive.get(Trip.ODOMETER) + kmh / 3.6);
            drive.put(Trip.FUEL_USED, drive.get(Trip.FUEL_USED) + (1 + pedal / 8) / 3600);
            for (NotificationTextId text : simulated.evaluate(drive, 1)) {
                simulated.record(text, drive, null);
            }
        }
        TripDetail detail = simulated.toDetail(null, 0, drive);
        // driven id days ago
        detail.setDateTimeStartUnixTs(simulated.startMs - id * 86400000L);
        detail.setDateTimeEndUnixTs(detail.getDateTimeStartUnixTs() + seconds * 1000L);
        detail.setId(id);
        return detail;
    }
}
