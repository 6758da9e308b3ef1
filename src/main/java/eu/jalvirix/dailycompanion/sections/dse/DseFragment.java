/*
 * Shows a driving-score screen with a global score text, three widgets for acceleration,
 * deceleration and engine-use scores, and a maneuver message line with an icon and optional sound.
 * onCreateView finds the views, copies thresholds from DseManager into the ScoreKind constants and
 * configures each widget. onResume registers local broadcast receivers and pulls the current state
 * from DseManager; onPause unregisters them and clears the manager's current message. Score and
 * status broadcasts then drive setScore, updateWidget and showMessage. The reset button opens a
 * confirmation dialog whose result resets the trip through DseManager, and the history button
 * opens the history section.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.drive.data.BadgeInfo;
import app.drive.data.DseConstants.ScoreKind;
import app.drive.data.DseScore;
import app.drive.data.ManeuverSoundPlayer;
import app.drive.data.ReportInfo;
import app.dialog.generic.GenericDialogFragment;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import app.radio.connection.RadioConnectionManager;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity.FrameType;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;
import eu.jalvirix.dailycompanion.widget.DseWidget;

import java.util.HashMap;

public class DseFragment extends PermissionFragment implements View.OnClickListener, GenericDialogFragment.ResultListener {

    /**
     * Records whether vehicleSupportReceiver is registered, so onPause unregisters it only after
     * onResume has registered it.
     */
    private boolean vehicleReceiverActive = false;

    private TextView scoreText;
    private TextView maneuverMessage;
    private ImageView maneuverIcon;
    private DseManager dseManager;
    /**
     * Maps each of the three score kinds to its widget. It is filled in onCreateView, then used to
     * route property score broadcasts by DseScore.type and to clear every widget at once.
     */
    private HashMap<ScoreKind, DseWidget> widgetsByType;
    private DseWidget accelerationWidget;
    private DseWidget decelerationWidget;
    private DseWidget engineWidget;
    private View resetButton;
    private View historyButton;
    private View mainHeader;
    private View footer;

    private RadioConnectionManager radioConnection;
    /**
     * A new instance is created on each onResume, so the one unregistered in onPause is always the
     * one the last resume registered.
     */
    private BroadcastReceiver pcmPresenceReceiver;

    // happen for each score change (global score or property score change)
    private BroadcastReceiver scoreChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && (action.equals("eu.jalvirix.dailycompanion.corelogic.dse.GLOBAL_SCORE_CHANGE")
                        || action.equals("eu.jalvirix.dailycompanion.corelogic.dse.PROPERTY_SCORE_CHANGE"))) {
                    // Both actions carry a DseScore in their extras; a broadcast without extras is
                    // ignored.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        DseScore score = new DseScore(extras);
                        if (action.equals("eu.jalvirix.dailycompanion.corelogic.dse.GLOBAL_SCORE_CHANGE")) {
                            setScore(score.value);
                        } else {
                            // Passing a null kind makes updateWidget choose the widget from
                            // score.type.
                            updateWidget(null, score);
                        }
                    }
                }
            }
        }
    };
    // happen for each notification change, busy state change and trip start or end
    private BroadcastReceiver dseStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                String broadcastType = intent.getAction();
                if (broadcastType != null) {
                    switch (broadcastType) {
                        case "eu.jalvirix.dailycompanion.corelogic.dse.ON_NOTIFICATION_CHANGE":
                            // The parcelable may be null; showMessage ignores a null message.
                            ReportInfo info = intent.getExtras().getParcelable("dse_message");
                            Logger.logSilent(DseFragment.class.getSimpleName(), "DSE message: " + info);
                            showMessage(info);
                            break;
                        case "eu.jalvirix.dailycompanion.corelogic.dse.IS_BUSY":
                            boolean isCalculationRunning = intent.getExtras().getBoolean("dse_busy", false);
                            showNotificationInfo(isCalculationRunning);
                            break;
                        case "eu.jalvirix.dailycompanion.corelogic.dse.DSE_CL_ON_TRIP_START_END":
                            // The trip flag is read as a boolean under the same "dse_message" key
                            // that carries the notification payload. If it is absent, the default
                            // of false disables reset.
                            boolean resetEnabled = intent.getExtras().getBoolean("dse_message", false);
                            // While isPcmPresent is true the button is left untouched;
                            // pcmPresenceReceiver disables it in that case.
                            if (GlobalProperties.isPcmPresent()) {
                                // do nothing
                            } else {
                                setResetButtonEnabled(resetEnabled);
                            }
                            break;
                    }
                }
            }
        }
    };

    // happen when the vehicle is reported as not supported
    private BroadcastReceiver vehicleSupportReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The default of true means a missing flag counts as supported, so only an
                        // explicit false blanks the display.
                        if (!extras.getBoolean("dse_vehicle_support", true)) {
                            registerPermissionReceiver();
                            Logger.logSilent("myTag", "vehicle supported ? " + extras.getBoolean("dse_vehicle_support", true));
                        }
                    }

                }
            }

        }

    };

    private void setResetButtonEnabled(boolean enabled) {
        resetButton.setEnabled(enabled);
    }

    /**
     * Called from onVisibilityChanged when the fragment stops being visible; it puts the
     * no-connection text in the message line.
     */
    private void createPermissionReceiver() {
        widgetsByType.values();
        maneuverMessage.setText(R.string.dse_notification_info_no_conn);
    }

    /**
     * Blanks scores and widgets, shows the not-supported text, hides the icon and disables reset.
     * Reached from vehicleSupportReceiver, or from onResume when the manager reports the vehicle
     * as unsupported.
     */
    private void registerPermissionReceiver() {
        clearDisplay();
        maneuverMessage.setText(R.string.dse_vehicle_not_supported);
        maneuverIcon.setImageResource(0);
        maneuverIcon.setVisibility(View.GONE);
        resetButton.setEnabled(false);


    }


    /**
     * setScore(-1) renders "---" because -1 is outside 0..100, and it also recomputes the reset
     * button state. Each widget gets a null trend and a -1.0 value, the same empty state
     * updateWidget uses for a kind that has no score.
     */
    private void clearDisplay() {
        setScore(-1);
        for (DseWidget widget : widgetsByType.values()) {
            widget.setDseTrend(null);
            widget.setPropertyValue(-1.0);
        }

        maneuverMessage.setText("");
        maneuverIcon.setImageResource(0);
    }


    @Override
    public void onReset() {
        Resources resources = DailyApplication.getInstance().getApplicationContext().getResources();
        resetButton.setTag(new BadgeInfo(
                R.string.help_dse_reset_button, 0, false, resources.getInteger(R.integer.help_dse_reset)));
        historyButton.setTag(new BadgeInfo(
                R.string.help_dse_archive, 0, false, resources.getInteger(R.integer.help_dse_archive)));
        mainHeader.setTag(new BadgeInfo(
                R.string.help_dse_mainHeader, 0, false, resources.getInteger(R.integer.help_dse_mainscore)));
        accelerationWidget.setTag(new BadgeInfo(
                R.string.help_dse_accel_score, R.string.help_dse_accel_score_desc, true, resources.getInteger(R.integer.help_dse_acceleration)));
        footer.setTag(new BadgeInfo(
                R.string.help_dse_footer, 0, false, resources.getInteger(R.integer.help_dse_footer)));
        decelerationWidget.setTag(new BadgeInfo(
                R.string.help_dse_decel_score, R.string.help_dse_decel_score_desc, true, resources.getInteger(R.integer.help_dse_deceleration)));
        engineWidget.setTag(new BadgeInfo(
                R.string.help_dse_engine_score, R.string.help_dse_engine_score_desc, true, resources.getInteger(R.integer.help_dse_engine)));
    }


    @Override
    public FrameType getBackgroundType() {
        return FrameType.HOME_AND_SETTINGS;
    }

    @Override
    public void onClick(View v) {
        // Only the reset and history buttons register this listener, so any other click here comes
        // from the history button.
        if (v.getId() == R.id.dseResetMissionBtn) {
            // The answer reaches onResultWithCode, which resets the trip only for request code 4
            // combined with result code 801.
            GenericDialogFragment.newInstance(-899,
                    4, R.string.dialog_dse_reset_mission_title,
                    R.string.dialog_dse_reset_mission_msg, R.string.label_cancel, R.string.label_reset)
                    .show(getChildFragmentManager(), "RESET_DIALOG");
        } else {
            BroadcastSender.openSection(getActivity(), DseHistorySection.class, null);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.dse_main_layout, container, false);

        // Both managers are singletons. This fragment only reads their state, apart from calling
        // resetTrip and clearCurrentMessage.
        dseManager = DseManager.getInstance(DailyApplication.getInstance().getApplicationContext());
        radioConnection = RadioConnectionManager.getInstance();

        resetButton = fragmentView.findViewById(R.id.dseResetMissionBtn);
        resetButton.setOnClickListener(this);

        historyButton = fragmentView.findViewById(R.id.dseHistoryBtn);
        historyButton.setOnClickListener(this);

        scoreText = (TextView) fragmentView.findViewById(R.id.dseScoreTv);
        mainHeader = fragmentView.findViewById(R.id.mainHeader);
        footer = fragmentView.findViewById(R.id.dseFooter);
        View dseMessageContainer = fragmentView.findViewById(R.id.dseMessageContainer);
        maneuverIcon = (ImageView) dseMessageContainer.findViewById(R.id.dseManeuverIcon);
        maneuverMessage = (TextView) dseMessageContainer.findViewById(R.id.dseManeuverMessage);
        // A TextView needs the selected state to marquee-scroll when its layout enables marquee.
        maneuverMessage.setSelected(true);
        // The initial capacity of 3 matches the three widgets put into the map below.
        widgetsByType = new HashMap<>(3);
        accelerationWidget = (DseWidget) fragmentView.findViewById(R.id.dsePropAcceleration);
        // set the thresholds of each driver score and set up its widget
        ScoreKind acceleration = ScoreKind.DSE_ACCELERATION;
        // Writes into the thresholds array held by the enum constant itself, so every user of
        // DSE_ACCELERATION sees these values, and they are refreshed each time the view is
        // created. Index 0 comes from getThreshold(false) and index 1 from getThreshold(true);
        // configure reads them immediately afterwards.
        acceleration.thresholds[0] =  dseManager.getThreshold(acceleration, false);
        acceleration.thresholds[1] = dseManager.getThreshold(ScoreKind.DSE_ACCELERATION, true);
        accelerationWidget.configure(acceleration.minValue, acceleration.maxValue, acceleration.thresholds, acceleration.thresholdOptions, true);

        widgetsByType.put(acceleration, accelerationWidget);
        decelerationWidget = (DseWidget) fragmentView.findViewById(R.id.dsePropDeceleration);
        ScoreKind deceleration = ScoreKind.DSE_DECELERATION;
        deceleration.thresholds[0] = dseManager.getThreshold(deceleration, false);
        deceleration.thresholds[1] = dseManager.getThreshold(ScoreKind.DSE_DECELERATION, true);
        decelerationWidget.configure(deceleration.minValue, deceleration.maxValue, deceleration.thresholds, deceleration.thresholdOptions, true);
        widgetsByType.put(deceleration, decelerationWidget);
        engineWidget = (DseWidget) fragmentView.findViewById(R.id.dsePropEngine);
        ScoreKind engine = ScoreKind.DSE_ENGINE_USE;
        engine.thresholds[0] = dseManager.getThreshold(engine, false);
        engine.thresholds[1] = dseManager.getThreshold(ScoreKind.DSE_ENGINE_USE, true);
        engineWidget.configure(engine.minValue, engine.maxValue, engine.thresholds, engine.thresholdOptions, true);
        widgetsByType.put(engine, engineWidget);

        // start loading the maneuver sounds
        ManeuverSoundPlayer.loadSounds(DailyApplication.getInstance().getApplicationContext());

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister the broadcasts
        LocalBroadcastManager manager = DailyApplication.getInstance().getBroadcastManager();
        manager.unregisterReceiver(scoreChangeReceiver);
        manager.unregisterReceiver(dseStatusReceiver);
        // onResume runs before onPause, so this field has already been assigned by the time it is
        // unregistered.
        manager.unregisterReceiver(pcmPresenceReceiver);
        if (vehicleReceiverActive)
            manager.unregisterReceiver(vehicleSupportReceiver);
        vehicleReceiverActive = false;
        // the last message is not shown (nor its sound played) again on the next resume
        dseManager.clearCurrentMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager manager = DailyApplication.getInstance().getBroadcastManager();

        // register the broadcasts
        IntentFilter scoreChangelIntentFilter = new IntentFilter("eu.jalvirix.dailycompanion.corelogic.dse.GLOBAL_SCORE_CHANGE");
        scoreChangelIntentFilter.addAction("eu.jalvirix.dailycompanion.corelogic.dse.PROPERTY_SCORE_CHANGE");
        manager.registerReceiver(scoreChangeReceiver, scoreChangelIntentFilter);

        IntentFilter dsStatusIntentFilter = new IntentFilter("eu.jalvirix.dailycompanion.corelogic.dse.ON_NOTIFICATION_CHANGE");
        dsStatusIntentFilter.addAction("eu.jalvirix.dailycompanion.corelogic.dse.IS_BUSY");
        dsStatusIntentFilter.addAction("eu.jalvirix.dailycompanion.corelogic.dse.DSE_CL_ON_TRIP_START_END");
        manager.registerReceiver(dseStatusReceiver, dsStatusIntentFilter);

        // Acts only on its own action, and only disables reset when isPcmPresent is true; it never
        // re-enables the button.
        pcmPresenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String broadcastType = intent.getAction();
                    if (broadcastType != null) {
                        switch (broadcastType) {
                            case "BC_PCM_PRESENT_NOTIFICATION":
                               if (GlobalProperties.isPcmPresent()) {
                                   resetButton.setEnabled(false);
                               }
                                break;

                        }
                    }
                }
            }
        };

        IntentFilter playMsg = new IntentFilter("BC_PCM_PRESENT_NOTIFICATION");
        manager.registerReceiver(pcmPresenceReceiver, playMsg);

        // start receiving the vehicle support broadcast
        if (!vehicleReceiverActive) {
            IntentFilter vehicleSupportIntentFilter = new IntentFilter("eu.jalvirix.dailycompanion.corelogic.dse.VEHICLE_SUPPORTED");
            manager.registerReceiver(vehicleSupportReceiver, vehicleSupportIntentFilter);
            vehicleReceiverActive = true;
        }

        // update the scores in case they were already calculated
        for (ScoreKind kind : widgetsByType.keySet()) {
            updateWidget(kind, dseManager.getScoreState(kind));
        }

        // vehicleReceiverActive is always true at this point because the block above sets it, so
        // only isVehicleSupported decides which branch runs.
        if (!dseManager.isVehicleSupported() && vehicleReceiverActive) {
            registerPermissionReceiver();
        } else {
            // show the current global score
            setScore(dseManager.getGlobalScore());
            // The computing notice is shown only when the manager is busy and the radio is
            // connected. Otherwise the stored current message is shown, and it may play its sound.
            if (dseManager.isBusy() && radioConnection.isRadioConnected()) {
                showNotificationInfo(true);
            } else {
                Logger.logSilent(DseFragment.class.getSimpleName(), "DSE message: " + dseManager.getCurrentMessage());
                showMessage(dseManager.getCurrentMessage());
            }
        }
        // if the calculation is enabled we set the reset state
        if (dseManager.isCalculationEnabled()) {
            resetButton.setEnabled(dseManager.isTripStarted());
        } else {
            if (!GlobalProperties.isPcmPresent()) {
                maneuverMessage.setText(R.string.dse_calculation_disabled_msg);
            }

            resetButton.setEnabled(false);
        }
    }

    /**
     * A false value does nothing; the computing notice stays until the next message replaces it.
     */
    private void showNotificationInfo(boolean isCalculationRunning) {
        if (isCalculationRunning) {
            // the calculation is running, show the computing notification
            ReportInfo messageEntratning = new ReportInfo(getString(R.string.dse_notification_info_comp), 0, 0, false);
            Logger.logSilent(DseFragment.class.getSimpleName(), "DSE message: " + messageEntratning);
            showMessage(messageEntratning);
        }
    }

    private void setScore(int score) {
        // For example, 85 shows "85", while -1 or 101 shows "---".
        scoreText.setText((score < 0 || score > 100) ? "---" : Integer.toString(score));
        // Every global score update also refreshes the reset button, which is enabled only when
        // calculation is enabled and a trip has started.
        resetButton.setEnabled(dseManager.isCalculationEnabled() && dseManager.isTripStarted());
    }

    /**
     * When kind is null, the widget is chosen by score.type. When kind is given, a score with a
     * type updates the widget for score.type; otherwise the kind's widget is cleared. For example,
     * onResume passing DSE_ENGINE_USE with a null state clears the engine widget.
     */
    private void updateWidget(@Nullable ScoreKind kind, @Nullable DseScore score) {
        if (kind == null || (score != null && score.type != null)) {
            DseWidget widget = widgetsByType.get(score.type);
            widget.updateScore(score);
        } else {
            DseWidget widget = widgetsByType.get(kind);
            widget.setDseTrend(null);
            widget.setPropertyValue(-1.0);
        }
    }

    private void showMessage(@Nullable ReportInfo message) {
        // A non-null message is dropped while calculation is disabled, unless isPcmPresent is
        // true.
        if (message != null && (dseManager.isCalculationEnabled() || GlobalProperties.isPcmPresent())) {
            Logger.logSilent(DseFragment.class.getSimpleName(), "DSE message: " + message.title);
            maneuverMessage.setText(message.title);
            // The count field is used as a drawable resource id; 0 clears the image.
            maneuverIcon.setImageResource(message.count);
            // The icon is hidden when enabled is true or count is 0, and shown only when enabled
            // is false and count is non-zero.
            maneuverIcon.setVisibility(message.enabled || message.count == 0 ? View.GONE : View.VISIBLE);
            if(dseManager.isAudioNotificationsEnabled()) {
                int feedback = message.score;
                // Only positive score values are passed to playFeedback; zero or negative values
                // play nothing.
                if (feedback > 0) {
                    ManeuverSoundPlayer.playFeedback(DailyApplication.getInstance().getApplicationContext(), feedback);
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Hiding shows the no-connection text, and showing again empties the message line until
        // the next message or resume.
        if (!visible) {
            createPermissionReceiver();
        } else {
            // clear the message section
            maneuverMessage.setText("");
        }
    }

    @Override
    public void onResult(DialogFragment dialog, int requestCode, Bundle extras) {
    }

    @Override
    public boolean onResultWithCode(DialogFragment dialog, int requestCode, int code, Bundle extras) {
        // Returns true for request code 4 whatever button code arrives, and false for any other
        // request code.
        boolean result = false;
        switch (requestCode) {
            case 4:
                result = true;
                if (code == 801) {
                    // Send the reset command.
                    if (!dseManager.resetTrip()) {
                        Toast.makeText(getActivity(), "Cannot reset current trip. unknown error", Toast.LENGTH_SHORT).show();
                    } else {
                        // clear the display
                        clearDisplay();
                    }
                }
                break;
        }
        return result;
    }

    @Override
    public void onSectionClosing() {

    }
}
