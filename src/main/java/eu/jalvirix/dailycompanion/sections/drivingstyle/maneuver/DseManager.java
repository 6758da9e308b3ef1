/*
 * Connects a driving-style evaluation engine and vehicle CAN signals to the rest of the app, and
 * reports its results as broadcasts. The engine is DseServer, with its real-time and trip-archive
 * servers, and the CAN signals arrive through RadioManager. A single lazily created instance holds
 * the per-score state, the last popup message and localized texts for each notification id.
 * connect must succeed before the real-time and trip-archive servers exist, so
 * registerConnectionListener, thresholds and archive queries depend on it. Engine callbacks and
 * CAN updates both feed the same three listener objects. PCM presence broadcasts switch the
 * source: while the PCM is present, engine calculation is turned off and CAN signals are
 * subscribed; otherwise that subscription is removed.
 */
package eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.log.AppPreferences;
import app.log.Logger;
import app.drive.data.TripStatisticsSummary;
import app.drive.data.DseConstants;
import app.drive.data.DseScore;
import app.drive.data.ReportInfo;
import app.drive.data.TripSummary;
import app.model.AccountSession;
import app.model.UserProfile;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import app.storage.ObservableBus;

import bosch.dse.DseServer;
import bosch.dse.realtime.NotificationIconId;
import bosch.dse.realtime.NotificationSoundId;
import bosch.dse.realtime.NotificationTextId;
import bosch.dse.realtime.OnConditionsChangedListener;
import bosch.dse.realtime.OnNotificationChangedListener;
import bosch.dse.realtime.OnScoreChangedListener;
import bosch.dse.realtime.RealTimeServer;
import bosch.dse.realtime.ScoreTrend;
import bosch.dse.realtime.ScoreType;
import bosch.dse.triparchive.ExportStringId;
import bosch.dse.triparchive.TripArchiveServer;
import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripStatistics;

import com.dralelix.sdk.core.ApplicationContextException;
import com.dralelix.sdk.core.DQError;
import com.dorvera.businessup.R;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ReadType;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton reached through getInstance. Its callbacks can run on the engine's threads or on the
 * background threads started by CanSignalListener.
 */
public class DseManager {

    public static final String LOG_TAG = "b";
    /**
     * Log tag for lines about registering and unregistering the PCM presence receiver and the PCM
     * signal subscription.
     */
    private static final String LOG_PREFS_PCM_PRESENCE = "PCM_presence";

    /**
     * Created on the first getInstance call and then reused, so the context passed on later calls
     * is ignored.
     */
    private static DseManager instance;

    /**
     * Keeps the three listeners from being added to realTimeServer twice.
     * registerConnectionListener sets it and unregisterListeners clears it.
     */
    private boolean listenersRegistered;
    /**
     * True while CAN signals are the active source. notifyTripStart reads it during logout to
     * choose between postLastSendAll and postTripEnd.
     */
    private boolean dseActive;
    /**
     * Last busy state received from a CAN DseSts signal or an engine callback. isBusy overwrites
     * it from realTimeServer whenever a server is connected.
     */
    private boolean busy;
    /**
     * Last vehicle-supported state, kept and refreshed the same way as busy.
     */
    private boolean vehicleSupported;

    /**
     * Holds the application context, taken in the constructor, so the long-lived singleton does
     * not keep the caller's context.
     */
    private Context context;
    private AppPreferences prefs;
    /**
     * Set by INFO_TRIP_START and cleared by INFO_TRIP_END, disconnect and
     * setCalculationEnabled(false). notifyScoreChanged uses it to decide which score updates to
     * accept.
     */
    private boolean tripStarted;

    /**
     * Obtained at field initialization. realTimeServer and tripArchiveServer stay null until
     * connect succeeds, and disconnect sets them back to null.
     */
    private DseServer dseServer = DseServer.getInstance();
    private RealTimeServer realTimeServer;
    private TripArchiveServer tripArchiveServer;

    /**
     * Most recent trip start or end text from onNotificationChanged. It starts as NO_TEXT.
     */
    private NotificationTextId lastNotificationText = NotificationTextId.NO_TEXT;

    /**
     * Keyed by ScoreType. The constructor creates entries for ACCELERATION, DECELERATION and
     * ENGINEUSE, and notifyScoreChanged adds GLOBALECO the first time a global score arrives.
     */
    private HashMap<ScoreType, DseScore> scores;
    /**
     * Both maps are filled by buildNotificationTexts. Long texts hold maneuver titles or info
     * strings, and short texts hold maneuver descriptions.
     */
    private HashMap<NotificationTextId, String> longTexts;
    private HashMap<NotificationTextId, String> shortTexts;
    /**
     * Links each maneuver notification id to its DrivingManeuver. It is filled in the constructor,
     * and info ids have no entry.
     */
    private HashMap<NotificationTextId, DrivingManeuver> scoreAdvices;

    /**
     * Created on the first registerSignalListener call and reused afterwards.
     * unregisterSignalListener resets its state so that a later subscription starts clean.
     */
    private CanSignalListener canListener;

    /**
     * Popup payload sent with every notification broadcast. Once it exists it is updated in place;
     * resetTrip and clearCurrentMessage set it to null so the next popup builds a new one.
     */
    private ReportInfo currentMessage;

