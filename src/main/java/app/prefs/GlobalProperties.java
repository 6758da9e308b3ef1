/*
 * Reads the radio ID and then keeps app-wide vehicle state in static fields: signal values go out
 * as local broadcasts, and PCM presence, FOTA status and the PCM software version are tracked as
 * well. scheduleQuickVinRead posts a VinReaderTask on the main looper, and that task reads the ID
 * on a new thread and retries while the result is empty. A successful read stores the ID,
 * subscribes the signal listeners and records a per-day timestamp for that ID.
 * registerPcmPresenceListener reads presence once and, when present, adds the FOTA and version
 * listeners. Engine speed drives a ten-second countdown, key status switches notifications and the
 * location service, and reset clears presence, FOTA state and the countdown.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.drive.data.DseConstants;
import app.log.AppPreferences;
import app.log.Logger;
import app.model.CachedValue;
import app.radio.connection.RadioConnectionManager;
import app.storage.BroadcastSender;
import app.storage.VinTimestampStore;

import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.ApplicationContextException;
import com.dorvera.businessup.R;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ReadType;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.location.LocationManagerService;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("all")
public class GlobalProperties {

    private static AppPreferences prefs = AppPreferences.getInstance(DailyApplication.getInstance());

    /**
     * Delay in milliseconds before the first VIN read posted by scheduleQuickVinRead.
     */
    private static final int START_VIN_READ_TIME = 700;
    private static final Double MINUS_ONE = -1d;
    private static final Double ONE = 1d;

    /**
     * -1 means no FOTA state has triggered a notification; the FOTA listener only ever sets it to
     * 1, and reset puts it back to -1.
     */
    public static double fotaState = MINUS_ONE;
    /**
     * Stays "---" until a PcmVersionListener writes either a dotted version or an empty string.
     */
    public static String pcmVersion = "---";
    public static String fotaNote = "---";

    private static final Context appContext = DailyApplication.getInstance().getApplicationContext();

    /**
     * timerExpired stays true after the countdown finishes until cancelCountDown clears it, so the
     * countdown cannot restart in between.
     */
    private static boolean timerRunning;
    private static boolean timerExpired;

    /**
     * True while the last engine speed reading was at least 400 rpm, so a drop below 400 cancels
     * the countdown only once.
     */
    private static boolean engineSpeedHigh;

    private static DateFormat dateFormat;

    /**
     * The VIN read currently posted on vinHandler; set to null after a successful read.
     */
    private static VinReaderTask vinReaderTask;
    private static Handler vinHandler;


    static void startFotaTracking() {
        registerFotaListener();
    }


    /**
     * Constants
     */
    static final String VIN = "radioID";

    private static final String MUX_KEYSTS = "MuxInfo_L.KeySts";

    private static final String MUX_BATTERY = "MuxInfo_L.BatVLev";

    private static final String PB_ECU_SW_SET_MAJOR_REV = "PB_EcuSw_4A.SwVerField1";
    private static final String PB_ECU_SW_SET_MINOR_REV = "PB_EcuSw_4A.SwVerField2";
    private static final String PB_ECU_SW_SET_PATCH_REV = "PB_EcuSw_4A.SwVerField3";
    private static final String PB_ECU_SW_SET_BUILD_REV = "PB_EcuSw_4A.SwVerField4";



    /**
     * Returns "---" when nothing is cached, and checkDailyRadioRecord then uses "---" as its map
     * key.
     */
    public static String getRadioId() {
        CachedValue cachedValue = PropertyRegistry.getCachedValue(VIN);
        return cachedValue == null ? "---" : cachedValue.getName();
    }

    /**
     * Returns -1 when no engine hours value is cached, otherwise the value converted by
     * toEngineHours.
     */
    public static double getEngineHours() {
        return toEngineHours(PropertyRegistry.getCachedValue("HOURS.EngTotHrOfOp"));
    }


    /**
     * PCM
     */
    private static boolean pcmPresent;

    public static boolean isPcmPresent() {
        return pcmPresent;
    }


    /**
     * Entry point of the VIN read; scheduleVinRead first drops any read already pending.
     */
    public static void scheduleQuickVinRead() {
        scheduleVinRead(START_VIN_READ_TIME);
    }

    /**
     * Private
     */
    private static ValueListener engineSpeedListener;
    /**
     * Called from onRadioIdRead after every successful ID read. The timer is built in a post to
     * the main looper, so countDownTimer stays null until that post runs, and handleEngineSpeed
     * ignores speeds until then.
     */
    private static void registerRadioListeners() {
        Logger.logSilent("GlobalProperties_WL", "creating countDownTimer");
        // Ten seconds in total with one-second ticks; onFinish marks the timer expired so
        // handleEngineSpeed will not start it again.
        new android.os.Handler(Looper.getMainLooper()).post(() -> countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onFinish() {
                timerRunning = false;
                timerExpired = true;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Logger.logSilent("GlobalProperties_WL", "Seconds: " + millisUntilFinished / 1000);
            }
        });

        // Each cached signal is formatted by formatSignal and broadcast as
        // GLOBAL_RADIO_PROP_UPDATE, with a display name in NAME and the text in VALUE.
        PropertyRegistry.subscribeCached(property ->
            broadcastProperty(BROADCAST_RADIO_UPDATE,"ODOMETER", formatSignal(DseConstants.ScoreKind.TOT_VEHIC_DIST, property.getNumber())),
            "VDHR.TotVehDistHr",
            ReadType.onChange
        );

        PropertyRegistry.subscribeCached(property ->
            broadcastProperty(BROADCAST_RADIO_UPDATE,"ENGINEHOURS", formatSignal(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION, property.getNumber())),
            "HOURS.EngTotHrOfOp",
            ReadType.onChange
        );

        PropertyRegistry.subscribeCached(property ->
            broadcastProperty(BROADCAST_RADIO_UPDATE,"FUELCONSUMPTION", formatSignal(DseConstants.ScoreKind.FUEL_LEVEL, property.getNumber())),
            "DD1_21.FuelLev1",
            ReadType.onChange
        );

        PropertyRegistry.subscribeCached(property -> {
            property.getNumber();
            broadcastProperty(BROADCAST_RADIO_UPDATE,"MAINTENANCEKM", formatSignal(DseConstants.ScoreKind.SERVICE_DISTANCE, property.getNumber()));
            },
            "SERV_21.ServDist",
            ReadType.onChange
        );

        // Unlike the other four cached signals, this one is broadcast with the raw signal name as
        // its NAME.
        PropertyRegistry.subscribeCached(property ->
                broadcastProperty(BROADCAST_RADIO_UPDATE,MUX_BATTERY, formatSignal(DseConstants.ScoreKind.BATTERY_VOLT_LEVEL, property.getNumber())),
            MUX_BATTERY,
            ReadType.onChange
        );


        // Key status and engine speed are subscribed uncached and trigger side effects instead of
        // broadcasts.
        PropertyRegistry.subscribeUncached(property ->
            handleKeyStatus(property.getNumber()),
            MUX_KEYSTS,
            ReadType.onChange
        );

        engineSpeedListener = property -> handleEngineSpeed(property.getNumber());
        PropertyRegistry.subscribeUncached(engineSpeedListener, "EEC1.EngSpeed", ReadType.onChange);
    }

    private static CountDownTimer countDownTimer;
    private static ValueListener fotaListener;

    private static void registerFotaListener() {
        // Notifies only when the FOTA state changes to 1
        fotaListener = property -> {
            double newState = property.getNumber();
            // Example: the states 0, 1, 1, 2, 1 send a broadcast only on the first 1, because
            // fotaState stays 1 afterwards and only reset returns it to -1.
            boolean hasChanged = Double.compare(fotaState, newState) != 0;
            boolean readyAndDone = (Double.compare(newState, ONE) == 0) && hasChanged;

            if (readyAndDone) {
                fotaState = newState;
                DailyApplication.getInstance().getBroadcastManager().sendBroadcast(new Intent("BC_PCM_FOTA_UPDATE_NOTIFICATION"));
            }
        };
        PropertyRegistry.subscribeUncached(fotaListener, "PB_EcuSw_4A.SwUpdateSts", ReadType.onChange);
    }

    /**
     * Every status change maps to a text in fotaNote and sends PCM_UPDATE, which also covers
     * states other than 1. It reuses the fotaListener field, so the field holds whichever listener
     * was registered last.
     */
    private static void registerFotaUpdateListener() {
        fotaListener = new ValueListener() {
            @Override
            public void onValueUpdate(TimedValue property) {
                updateFotaNote(property.getNumber());
                DailyApplication.getInstance().getBroadcastManager().sendBroadcast(new Intent(BROADCAST_PCM_UPDATE));
            }
        };
        PropertyRegistry.subscribeUncached(fotaListener, "PB_EcuSw_4A.SwUpdateSts", ReadType.onChange);
    }

    /**
     * Returns at once, logging only, when DailyApplication.pendingRequestCount is below 350.
     * Otherwise it adds a one-shot Read listener for the presence property and logs whether adding
     * it returned SUCCEDED.
     */
    public static void registerPcmPresenceListener() {
        Logger.logWarning("PCM_Presence", "Called registerToPCMPresenceSignal method");
        if (DailyApplication.pendingRequestCount < 350) {
            Logger.logWarning("PCM_Presence", "Radio firmware does not support new PCM presence signal (nor DTC signals). UBN: " + DailyApplication.pendingRequestCount);
            return;
        }
        try {
            RadioManager radioManager = RadioManager.getInstance(2000);
            Boolean succeded = (radioManager.addPropertyListener(new PropertySubscriber() {
                // Built on first request and then reused for later calls.
                HashSet<String> requestedProperties;

                @Override
                public ReadType getReadType() {
                    return ReadType.Read;
                }

                @Override
                public HashSet<String> getRequestedPropertiesName() {
                    if (requestedProperties == null) {
                        requestedProperties = new HashSet<>(1);
                        requestedProperties.add("radioTelematicUnitPresence");
                    }
                    return requestedProperties;
                }

                @Override
                public void onPropertyUpdate(List<TimedValue> list) {
                    for (TimedValue timedValue : list) {
                        if ("radioTelematicUnitPresence".equals(timedValue.getProperty().getName())) {
                            // Only a value exactly equal to 1 counts as present;
                            // BC_PCM_PRESENT_NOTIFICATION is sent for either result.
                            pcmPresent = (Double.compare(timedValue.getNumber(), 1d) == 0);
                            Logger.logSilent("PCM_presence", "PCM present? " + pcmPresent);

                            DailyApplication.getInstance().getBroadcastManager().sendBroadcast(new Intent("BC_PCM_PRESENT_NOTIFICATION"));

                            // When present, adds the FOTA notification listener, the FOTA note
                            // listener and a version listener, in that order.
                            if (pcmPresent) {
                                startFotaTracking();
                                registerFotaUpdates();
                                registerPcmVersionListener(radioManager);
                            }

                            // the presence is read only once
                            radioManager.removeListener(this);
                            break;
                        }
                    }
                }

                @Override
                public void onBufferedPropertyUpdate(List<TimedValue> list) {}

                @Override
                public long getCurrentTimer() {
                    return 1000;
                }

                @Override
                public long getBufferSize() {
                    return 0;
                }

                @Override
                public void onError(DQError error) {}
            }) == ResultCode.SUCCEDED);

            Logger.logSilent("PCM_presence", "PCM signal listener registered ok? " + succeded);
        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
    }

    private static final String BROADCAST_RADIO_UPDATE = "GLOBAL_RADIO_PROP_UPDATE";
    private static final String BROADCAST_PCM_UPDATE = "PCM_UPDATE";


    /**
     * Does nothing before the timer exists; otherwise clears both flags so the next reading of 400
     * rpm or more can start it again.
     */
    private static void cancelCountDown() {
        if (countDownTimer != null) {
            timerExpired = false;
            countDownTimer.cancel();
            timerRunning = false;
        }
    }


    /**
     * Leaves pcmVersion and fotaNote unchanged, and also the listeners already subscribed.
     */
    public static void reset() {
        pcmPresent = false;
        fotaState = MINUS_ONE;

        cancelCountDown();
    }

    /**
     * Writes a timestamp when the ID has none stored or when the stored time is not today; for
     * example, an ID last stored yesterday gets a new entry and a second read today writes
     * nothing.
     */
    private static void checkDailyRadioRecord() {
        Map<String, Long> radioIdTimeMap = VinTimestampStore.INSTANCE.loadVinTimestamps();

        String vin = GlobalProperties.getRadioId();
        if (radioIdTimeMap.containsKey(vin)) {
            Long time = radioIdTimeMap.get(vin);
            if (!DateUtils.isToday(time)) {
                saveDailyRadioRecord(vin);
            }
        } else {
            saveDailyRadioRecord(vin);
        }
    }


    /**
     * The formatter is built once with the default locale, medium date and short time, and then
     * reused.
     */
    public static void recordLastUpdateDate() {
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        }

        String dateString = dateFormat.format(new Date());
        prefs.putString("LAST_GLOBAL_PROP_UPDATE_DATE", dateString);
    }

    static void registerFotaUpdates() {
        registerFotaUpdateListener();
    }

    /**
     * -1 for a missing cache, otherwise the raw cached value converted for the engine-hours kind.
     */
    public static double toEngineHours(CachedValue cache) {
        return cache == null ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION, cache.getValue());
    }


    /**
     * Hands the store a map that holds only this ID and the current time.
     */
    private static void saveDailyRadioRecord(String vin) {
        Map<String, Long> radioIdTimeMap = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        radioIdTimeMap.put(vin, currentTime);
        VinTimestampStore.INSTANCE.storeVinTimestamps(radioIdTimeMap);
    }


    private static void updateFotaNote(double fotaStatus) {
        // The cast truncates, so 2.7 shows as downloading; 15 gives an empty note, and -1 or any
        // unlisted code gives the idle text.
        switch ((int) fotaStatus) {
            case 0:
                fotaNote = appContext.getResources().getString(R.string.fota_note_idle);
                break;
            case 1:
                fotaNote = appContext.getResources().getString(R.string.fota_note_update);
                break;
            case 2:
                fotaNote = appContext.getResources().getString(R.string.fota_note_downloading);
                break;
            case 3:
                fotaNote = appContext.getResources().getString(R.string.fota_note_installing);
                break;
            case 4:
                fotaNote = appContext.getResources().getString(R.string.fota_note_completed);
                break;
            case 14:
                fotaNote = appContext.getResources().getString(R.string.fota_note_error);
                break;
            case 15:
                fotaNote = "";
                break;
            case -1:
            default:
                fotaNote = appContext.getResources().getString(R.string.fota_note_idle);
                break;
        }
    }

    /**
     * Example: 450 rpm starts the timer; 300 rpm cancels it and clears timerExpired; 450 rpm
     * starts it again. After the timer has finished, high readings do nothing until a reading
     * below 400 clears the flags.
     */
    private static void handleEngineSpeed(double rpm) {
        // The timer starts once per run when the engine reaches 400 rpm
        if (countDownTimer != null) {
            if (rpm >= 400) {
                if (!timerExpired && !timerRunning) {
                    countDownTimer.start();
                    timerRunning = true;
                }
                engineSpeedHigh = true;
            } else {
                if (engineSpeedHigh) {
                    cancelCountDown();
                    engineSpeedHigh = false;
                }
            }
        }
    }

    /**
     * 1 enables notifications and starts the location service, as a foreground service on O and
     * later, only if notifications were off, so repeated 1s start it once. 4 turns notifications
     * off. Other values are ignored.
     */
    private static void handleKeyStatus(double keyStatus) {
        switch ((int) keyStatus) {
            case 1:
                if (!DailyApplication.getNotificationsEnabled()) {
                    DailyApplication.setNotificationsEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.startForegroundService(new Intent(appContext, LocationManagerService.class));
                    } else {
                        appContext.startService(new Intent(appContext, LocationManagerService.class));
                    }
                }
                break;
            case 4:
                DailyApplication.setNotificationsEnabled(false);
                break;
        }
    }

    /**
     * -1 for a missing cache, otherwise the converted fuel level.
     */
    public static double getFuelLevel(CachedValue cache) {
        return cache == null ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.FUEL_LEVEL, cache.getValue());
    }

    public static double getOdometer(boolean isMile, CachedValue cache) {
        double odometer = cache == null ? -1 : DseConstants.convertValue(DseConstants.ScoreKind.TOT_VEHIC_DIST, cache.getValue());

        // The -1 used for a missing cache is scaled too, so with miles the result is -1 times
        // milesFactor.
        if (isMile) {
            odometer = odometer * DseConstants.ScoreKind.TOT_VEHIC_DIST.milesFactor;
        }

        return odometer;
    }

    /**
     * Engine hours that pass the validity check are floored before formatting, so 1234.9 is
     * formatted as 1234.0 with the kind's pattern. An invalid value becomes "---", and all other
     * kinds are formatted by DseConstants.formatValue.
     */
    public static String formatSignal(DseConstants.ScoreKind mode, double value) {
        String result;
        switch (mode) {
            case ENGINE_TOTAL_HOURS_OPERATION:
                if (DseConstants.isInvalid(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION, value)) {
                    result = "---";
                } else {
                    value = Math.floor(value);
                    result = String.format(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION.formatPattern, value);
                }
                break;
            default:
                result = DseConstants.formatValue(mode, value);
                break;
        }
        return result;
    }


    /**
     * Runs on the reader thread; the ID is stored before the listeners are subscribed and before
     * ON_NEW_VIN_READ is sent with no extras.
     */
    private static void onRadioIdRead(String vin) {
        System.currentTimeMillis();
        PropertyRegistry.storeValue("radioID", vin);

        registerRadioListeners();

        BroadcastSender.send(DailyApplication.getInstance(), "eu.jalvirix.dailycompanion.ON_NEW_VIN_READ", (Bundle) null);
        checkDailyRadioRecord();
    }



    /**
     * Every broadcast also rewrites the last update date, and the intent is sent through
     * LocalBroadcastManager, so only receivers inside this process get it.
     */
    private static void broadcastProperty(String broadcastName, String propertyName, String propertyValue) {
        recordLastUpdateDate();

        Intent intent = new Intent();
        intent.setAction(broadcastName);
        intent.putExtra("NAME", propertyName);
        intent.putExtra("VALUE", propertyValue);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * The handler is made on first use. Any read already posted is removed, so only the newest one
     * runs, even when a retry calls this from the reader thread.
     */
    private static void scheduleVinRead(int time) {
        Logger.logSilent("VIN", "starting 'read vin' runnable in: " + time);
        if (vinHandler == null) {
            vinHandler = new Handler(Looper.getMainLooper());
        }
        if (vinReaderTask != null) {
            vinHandler.removeCallbacks(vinReaderTask);
        }
        vinReaderTask = new VinReaderTask();
        vinHandler.postDelayed(vinReaderTask, time);
    }

    /**
     * The result code of adding the listener is not checked.
     */
    private static void registerPcmVersionListener(RadioManager radioManager) {
        radioManager.addPropertyListener(new PcmVersionListener(radioManager));
    }

    /**
     * Collects the four version parts; each starts at -1, so pcmVersion stays empty until all four
     * have arrived with values from 0 to 254.
     */
    private static class PcmVersionListener implements PropertySubscriber {

        int major = -1, minor = -1, patch = -1, build = -1;
        HashSet<String> propertyNames;
        // One worker for every listener: a listener is added per PCM-present connection, and
        // pcmVersion is shared by all of them.
        private static final ExecutorService versionExecutor = Executors.newSingleThreadExecutor();

        public PcmVersionListener(RadioManager mgr) {
        }

        @Override
        public ReadType getReadType() {
            return ReadType.onChange;
        }

        @Override
        public HashSet<String> getRequestedPropertiesName() {
            if (propertyNames == null) {
                // Insertion order keeps the requested names in major, minor, patch, build order.
                propertyNames = new LinkedHashSet<>(4);
                propertyNames.add(PB_ECU_SW_SET_MAJOR_REV);
                propertyNames.add(PB_ECU_SW_SET_MINOR_REV);
                propertyNames.add(PB_ECU_SW_SET_PATCH_REV);
                propertyNames.add(PB_ECU_SW_SET_BUILD_REV);
            }
            return propertyNames;
        }

        @Override
        public void onPropertyUpdate(final List<TimedValue> properties) {
            // Batches are processed in arrival order on one worker thread, away from the callback thread.
            versionExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (TimedValue value : properties) {
                        String propertyName = value.getProperty().getName();
                        applyVersionPart(propertyName, value);
                        Logger.logSilent(this, "received update for property: " + propertyName);
                    }
                }
            });
        }

        private void applyVersionPart(String propertyName, TimedValue value) {
            int partNumber = -1;
            switch (propertyName) {
                case PB_ECU_SW_SET_MAJOR_REV:
                    partNumber = 0;
                    break;
                case PB_ECU_SW_SET_MINOR_REV:
                    partNumber = 1;
                    break;
                case PB_ECU_SW_SET_PATCH_REV:
                    partNumber = 2;
                    break;
                case PB_ECU_SW_SET_BUILD_REV:
                    partNumber = 3;
                    break;
            }
            switch (partNumber) {

                case 0:
                    major = (int) value.getNumber();
                    break;
                case 1:
                    minor = (int) value.getNumber();
                    break;
                case 2:
                    patch = (int) value.getNumber();
                    break;
                case 3:
                    build = (int) value.getNumber();
                    break;
            }

            if (major < 0 || minor < 0 || patch < 0 || build < 0 ||
                    major >= 255 || minor >= 255 || patch >= 255 || build >= 255) {
                pcmVersion = "";
            } else {
                pcmVersion = String.format("%s.%s.%s.%s", major, minor, patch, build);
            }

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(BROADCAST_PCM_UPDATE));
        }

        @Override
        public long getBufferSize() {
            return 0;
        }


        @Override
        public long getCurrentTimer() {
            return 1000;
        }


        @Override
        public void onError(DQError error) {
        }


        @Override
        public void onBufferedPropertyUpdate(List<TimedValue> list) {
        }
    }

    /**
     * The posted task does not read on the main looper; each run starts a new thread that calls
     * getDeviceInfo.
     */
    private static class VinReaderTask implements Runnable {

        /**
         * Static, so it counts consecutive empty reads across all tasks; it returns to zero on
         * success or when retrying stops.
         */
        private static int emptyReadCount;

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.logSilent("VIN", "trying to read.....");
                    String radioId = RadioConnectionManager.getInstance().getDeviceInfo();
                    Logger.logSilent("VIN", "vin returned: " + radioId);

                    // A null ID or one that is only whitespace counts as an empty read.
                    String trimmedRadioId = radioId == null ? null : radioId.trim();

                    if (TextUtils.isEmpty(trimmedRadioId)) {
                        emptyReadCount += 1;
                        // retry while connected, at most 20 times
                        if (emptyReadCount < 20 && RadioConnectionManager.isConnected()) {
                            // Example: with the radio connected, nineteen empty reads in a row
                            // give nineteen retries 1200 ms apart, and the twentieth resets the
                            // count and stops.
                            scheduleVinRead(1200);
                        } else {
                            emptyReadCount = 0;
                        }
                    } else {
                        Logger.logSilent("VIN", "VIN!! found");
                        emptyReadCount = 0;
                        onRadioIdRead(trimmedRadioId.trim());
                        // Cleared after a success, so the next scheduleVinRead has no earlier read
                        // to remove.
                        vinReaderTask = null;
                    }
                }
            }).start();
        }
    }
}