    /**
     * Registered by connect and unregistered by unregisterListeners. A PCM presence broadcast
     * re-reads GlobalProperties.isPcmPresent and switches the signal source to match.
     */
    private BroadcastReceiver pcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "BC_PCM_PRESENT_NOTIFICATION":
                            setDseActive(GlobalProperties.isPcmPresent());
                            break;
                        case "BC_ON_BTR_CONNECTION_STATUS_CHANGE":
                            // A missing extra defaults to false, so it is handled the same as a
                            // lost connection and turns CAN signals off.
                            if (!intent.getBooleanExtra("BC_ON_BTR_CONNECTION_STATUS_VALUE", false)) {
                                //Connection has been lost
                                deactivateDse();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Set by registerSignalListener. unregisterSignalListener checks it for null, so unregistering
     * before any registration does nothing.
     */
    private RadioManager radioSdk;

    /**
     * Each callback stores the new state in its field before broadcasting it. The isBusy and
     * isVehicleSupported getters fall back to these fields when no server is connected.
     */
    private OnConditionsChangedListener conditionsListener = new OnConditionsChangedListener() {
        @Override
        public void onBusy(boolean busyStatus) {
            busy = busyStatus;
            Bundle b = new Bundle();
            b.putBoolean("dse_busy", busy);
            BroadcastSender.send(context, "eu.jalvirix.dailycompanion.corelogic.dse.IS_BUSY", b);
        }

        @Override
        public void onVehicleSupported(boolean vehicleSupportedStatus) {
            vehicleSupported = vehicleSupportedStatus;
            Bundle b = new Bundle();
            b.putBoolean("dse_vehicle_support", vehicleSupported);
            BroadcastSender.send(context, "eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED", b);
        }
    };

    /**
     * Turns a notification id, icon and sound into a ReportInfo popup broadcast. Trip start and
     * end ids also update tripStarted and drive the logout sequence.
     */
    private OnNotificationChangedListener notificationListener = new OnNotificationChangedListener() {

        @Override
        public void onNotificationChanged(NotificationTextId text, NotificationIconId icon, NotificationSoundId sound) {

            // Null for ids that have no long text, such as NO_TEXT. That null is then passed into
            // the ReportInfo.
            String message = longTexts.get(text);

            AccountSession.getCurrentVinKey();

            // Trip start and end are broadcast on their own action before the popup itself is
            // sent, so receivers see the trip state change first.
            switch (text) {
                case INFO_TRIP_START:
                    Logger.logSilent("test_dse", "INFO_TRIP_START");
                    tripStarted = true;
                    // After either branch, lastNotificationText holds INFO_TRIP_START.
                    if (!lastNotificationText.equals(NotificationTextId.NO_TEXT)) {
                        if (!lastNotificationText.equals(NotificationTextId.INFO_TRIP_START)) {
                            lastNotificationText = text;
                        }
                    } else {
                        lastNotificationText = text;
                    }
                    notifyTripStart(true);
                    break;
                case INFO_TRIP_END:
                    Logger.logSilent("test_dse", "INFO_TRIP_END");
                    tripStarted = false;
                    // After either branch, lastNotificationText holds INFO_TRIP_END.
                    if (!lastNotificationText.equals(NotificationTextId.NO_TEXT)) {
                        if (!lastNotificationText.equals(NotificationTextId.INFO_TRIP_END)) {
                            lastNotificationText = text;
                        }
                    } else {
                        lastNotificationText = text;
                    }
                    notifyTripStart(false);
                    break;
                default:
                    break;
            }

            // Maps the icon id to a drawable resource. Any other icon id gives 0, meaning no icon.
            int mIcon = 0;
            switch (icon) {
                case ICON_BAD:
                    mIcon = R.drawable.dse_bad_maneuver;
                    break;
                case ICON_GOOD:
                    mIcon = R.drawable.dse_good_maneuver;
                    break;
                case ICON_BONUS:
                    mIcon = R.drawable.ic_dse_bonus;
                    break;
                default:
                    mIcon = 0;
                    break;
            }

            // Maps the sound id to an integer code: bad 1, good 2, bonus 3, info 4, and 0 for none
            // or any other id.
            int mSound = 0;
            switch (sound) {
                case SOUND_BAD:
                    mSound = 1;
                    break;
                case SOUND_GOOD:
                    mSound = 2;
                    break;
                case SOUND_BONUS:
                    mSound = 3;
                    break;
                case SOUND_INFO:
                    mSound = 4;
                    break;
                case NO_SOUND:
                    mSound = 0;
                    break;
                default:
                    mSound = 0;
                    break;
            }

            // The same ReportInfo object is reused so that receivers holding it see the latest
            // text, icon and sound.
            if (currentMessage == null)
                currentMessage = new ReportInfo(message, mIcon, mSound, false);
            else
                currentMessage.update(message, mIcon, mSound, false);

            Bundle b = new Bundle();
            b.putParcelable("dse_message", currentMessage);
            sendNotification(b);

            Logger.logSilent("test_dse", "onNotificationChanged: stop!!!!!!!");
        }

        // Single broadcast action shared by normal popups and idle popups.
        private void sendNotification(Bundle b) {
            BroadcastSender.send(context, "eu.jalvirix.dailycompanion.corelogic.dse.ON_NOTIFICATION_CHANGE", b);
        }

        // Broadcasts the trip state, then advances a logout in progress. If logout has started but
        // is not complete, it posts postLastSendAll while CAN signals are active; otherwise it
        // posts postTripEnd and clears logoutStarting. If logout is already complete, it posts
        // postLogout.
        private void notifyTripStart(boolean isTrip) {
            Logger.logSilent("test_dse", "notifyTripStart: " + isTrip);
            Bundle b = new Bundle();
            b.putBoolean("dse_message", isTrip);
            BroadcastSender.send(context, "eu.jalvirix.dailycompanion.corelogic.dse.DSE_CL_ON_TRIP_START_END", b);

            Logger.logSilent(LOG_TAG, "isLogoutStarting" + BroadcastSender.logoutStarting);

            if (BroadcastSender.logoutStarting) {
                if (!BroadcastSender.logoutComplete) {
                    if (dseActive) {
                        ObservableBus.INSTANCE.postLastSendAll();
                    } else {
                        ObservableBus.INSTANCE.postTripEnd();
                        BroadcastSender.logoutStarting = false;
                    }
                } else {
                    ObservableBus.INSTANCE.postLogout();
                }
            }

        }

        // sec and meters are the evaluated time and distance from CAN. For example, sec 3725 gives
        // idleTime 62, which is at least 60, so the text is "01:02:05"; sec 125 gives idleTime 2,
        // so the text is "02:05".
        @Override
        public void onIdleNotification(int sec, int meters) {
            String idleTimeMessage;
            int idleTime = sec / 60;
            if (idleTime >= 60)
                idleTimeMessage = String.format(Locale.US, "%02d:%02d:%02d", (idleTime / 60), (idleTime % 60), (sec % 60));
            else
                idleTimeMessage = String.format(Locale.US, "%02d:%02d", idleTime, (sec % 60));

            // One decimal in the US locale followed by the distance unit string. For example, 1500
            // meters gives "1.5" plus the unit.
            String idleDist = String.format(Locale.US, "%.1f%s", metersToKm(meters), context.getString(R.string.ext_dash_unit_distance));

            // Landscape layouts join the time and distance parts on one line with a dash; other
            // layouts put them on two lines.
            boolean isLandscape = context.getResources().getBoolean(R.bool.landscape);
            String format = isLandscape ? "%s: %s - %s: %s" : "%s: %s\n%s: %s";
            String message = String.format(format, context.getString(R.string.dse_idle_notification_time_text), idleTimeMessage, context.getString(R.string.dse_idle_notification_distance_text), idleDist);

            // Idle popups carry no icon or sound, and pass true for the last ReportInfo flag where
            // maneuver popups pass false.
            if (currentMessage == null)
                currentMessage = new ReportInfo(message, 0, 0, true);
            else
                currentMessage.update(message, 0, 0, true);

            Bundle b = new Bundle();
            b.putParcelable("dse_message", currentMessage);
            sendNotification(b);
        }

        // Divides by 1000, so 2500 meters gives 2.5.
        private double metersToKm(int meters) {

            String currentCountry = Locale.getDefault().getISO3Country();

            // both branches convert to kilometers
            return currentCountry.equalsIgnoreCase(Locale.FRANCE.getISO3Country()) || currentCountry.equalsIgnoreCase(Locale.GERMANY.getISO3Country())
                    || currentCountry.equalsIgnoreCase(Locale.ITALY.getISO3Country()) ?
                    meters / 1000d : meters / 1000d;
        }
    };

    /**
     * toScoreKind maps every type other than ACCELERATION and DECELERATION to DSE_ENGINE_USE,
     * GLOBALECO included. notifyScoreChanged tells a global score apart by its broadcast action
     * instead.
     */
    private OnScoreChangedListener scoreListener = (type, value, trend, valid) -> {
        DseConstants.ScoreKind mType = toScoreKind(type);
        notifyScoreChanged(type, mType, value, trend, valid);
    };

    /**
     * Reads scoreAdvices.size() for capacity, so scoreAdvices must already be filled. Strings are
     * resolved from the context on each call, which lets refreshTexts pick up a new
     * language. The maps are cleared and refilled in place.
     */
    private void buildNotificationTexts(){
        if(longTexts == null)
            longTexts = new HashMap<>(scoreAdvices.size());
        else
            longTexts.clear();

        if(shortTexts == null)
            shortTexts = new HashMap<>(scoreAdvices.size());
        else
            shortTexts.clear();

        longTexts.put(NotificationTextId.GOOD_ACCELERATION, context.getString(DrivingManeuver.GRADUAL_ACCELERATION.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_ACCELERATION, context.getString(DrivingManeuver.GRADUAL_ACCELERATION.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_SHIFT, context.getString(DrivingManeuver.APPROPRIATE_GEARSHIFT.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_SHIFT, context.getString(DrivingManeuver.APPROPRIATE_GEARSHIFT.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_STOP, context.getString(DrivingManeuver.GOOD_STOP_APPROACH.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_STOP, context.getString(DrivingManeuver.GOOD_STOP_APPROACH.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_CRUISE, context.getString(DrivingManeuver.GOOD_CRUISE.getTitleResId()));
        // GOOD_CRUISE, BAD_ACCELERATION and BAD_CRUISE get an empty short text rather than no
        // entry, so getShortText returns an empty string for them.
        shortTexts.put(NotificationTextId.GOOD_CRUISE, "");

        longTexts.put(NotificationTextId.GOOD_GASBRAKE, context.getString(DrivingManeuver.GOOD_GAS_BRAKE.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_GASBRAKE, context.getString(DrivingManeuver.GOOD_GAS_BRAKE.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_ECOSWITCH, context.getString(DrivingManeuver.GOOD_ECOSWITCH.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_ECOSWITCH, context.getString(DrivingManeuver.GOOD_ECOSWITCH.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_RPM, context.getString(DrivingManeuver.GOOD_RPM.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_RPM, context.getString(DrivingManeuver.GOOD_RPM.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_STARTSTOP, context.getString(DrivingManeuver.GOOD_STARTSTOP.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_STARTSTOP, context.getString(DrivingManeuver.GOOD_STARTSTOP.getDescriptionResId()));

        longTexts.put(NotificationTextId.GOOD_GASGAS, context.getString(DrivingManeuver.GOOD_GASGAS.getTitleResId()));
        shortTexts.put(NotificationTextId.GOOD_GASGAS, context.getString(DrivingManeuver.GOOD_GASGAS.getDescriptionResId()));

        //BAD
        longTexts.put(NotificationTextId.BAD_ACCELERATION, context.getString(DrivingManeuver.STEEP_ACCELERATION.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_ACCELERATION, "");

        longTexts.put(NotificationTextId.BAD_SHIFT, context.getString(DrivingManeuver.INADEQUATE_GEARSHIFT.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_SHIFT, context.getString(DrivingManeuver.INADEQUATE_GEARSHIFT.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_STOP, context.getString(DrivingManeuver.BAD_STOP_APPROACH.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_STOP, context.getString(DrivingManeuver.BAD_STOP_APPROACH.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_CRUISE, context.getString(DrivingManeuver.BAD_CRUISE.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_CRUISE, "");

        longTexts.put(NotificationTextId.BAD_GASBRAKE, context.getString(DrivingManeuver.BAD_GASBRAKE.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_GASBRAKE, context.getString(DrivingManeuver.BAD_GASBRAKE.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_ECOSWITCH, context.getString(DrivingManeuver.BAD_ECOSWITCH.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_ECOSWITCH, context.getString(DrivingManeuver.BAD_ECOSWITCH.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_RPM_HIGH, context.getString(DrivingManeuver.BAD_RPM_HIGH.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_RPM_HIGH, context.getString(DrivingManeuver.BAD_RPM_HIGH.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_RPM_LOW, context.getString(DrivingManeuver.BAD_RPM_LOW.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_RPM_LOW, context.getString(DrivingManeuver.BAD_RPM_LOW.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_STARTSTOP, context.getString(DrivingManeuver.BAD_STARTSTOP.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_STARTSTOP, context.getString(DrivingManeuver.BAD_STARTSTOP.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_OVERREVVING, context.getString(DrivingManeuver.BAD_OVERREVVING.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_OVERREVVING, context.getString(DrivingManeuver.BAD_OVERREVVING.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_SPEED, context.getString(DrivingManeuver.BAD_SPEED.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_SPEED, context.getString(DrivingManeuver.BAD_SPEED.getDescriptionResId()));

        longTexts.put(NotificationTextId.BAD_STARTSTOP_DISABLED, context.getString(DrivingManeuver.BAD_STARTSTOP_DIS.getTitleResId()));
        shortTexts.put(NotificationTextId.BAD_STARTSTOP_DISABLED, context.getString(DrivingManeuver.BAD_STARTSTOP_DIS.getDescriptionResId()));

        longTexts.put(NotificationTextId.PANIC_STOP, context.getString(DrivingManeuver.PANIC_STOP.getTitleResId()));
        shortTexts.put(NotificationTextId.PANIC_STOP, context.getString(DrivingManeuver.PANIC_STOP.getDescriptionResId()));

        // Info ids get only a long text, so getShortText returns null for them.
        longTexts.put(NotificationTextId.INFO_COMPUTING, context.getString(R.string.dse_notification_info_comp));
        longTexts.put(NotificationTextId.INFO_NOCONNECTION, context.getString(R.string.dse_notification_info_no_conn));
        longTexts.put(NotificationTextId.INFO_TRIP_END, context.getString(R.string.dse_notification_info_trip_end));
        longTexts.put(NotificationTextId.INFO_TRIP_START, context.getString(R.string.dse_notification_info_trip_start));
    }

    /**
     * Receives CAN property updates from RadioManager and forwards them through the same three
     * listeners the engine uses. It remembers the latest popup icon and text, idle time and
     * distance, and the trend and validity of each score. A score's trend and validity are
     * attached only when its value signal arrives, so they must come before the value to apply to
     * it.
     */
    private static class CanSignalListener implements PropertySubscriber {
        OnConditionsChangedListener conditionsListener;
        OnNotificationChangedListener notificationListener;
        OnScoreChangedListener scoreListener;

        String tag = CanSignalListener.class.getSimpleName() + "_DseCAN";

        /**
         * Last received popup icon and text. A new value for either one sends a notification that
         * carries both current values.
         */
        NotificationIconId icon;
        NotificationTextId text;
        long startTime;
        /**
         * Distance in meters and time in seconds from the last non-default evaluation signals.
         * Both are passed to onIdleNotification.
         */
        int distance;
        int time;

        /**
         * Per-score trend and validity from the trend and frozen-status signals. Each pair stays
         * set until resetState runs or a newer signal arrives.
         */
        ScoreTrend globalTrend;
        ScoreTrend accelTrend;
        ScoreTrend decelTrend;
        ScoreTrend engineTrend;
        boolean globalValid;
        boolean accelValid;
        boolean decelValid;
        boolean engineValid;

        /**
         * No CAN signal sets this and resetState leaves it alone, so popups from CAN carry
         * NO_SOUND.
         */
        NotificationSoundId sound = NotificationSoundId.NO_SOUND;

        /**
         * Enum value arrays cached once. The raw signal value is used as an ordinal index into
         * them.
         */
        NotificationTextId[] textValues = NotificationTextId.values();
        ScoreTrend[] trendValues = ScoreTrend.values();
        NotificationIconId[] iconValues = NotificationIconId.values();

        private CanSignalListener(OnConditionsChangedListener conditionsListener,
                                  OnNotificationChangedListener notificationListener,
                                  OnScoreChangedListener scoreListener) {
            this.conditionsListener = conditionsListener;
            this.notificationListener = notificationListener;
            this.scoreListener = scoreListener;
            //initialize variables
            resetState();
        }

        /**
         * Built on the first getRequestedPropertiesName call and returned unchanged after that.
         */
        private HashSet<String> requestedNames;

        /**
         * Runs in the constructor and in unregisterSignalListener. A new subscription therefore
         * does not reuse a popup, idle values or score trends from the previous one.
         */
        private void resetState() {
            icon = NotificationIconId.NO_ICON;
            text = NotificationTextId.NO_TEXT;
            distance = 0;
            time = 0;
            startTime = 0;

            globalTrend = ScoreTrend.NO_TREND;
            accelTrend = ScoreTrend.NO_TREND;
            decelTrend = ScoreTrend.NO_TREND;
            engineTrend = ScoreTrend.NO_TREND;

            globalValid = false;
            accelValid = false;
            decelValid = false;
            engineValid = false;
        }

        /**
         * Updates the cached state for one signal, reports status and score values straight away,
         * and sends a popup only for icon and text signals. Signal names it does not recognise
         * leave notify false and do nothing.
         */
        private void dispatchSignal(String signal, TimedValue tv) {

            boolean notify = false;

            switch (signal) {
                case "PB_Dse_4A.DseSts":
                    // The status value is truncated to an int: 3 reports busy, 1 reports the
                    // vehicle as not supported, 2 reports it as supported, and any other value is
                    // only logged.
                    double value = tv.getValue();
                    int val = (int) value;
                    if (val == 3) {
                        conditionsListener.onBusy(true);
                        Logger.logSilent(tag, "Received signal DseSts :Status signal = " + value + " - notifying BUSY = true");
                    } else if (val == 1) {
                        conditionsListener.onVehicleSupported(false);
                        Logger.logSilent(tag, "Received signal DseSts :Status signal = " + value + " - notifying Vehicle Supported = false");
                    } else if (val == 2) {
                        conditionsListener.onVehicleSupported(true);
                        Logger.logSilent(tag, "Received signal DseSts :Status signal = " + value + " - notifying Vehicle Supported = true");
                    } else {
                        Logger.logSilent(tag, "Received signal DseSts :Status signal = " + value + " - DO NOTHING -");
                    }
                    break;
                case "PB_Dse_4A.DsePopupIcon":
                    icon = toIcon(tv);
                    notify = true;
                    break;
                case "PB_Dse_4A.DsePopupIx":
                    text = toText(tv);
                    notify = true;
                    break;
                case "PB_Dse_4A.DseStartMissTs":
                    // Truncated to a long. It is kept in startTime and logged.
                    startTime = Double.valueOf(tv.getValue()).longValue();
                    Logger.logSilent(tag, "Received signal DseStartMissTs : start time from PCM: " + startTime);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseEvalDist":
                    double val_km = tv.getValue();
                    // The code treats this value as a default and returns without changing
                    // distance. Otherwise the kilometers are stored as whole meters, so 1.25
                    // becomes 1250.
                    if (val_km == 6553.5) {
                        Logger.logSilent(tag, "Received signal DseEvalDist : default value (" + val_km + ")");
                        return;
                    }

                    distance = (int) (val_km * 1000);
                    Logger.logSilent(tag, "Received signal DseEvalDist : evaluated distance from PCM: " + distance);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseEvalTime":
                    double val_sec = tv.getValue();
                    // Treated as a default value the same way, so time keeps its previous value.
                    if (val_sec == 65535) {
                        Logger.logSilent(tag, "Received signal DseEvalTime : default value (" + val_sec + ")");
                        return;
                    }

                    time = (int) val_sec;
                    Logger.logSilent(tag, "Received signal DseEvalTime : evaluated time from PCM: " + time);
                    notify = false;
                    break;

                //GLOBAL SCORE
                case "PB_Dse_4A.DseIxTrend_4":
                    globalTrend = toTrend(tv);
                    Logger.logSilent(tag, "Received signal DseIxTrend_4 : Global score trend  --> Not used! Signal registration will be removed: trend" + globalTrend);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxFrzSts_4":
                    int globalValue = (int) tv.getValue();
                    // A frozen status of 0 marks the score valid; any other value marks it
                    // invalid.
                    globalValid = globalValue == 0;
                    Logger.logSilent(tag, "Received signal DseIxFrzSts_4 : Global score valid = " + globalValid + " - value: " + globalValue + " - Not used. Signal registration willl be removed");
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxVal_4":
                    double globalScore = tv.getValue();
                    Logger.logSilent(tag, "Received signal DseIxVal_4 : Global score = " + Double.toString(globalScore));
                    // The score is truncated to an int, so 87.9 is reported as 87, together with
                    // the trend and validity last received.
                    scoreListener.onScoreChanged(ScoreType.GLOBALECO, (int) globalScore, globalTrend, globalValid);
                    notify = false;
                    break;

                //ACCEL SCORE
                case "PB_Dse_4A.DseIxTrend_1_Accel":
                    accelTrend = toTrend(tv);
                    Logger.logSilent(tag, "Received signal DseIxTrend_1_Accel : Acceleration score trend: " + accelTrend + " - value: " + tv.getValue());
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxFrzSts_1_Accel":
                    int accelValue = (int) tv.getValue();
                    accelValid = accelValue == 0;
                    Logger.logSilent(tag, "Received signal DseIxFrzSts_1_Accel : Acceleration score valid = " + accelValid + " - value: " + accelValue);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxVal_1_Accel":
                    double accelScore = tv.getValue();
                    Logger.logSilent(tag, "Received signal DseIxVal_1_Accel : Acceleration score = " + Double.toString(accelScore));
                    scoreListener.onScoreChanged(ScoreType.ACCELERATION, (int) accelScore, accelTrend, accelValid);
                    notify = false;
                    break;

                //DECEL SCORE
                case "PB_Dse_4A.DseIxTrend_2_Decel":
                    decelTrend = toTrend(tv);
                    Logger.logSilent(tag, "Received signal DseIxTrend_2_Decel : Deceleration score trend: " + decelTrend + " - value: " + tv.getValue());
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxFrzSts_2_Decel":
                    int decelValue = (int) tv.getValue();
                    decelValid = decelValue == 0;
                    Logger.logSilent(tag, "Received signal DseIxFrzSts_2_Decel : Deceleration score valid = " + decelValid + " - value: " + decelValue);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxVal_2_Decel":
                    double decelScore = tv.getValue();
                    Logger.logSilent(tag, "Received signal DseIxVal_2_Decel : Deceleration score = " + Double.toString(decelScore));
                    scoreListener.onScoreChanged(ScoreType.DECELERATION, (int) decelScore, decelTrend, decelValid);
                    notify = false;
                    break;

                //ENGINE SCORE
                case "PB_Dse_4A.DseIxTrend_3_EngUse":
                    engineTrend = toTrend(tv);
                    Logger.logSilent(tag, "Received signal DseIxTrend_3_EngUse : Engine use score trend: " + engineTrend + " - value: " + tv.getValue());
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxFrzSts_3_EngUse":
                    int engineValue = (int) tv.getValue();
                    engineValid = engineValue == 0;
                    Logger.logSilent(tag, "Received signal DseIxFrzSts_3_EngUse : Engine use score valid = " + engineValid + " - value: " + engineValue);
                    notify = false;
                    break;
                case "PB_Dse_4A.DseIxVal_3_EngUse":
                    double engineUseScore = tv.getValue();
                    Logger.logSilent(tag, "Received signal DseIxVal_3_EngUse : Deceleration score = " + Double.toString(engineUseScore));
                    scoreListener.onScoreChanged(ScoreType.ENGINEUSE, (int) engineUseScore, engineTrend, engineValid);
                    notify = false;
                    break;
            }

            // An INFO_IDLE text is routed to the idle popup with the cached time and distance.
            // Every other text goes out with the cached icon and sound.
            if (notify) {
                if (text == NotificationTextId.INFO_IDLE)
                    notificationListener.onIdleNotification(time, distance);
                else
                    notificationListener.onNotificationChanged(text, icon, sound);
            }
        }

        /**
         * Uses the raw value as an ordinal. For example, 2 gives iconValues[2]; a negative value
         * or one past the last ordinal falls back to NO_ICON instead of throwing.
         */
        private NotificationIconId toIcon(TimedValue tv) {

            int val = (int) tv.getValue();

            NotificationIconId icon = NotificationIconId.NO_ICON;

            if (val >= 0 && val <= iconValues.length - 1) {
                icon = iconValues[val];
                Logger.logSilent(tag, "Mapping NotificationIconId: " + icon);
            } else
                Logger.logSilent(tag, "Mapping default NotificationIconId: NO_ICON ! - NotificationIconId value = " + val);

            return icon;

        }

        /**
         * Same ordinal mapping as toIcon, with NO_TREND used for out-of-range values.
         */
        private ScoreTrend toTrend(TimedValue tv) {

            int val = (int) tv.getValue();

            ScoreTrend trend = ScoreTrend.NO_TREND;

            if (val >= 0 && val <= trendValues.length - 1) {
                trend = trendValues[val];
                Logger.logSilent(tag, "Mapping trend: " + trend);
            } else
                Logger.logSilent(tag, "Mapping default trend: NO_TREND ! - trend value = " + val);

            return trend;
        }

        /**
         * Same ordinal mapping as toIcon, with NO_TEXT used for out-of-range values. A NO_TEXT
         * popup has no long text, so its message is null.
         */
        private NotificationTextId toText(TimedValue tv) {

            int val = (int) tv.getValue();

            NotificationTextId text = NotificationTextId.NO_TEXT;

            if (val >= 0 && val <= textValues.length - 1) {
                text = textValues[val];
                Logger.logSilent(tag, "Mapping NotificationTextId: " + text);
            } else
                Logger.logSilent(tag, "Mapping default NotificationTextId: NO_TEXT ! - NotificationTextId value = " + val);

            return text;
        }

        @Override
        public ReadType getReadType() {
            // Asks to be called only when a property value changes.
            return ReadType.onChange;
        }

        /**
         * Lists the 18 signals that dispatchSignal handles. LinkedHashSet keeps them in the order
         * they were added.
         */
        @Override
        public HashSet<String> getRequestedPropertiesName() {
            if (requestedNames == null) {
                requestedNames = new LinkedHashSet<>(18);

                requestedNames.add("PB_Dse_4A.DseSts");
                requestedNames.add("PB_Dse_4A.DsePopupIcon");
                requestedNames.add("PB_Dse_4A.DsePopupIx");
                requestedNames.add("PB_Dse_4A.DseStartMissTs");
                requestedNames.add("PB_Dse_4A.DseEvalDist");
                requestedNames.add("PB_Dse_4A.DseEvalTime");
                //Acceleration
                requestedNames.add("PB_Dse_4A.DseIxTrend_1_Accel");
                requestedNames.add("PB_Dse_4A.DseIxFrzSts_1_Accel");
                requestedNames.add("PB_Dse_4A.DseIxVal_1_Accel");
                //Deceleration
                requestedNames.add("PB_Dse_4A.DseIxTrend_2_Decel");
                requestedNames.add("PB_Dse_4A.DseIxFrzSts_2_Decel");
                requestedNames.add("PB_Dse_4A.DseIxVal_2_Decel");
                //Engine use
                requestedNames.add("PB_Dse_4A.DseIxTrend_3_EngUse");
                requestedNames.add("PB_Dse_4A.DseIxFrzSts_3_EngUse");
                requestedNames.add("PB_Dse_4A.DseIxVal_3_EngUse");
                //Global
                requestedNames.add("PB_Dse_4A.DseIxTrend_4");
                requestedNames.add("PB_Dse_4A.DseIxFrzSts_4");
                requestedNames.add("PB_Dse_4A.DseIxVal_4");
            }
            return requestedNames;
        }

        /**
         * Starts a new thread for each batch, so all listener callbacks run off the caller's
         * thread. The lock keeps two batches from interleaving, but batches waiting on the lock
         * are not run in any guaranteed order.
         */
        @Override
        public void onPropertyUpdate(final List<TimedValue> properties) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (CanSignalListener.this) {
                        for (TimedValue tv : properties) {
                            String signal = tv.getProperty().getName();
                            dispatchSignal(signal, tv);
                            Logger.logSilent(this, "received update for property: " + signal);
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onBufferedPropertyUpdate(List<TimedValue> list) {

        }

        @Override
        public void onError(DQError dqError) {

        }

        @Override
        public long getCurrentTimer() {
            return 1000;
        }

        @Override
        public long getBufferSize() {
            return 0;
        }
    }

    /**
     * The order matters: scoreAdvices must be filled before buildNotificationTexts, because that
     * method sizes its maps from scoreAdvices.size().
     */
    private DseManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = AppPreferences.getInstance(this.context);

        scores = new HashMap<>(3);
        DseScore score;
        // Creates exactly the three per-category holders. GLOBALECO is left out until
        // notifyScoreChanged adds it.
        for (int i = 0; i < 3; i++) {
            score = new DseScore();

            switch (i) {
                case 0:
                    score.type = toScoreKind(ScoreType.ACCELERATION);
                    scores.put(ScoreType.ACCELERATION, score);
                    break;
                case 1:
                    score.type = toScoreKind(ScoreType.DECELERATION);
                    scores.put(ScoreType.DECELERATION, score);
                    break;
                case 2:
                    score.type = toScoreKind(ScoreType.ENGINEUSE);
                    scores.put(ScoreType.ENGINEUSE, score);
                    break;
                default:
                    break;
            }
        }

        // Until the first popup arrives, getCurrentMessage returns the no-connection text.
        currentMessage = new ReportInfo(this.context.getString(R.string.dse_notification_info_no_conn), 0, 0, false);

        // The map is sized for every notification id, although only maneuver ids are added.
        int dseAdvicesCount = NotificationTextId.values().length;
        scoreAdvices = new HashMap<>(dseAdvicesCount);

        scoreAdvices.put(NotificationTextId.GOOD_ACCELERATION, DrivingManeuver.GRADUAL_ACCELERATION);
        scoreAdvices.put(NotificationTextId.GOOD_SHIFT, DrivingManeuver.APPROPRIATE_GEARSHIFT);
        scoreAdvices.put(NotificationTextId.GOOD_STOP, DrivingManeuver.GOOD_STOP_APPROACH);
        scoreAdvices.put(NotificationTextId.GOOD_CRUISE, DrivingManeuver.GOOD_CRUISE);
        scoreAdvices.put(NotificationTextId.GOOD_GASBRAKE, DrivingManeuver.GOOD_GAS_BRAKE);
        scoreAdvices.put(NotificationTextId.GOOD_ECOSWITCH, DrivingManeuver.GOOD_ECOSWITCH);
        scoreAdvices.put(NotificationTextId.GOOD_RPM, DrivingManeuver.GOOD_RPM);
        scoreAdvices.put(NotificationTextId.GOOD_STARTSTOP, DrivingManeuver.GOOD_STARTSTOP);
        scoreAdvices.put(NotificationTextId.GOOD_GASGAS, DrivingManeuver.GOOD_GASGAS);

        //BAD
        scoreAdvices.put(NotificationTextId.BAD_ACCELERATION, DrivingManeuver.STEEP_ACCELERATION);
        scoreAdvices.put(NotificationTextId.BAD_SHIFT, DrivingManeuver.INADEQUATE_GEARSHIFT);
        scoreAdvices.put(NotificationTextId.BAD_STOP, DrivingManeuver.BAD_STOP_APPROACH);
        scoreAdvices.put(NotificationTextId.BAD_CRUISE, DrivingManeuver.BAD_CRUISE);
        scoreAdvices.put(NotificationTextId.BAD_GASBRAKE, DrivingManeuver.BAD_GASBRAKE);
        scoreAdvices.put(NotificationTextId.BAD_ECOSWITCH, DrivingManeuver.BAD_ECOSWITCH);
        scoreAdvices.put(NotificationTextId.BAD_RPM_HIGH, DrivingManeuver.BAD_RPM_HIGH);
        scoreAdvices.put(NotificationTextId.BAD_RPM_LOW, DrivingManeuver.BAD_RPM_LOW);
        scoreAdvices.put(NotificationTextId.BAD_STARTSTOP, DrivingManeuver.BAD_STARTSTOP);
        scoreAdvices.put(NotificationTextId.BAD_OVERREVVING, DrivingManeuver.BAD_OVERREVVING);
        scoreAdvices.put(NotificationTextId.BAD_SPEED, DrivingManeuver.BAD_SPEED);
        scoreAdvices.put(NotificationTextId.BAD_STARTSTOP_DISABLED, DrivingManeuver.BAD_STARTSTOP_DIS);

        //PANIC
        scoreAdvices.put(NotificationTextId.PANIC_STOP, DrivingManeuver.PANIC_STOP);

        buildNotificationTexts();
    }

    /**
     * Subscribes canListener to CAN properties, creating the listener on the first call. The
     * result of addPropertyListener is only logged.
     */
    private void registerSignalListener() {
        try {
            radioSdk = RadioManager.getInstance(2000);
        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
        if (canListener == null) {
            canListener = new CanSignalListener(conditionsListener, notificationListener, scoreListener);
        }

        ResultCode res = radioSdk.addPropertyListener(canListener);

        Logger.logSilent(this, "Registered DSE signal listener for property. OK? " + res.equals(ResultCode.SUCCEDED));
    }

    /**
     * Calls invalidate on every stored holder, including GLOBALECO once it exists.
     */
    private void invalidateScores() {
        Set<ScoreType> toInvalidate = scores.keySet();
        for (ScoreType invalid : toInvalidate) {
            DseScore toInvalidateScore = scores.get(invalid);
            if (toInvalidateScore != null)
                toInvalidateScore.invalidate();
        }
    }

    private void deactivateDse() {
        setDseActive(false);
    }

    /**
     * Removes the CAN subscription and clears the cached popup and score state, so stale trends do
     * not carry into the next subscription.
     */
    private void unregisterSignalListener() {
        if (radioSdk != null) {
            radioSdk.removeListener(canListener);
            canListener.resetState();
        }
    }

    /**
     * Returns false with no side effects when no user is signed in. Otherwise it stores the DSE
     * username, registers the PCM receiver and initializes the engine if needed, then caches the
     * two servers on success.
     */
    public boolean connect() {

        UserProfile user = AccountSession.getCurrentUser();
        if (user == null)
            return false;

        String username = prefs.getString("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_DSE_USERNAME", null);
        // The username is taken once, as the text of the email before the first "/"; for example
        // "abc/def" gives "abc". It is then kept in preferences.
        if (username == null) {
            String gigyaUsername = user.getEmail();
            String[] gigyaUsernameStripped = gigyaUsername.split("/");
            username = gigyaUsernameStripped[0];
            prefs.putString("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_DSE_USERNAME", username);
        }

        // The receiver is registered again on every connect call. unregisterListeners removes it.
        Logger.logSilent(LOG_PREFS_PCM_PRESENCE, "Registering DSE core logic PCM presence broadcast listener");
        IntentFilter pcmIntentFilter = new IntentFilter("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
        pcmIntentFilter.addAction("BC_PCM_PRESENT_NOTIFICATION");
        DailyApplication.getInstance().getBroadcastManager().registerReceiver(pcmReceiver, pcmIntentFilter);


        // A fresh init stores trips under files/dse/<username> and applies the saved calculation
        // and timeout preferences. An engine that is already initialized only gets its nickname
        // set.
        boolean serverReady = dseServer.isInitialized();
        if (!serverReady) {
            boolean calculationEnabled = prefs.getBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_CALCULATION_ENABLED", true);
            // Minutes, the same default getTripClosureTime uses.
            int DEFAULT_TRIP_TIMEOUT = 240;
            int tripTimeout = prefs.getInt("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_TRIP_TIMEOUT", DEFAULT_TRIP_TIMEOUT);
            //initialise DseServer: the engine keeps the driver's trips under a folder named after
            // the driver, whose name becomes the driver id
            serverReady = dseServer.init(DailyApplication.getInstance(), false, 1, new File(context.getFilesDir(), "dse/" + username).getPath());
            if (serverReady) {
                dseServer.getRealTimeDataServer().setCalculationEnabled(calculationEnabled);
                dseServer.getRealTimeDataServer().setTripCloseTimeoutMinutes(tripTimeout);
            }
        } else
            setNickname(username);

        // On failure an ERROR broadcast goes out and the server fields keep their previous values.
        // On success both servers are cached for the getters.
        if (!serverReady) {
            // error initializing the server
            Bundle bundle = new Bundle();
            bundle.putString("NOTIFICATION_MESSAGE", "error initializing dse Server");
            BroadcastSender.send(context, "eu.jalvirix.dailycompanion.corelogic.dse.ERROR", bundle);
        } else {
            realTimeServer = dseServer.getRealTimeDataServer();
            tripArchiveServer = dseServer.getTripArchiveServer();
        }

        return serverReady;

    }

    /**
     * Listeners are removed before deinit, because unregisterListeners removes them only while the
     * server reports itself initialized. The server references are set to null last.
     */
    public void disconnect() {
        tripStarted = false;
        unregisterListeners();
        dseServer.deinit();
        deactivateDse();
        tripArchiveServer = null;
        realTimeServer = null;
    }

    /**
     * Does nothing when connect has not succeeded.
     */
    public void deleteTripArchive() {
        if (tripArchiveServer != null)
            tripArchiveServer.resetTripArchive();
    }

    /**
     * Clears the popup and resets every score holder. It returns false without touching
     * realTimeServer when the engine is not initialized, because the && stops there.
     */
    public boolean resetTrip() {
        currentMessage = null;
        Set<ScoreType> toInvalidate = scores.keySet();
        for (ScoreType invalid : toInvalidate) {
            DseScore toInvalidateScore = scores.get(invalid);
            if (toInvalidateScore != null)
                toInvalidateScore.reset();
        }
        return dseServer.isInitialized() && realTimeServer.resetCurrentTrip();
    }

    public void clearCurrentMessage() {
        currentMessage = null;
    }

    /**
     * Before the calculation is switched back on: the engine is connected and its listeners are
     * registered.
     */
    public void prepareCalculation() {
        // Does nothing when the engine is already initialized. Otherwise the listeners are
        // registered only if connect succeeds.
        if (!isServerReady() && connect())
            registerConnectionListener();
    }

    /**
     * The calculation restarts on a fresh trip, with the scores and message of the last one
     * cleared.
     */
    public boolean restartCalculation() {
        return resetTrip();
    }

    /**
     * Can trigger connect through getAllTrips, and returns false when the archive stays
     * unavailable.
     */
    public boolean hasTripHistory() {
        return !getAllTrips().isEmpty();
    }

    public void refreshTexts() {
        buildNotificationTexts();
    }

    //getters/setters
    public boolean isCalculationEnabled() {
        // With no server connected it reports true, the same default that connect uses for the
        // stored preference.
        return realTimeServer != null ? realTimeServer.getCalculationEnabled() : true;
    }

    /**
     * Reads the live value when connected and caches it. Otherwise it returns the last value
     * delivered by a callback.
     */
    public boolean isBusy() {
        if (realTimeServer != null)
            busy = realTimeServer.isBusy();
        return busy;
    }

    public boolean isVehicleSupported() {
        if (realTimeServer != null)
            vehicleSupported = realTimeServer.isVehicleSupported();
        return vehicleSupported;
    }

    public boolean isAudioNotificationsEnabled() {
        return prefs.getBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_MESSAGE_SOUND_ENABLED", false);
    }

    /**
     * Requires an initialized engine, so it must run after a successful connect. Repeated calls
     * are ignored while listenersRegistered is true.
     */
    public void registerConnectionListener() {
        if (dseServer.isInitialized() && !listenersRegistered) {
            realTimeServer.addOnConditionsChangedListener(conditionsListener);
            Logger.logSilent(this, "DSE core logic registered listener: conditions changed listener");
            realTimeServer.addOnScoreChangedListener(scoreListener);
            Logger.logSilent(this, "DSE core logic registered listener: score changed listener");
            realTimeServer.addOnNotificationChangedListener(notificationListener);
            listenersRegistered = true;
        }
    }

    /**
     * The PCM receiver is unregistered even when the engine listeners were not registered.
     */
    public void unregisterListeners() {
        if (dseServer.isInitialized() && listenersRegistered) {
            realTimeServer.removeOnConditionsChangedListener(conditionsListener);
            realTimeServer.removeOnScoreChangedListener(scoreListener);
            realTimeServer.removeOnNotificationChangedListener(notificationListener);
            Logger.logSilent(this, "DSE core logic unregister listeners");
            listenersRegistered = false;
        }

        Logger.logSilent(LOG_PREFS_PCM_PRESENCE, "Unregistering DSE core logic PCM presence broadcast listener");
        DailyApplication.getInstance().getBroadcastManager().unregisterReceiver(pcmReceiver);

    }

    /**
     * Uses the live server value when connected, and otherwise the stored preference with 240
     * minutes as default.
     */
    public int getTripClosureTime() {
        return realTimeServer != null ? realTimeServer.getTripCloseTimeoutMinutes() : prefs.getInt("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_TRIP_TIMEOUT", 240);
    }

    public boolean isServerReady() {
        return dseServer == null ? false : dseServer.isInitialized();
    }

    public boolean isTripStarted() {
        return tripStarted;
    }

    /**
     * Uses the archive's driver nickname when connected. Otherwise it uses the stored DSE
     * username, then the signed-in user's username, and returns null when none exists.
     */
    public String getNickname() {
        String username = null;
        if (tripArchiveServer != null) {
            username = tripArchiveServer.getDriverNickname();
            Logger.logSilent(this, "returning username from TRIP ARCHIVE SERVER: " + tripArchiveServer.getDriverNickname());
        } else {
            username = prefs.getString("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_DSE_USERNAME", null);

            if (username == null) {
                UserProfile user = AccountSession.getCurrentUser();
                if (user != null)
                    username = user.getUsername();
            }

            Logger.logSilent(this, "returning username from SHARED_PREFS: " + username);
        }
        return username;
    }

    /**
     * Any kind other than acceleration or deceleration maps to ENGINEUSE.
     */
    private ScoreType toScoreType(DseConstants.ScoreKind kind) {
        return kind == DseConstants.ScoreKind.DSE_ACCELERATION ? ScoreType.ACCELERATION : kind == DseConstants.ScoreKind.DSE_DECELERATION ? ScoreType.DECELERATION : ScoreType.ENGINEUSE;
    }

    /**
     * Returns -1 until the first global score arrives, because the constructor does not create a
     * GLOBALECO holder.
     */
    public int getGlobalScore() {
        DseScore globalScore = scores.get(ScoreType.GLOBALECO);
        return globalScore != null ? globalScore.value : -1;
    }

    public ReportInfo getCurrentMessage() {
        return currentMessage;
    }

    /**
     * The value is persisted so that a later connect applies it, and it is pushed to the live
     * server when one exists.
     */
    public void setTripClosureTime(int minutes) {
        prefs.putInt("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_TRIP_TIMEOUT", minutes);
        if (realTimeServer != null)
            realTimeServer.setTripCloseTimeoutMinutes(minutes);
    }

    /**
     * Lazily creates the singleton; only the first caller's context is used.
     */
    public static DseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DseManager(context);
        }
        return instance;
    }

    /**
     * Switches the signal source. When active is true, engine calculation is turned off and CAN
     * signals are subscribed; when it is false, the saved calculation preference is restored and
     * the subscription is removed.
     */
    private void setDseActive(boolean active) {

        if (realTimeServer != null) {
            boolean calculationEnabled = prefs.getBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_CALCULATION_ENABLED", true);
            realTimeServer.setCalculationEnabled(active ? false : calculationEnabled);
        }

        dseActive = active;

        if (dseActive) {
            Logger.logSilent(LOG_PREFS_PCM_PRESENCE, "Registering PCM-DSE signals");
            registerSignalListener();
        } else {
            unregisterSignalListener();
        }
    }

    /**
     * Attempts connect when the archive is missing. If the archive is still unavailable, an empty
     * list is returned instead of null.
     */
    public List<TripDetail> getAllTrips() {
        if (tripArchiveServer == null)
            connect();

        List<TripDetail> trips = new LinkedList<>();

        boolean valid = tripArchiveServer != null && dseServer.isInitialized();

        if (valid)
            trips = tripArchiveServer.getAllTripDetails();

        return trips;
    }

    private DseConstants.ScoreKind toScoreKind(ScoreType type) {
        return type == ScoreType.ACCELERATION ? DseConstants.ScoreKind.DSE_ACCELERATION : type == ScoreType.DECELERATION ? DseConstants.ScoreKind.DSE_DECELERATION : DseConstants.ScoreKind.DSE_ENGINE_USE;
    }

    public int computeOverallScore(List<TripDetail> trips) {
        // Connects on demand before using the trip archive. If that fails, -1 (no score) is
        // returned.
        if (tripArchiveServer == null)
            connect();

        return tripArchiveServer != null ? tripArchiveServer.computeOverallScoreForTrips(trips) : -1;
    }

    /**
     * Only deinitializes the engine. Unlike disconnect, it keeps the server references, listener
     * flag and PCM receiver.
     */
    public void stopServer() {
        if (dseServer.isInitialized()) {
            dseServer.deinit();
        }
    }

    /**
     * The choice is persisted and applied live. Disabling also ends the trip, invalidates every
     * score and then resets scores and the popup through resetTrip.
     */
    public void setCalculationEnabled(boolean calculationEnabled) {
        prefs.putBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_CALCULATION_ENABLED", calculationEnabled);
        if (realTimeServer != null)
            realTimeServer.setCalculationEnabled(calculationEnabled);
        if (!calculationEnabled) {
            tripStarted = false;
            invalidateScores();
            resetTrip();
        }
    }

    /**
     * Exports with fixed English labels for notification ids and columns, whatever the app's
     * language. It returns false when not connected.
     */
    public boolean exportTripArchive(String path) {
        boolean success = false;
        if (tripArchiveServer != null) {

            Map<ExportStringId, String> mapping = new HashMap<>();
            mapping.put(ExportStringId.STRING_NOTF_GOOD_ACCELERATION, "Good smooth acceleration");
            mapping.put(ExportStringId.STRING_NOTF_BAD_ACCELERATION, "Too harsh acceleration!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_GASBRAKE, "Good preventive braking");
            mapping.put(ExportStringId.STRING_NOTF_BAD_GASBRAKE, "Anticipate throttle release!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_GASGAS, "Excellent inertia exploiting");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_STOP, "Good smooth stop");
            mapping.put(ExportStringId.STRING_NOTF_BAD_STOP, "Harsh Stop");
            mapping.put(ExportStringId.STRING_NOTF_PANIC_STOP, "Emergency stop");
            mapping.put(ExportStringId.STRING_NOTF_BAD_RPM_HIGH, "Too high engine revs!");
            mapping.put(ExportStringId.STRING_NOTF_BAD_RPM_LOW, "Too low engine revs!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_RPM, "Optimal engine revs");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_SHIFT, "Optimal gear shifting");
            mapping.put(ExportStringId.STRING_NOTF_BAD_SHIFT, "Look at gearshifting suggestions!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_CRUISE, "Good soft throttle");
            mapping.put(ExportStringId.STRING_NOTF_BAD_CRUISE, "Ease the pressure on the throttle!");
            mapping.put(ExportStringId.STRING_NOTF_BAD_SPEED, "High speed");
            mapping.put(ExportStringId.STRING_NOTF_BAD_OVERREVVING, "Over revving!!!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_STARTSTOP, "Good usage of Start&Stop");
            mapping.put(ExportStringId.STRING_NOTF_BAD_STARTSTOP, "Put in neutral, release clutch for S&S!");
            mapping.put(ExportStringId.STRING_NOTF_GOOD_ECOSWITCH, "ECO Switch Enabled");
            mapping.put(ExportStringId.STRING_NOTF_BAD_ECOSWITCH, "ECO Switch Disabled!");
            mapping.put(ExportStringId.STRING_NOTF_BAD_STARTSTOP_DISABLED, "Switch on Start&Stop!");
            mapping.put(ExportStringId.STRING_VIN, "VIN");
            mapping.put(ExportStringId.STRING_DRIVER_NICKNAME, "Driver Nickname");
            mapping.put(ExportStringId.STRING_START_TIME, "Start time");
            mapping.put(ExportStringId.STRING_END_TIME, "End time");
            mapping.put(ExportStringId.STRING_EVALUATED_SECONDS, "Evaluated Seconds [s]");
            mapping.put(ExportStringId.STRING_EVALUATED_DISTANCE, "Evaluated Distance [m]");
            mapping.put(ExportStringId.STRING_ODOMETER_START, "Odometer start");
            mapping.put(ExportStringId.STRING_ODOMETER_END, "Odometer end");
            mapping.put(ExportStringId.STRING_FUEL_START, "Fuel start");
            mapping.put(ExportStringId.STRING_FUEL_END, "Fuel end");
            mapping.put(ExportStringId.STRING_AVG_FUEL, "Average fuel consumption");
            mapping.put(ExportStringId.STRING_SCORE_ECO, "Eco Score");
            mapping.put(ExportStringId.STRING_SCORE_ACCELERATION, "Acceleration Score");
            mapping.put(ExportStringId.STRING_SCORE_DECELERATION, "Deceleration Score");
            mapping.put(ExportStringId.STRING_SCORE_ENGINEUSE, "Engine Use Score");

            success = tripArchiveServer.exportTripArchive(path, mapping);
        }
        return success;
    }

    /**
     * Ignores null or empty names. Preferences receive the user's email prefix, while the archive
     * receives the given name. When neither archive nor engine is ready, it connects and registers
     * listeners; connect calls back here only for an already initialized engine, so the two do not
     * recurse.
     */
    public void setNickname(String username) {
        if (!TextUtils.isEmpty(username)) {
            UserProfile user = AccountSession.getCurrentUser();
            String usernameToSend = user.getEmail();
            String[] usernameToSendStripped = usernameToSend.split("/");

            prefs.putString("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_DSE_USERNAME", usernameToSendStripped[0]);

            if (tripArchiveServer != null) {
                tripArchiveServer.setDriverNickname(username);
            } else {
                if (!dseServer.isInitialized())
                    if (connect()) {
                        registerConnectionListener();
                    }
            }
        }
    }

    /**
     * which is a NotificationTextId ordinal. A value outside the enum range throws
     * ArrayIndexOutOfBoundsException, and ids without a long text give null.
     */
    public String getLongText(int which) {
        return longTexts.get(NotificationTextId.values()[which]);
    }

    /**
     * Kinds other than acceleration and deceleration return the engine-use holder.
     */
    public DseScore getScoreState(DseConstants.ScoreKind kind) {
        ScoreType type = toScoreType(kind);
        return scores.get(type);
    }

    /**
     * When the archive is available, the total distance is the sum of the summaries'
     * evaluatedMeters. Otherwise empty statistics and 0 meters are returned.
     */
    public TripStatisticsSummary getTripStatistics(List<TripSummary> tripSummaries) {
        if (tripArchiveServer == null)
            connect();

        TripStatistics tripStatisticsPayload = null;
        double totalMeters = 0;

        if (tripArchiveServer != null) {
            tripStatisticsPayload = tripArchiveServer.getAggregateStatistics(TripSummary.toDetails(tripSummaries));
            for (TripSummary tripSummary : tripSummaries) {
                totalMeters += tripSummary.evaluatedMeters;
            }
        }

        if (tripStatisticsPayload == null)
            tripStatisticsPayload = new TripStatistics();

        return new TripStatisticsSummary(tripStatisticsPayload, totalMeters);
    }

    /**
     * Looks the trip up by the archive's current driver id and the start time. It needs a
     * connected archive.
     */
    public TripSummary getTripDetail(String vin, Date startTime) {
        TripDetail tripDetails = tripArchiveServer.getTripDetails(tripArchiveServer.getDriverId(), startTime);
        return new TripSummary(tripDetails);
    }

    public void setAudioNotificationsEnabled(boolean value) {
        prefs.putBoolean("eu.jalvirix.dailycompanion.corelogic.dse.SHARED_PREFS_KEY_MESSAGE_SOUND_ENABLED", value);
    }

    /**
     * Returns 0 when the engine is not ready or the kind has no matching score type. Otherwise it
     * returns the good or bad threshold from the live server.
     */
    public int getThreshold(DseConstants.ScoreKind kind, boolean isGood) {
        if (!isServerReady())
            return 0;

        ScoreType type = null;

        switch (kind) {
            case DSE_ACCELERATION:
                type = ScoreType.ACCELERATION;
                break;
            case DSE_DECELERATION:
                type = ScoreType.DECELERATION;
                break;
            case DSE_ENGINE_USE:
                type = ScoreType.ENGINEUSE;
                break;
            default:
                break;
        }

        if (type != null) {
            if (isGood)
                return realTimeServer.getGoodThreshold(type);
            else
                return realTimeServer.getBadThreshold(type);
        } else
            return 0;
    }

    /**
     * Returns null for ids that have no maneuver, such as info texts.
     */
    public DrivingManeuver getScoreAdvice(NotificationTextId textId) {
        return scoreAdvices.get(textId);
    }

    /**
     * Merges one score update into its holder, creating the holder if needed, then broadcasts the
     * holder's values rather than the raw arguments. A rejected update therefore re-sends the
     * previously stored score.
     */
    private void notifyScoreChanged(ScoreType type,
                                    DseConstants.ScoreKind kind,
                                    int score,
                                    ScoreTrend trend,
                                    boolean valid) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", kind);

        // Global scores use their own action; all three category scores share the property action.
        String action = type == ScoreType.GLOBALECO ? "eu.jalvirix.dailycompanion.corelogic.dse.GLOBAL_SCORE_CHANGE" : "eu.jalvirix.dailycompanion.corelogic.dse.PROPERTY_SCORE_CHANGE";

        DseScore score_holder = scores.get(type);

        if (score_holder == null) {
            score_holder = new DseScore();
            scores.put(type, score_holder);
        }

        // While the PCM is present and notifications are off or no trip is running, every update
        // is stored as received, invalid ones included.
        if (GlobalProperties.isPcmPresent() && (!DailyApplication.getNotificationsEnabled() || !tripStarted)) {
            score_holder.update(kind, score, trend, valid);
        } else {
            // while both the stored and the new score are invalid, only a -1 value is stored
            if (valid || score_holder.valid)
                score_holder.update(kind, score, trend, valid);
            else {
                if (score == -1) {
                    score_holder.update(kind, score, trend, false);
                }
            }
        }

        bundle.putInt("value", score_holder.value);
        bundle.putSerializable("trend", score_holder.trend);
        bundle.putBoolean("validity", score_holder.valid);

        BroadcastSender.send(context, action, bundle);
    }

    /**
     * Same ordinal lookup as getLongText. It returns null for info ids and an empty string for the
     * maneuvers that have no description.
     */
    public String getShortText(int which) {
        return shortTexts.get(NotificationTextId.values()[which]);
    }

    /**
     * Positions are passed on only while the engine is initialized; otherwise they are dropped.
     */
    public void setGpsPosition(@NonNull Location location) {
        if (dseServer.isInitialized())
            dseServer.setGpsPosition(location);
    }

}
