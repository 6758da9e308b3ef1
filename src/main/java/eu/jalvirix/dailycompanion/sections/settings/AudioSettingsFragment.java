/*
 * Shows and edits the radio's audio settings: five equalizer presets, seven band seek bars, a
 * balance seek bar and a loudness switch. User changes go out through RadioManager calls, while
 * radio-update broadcasts move the buttons, bars and switch to the values the radio reports.
 * onCreateView finds the views and reads any saved preset. onStart registers the broadcast
 * receiver and fills the controls through restoreState, and only then does onResume attach the
 * listeners. So on first start the initial programmatic updates never reach the listeners. A
 * progress bar shows while a balance change or initialization is pending; specific broadcasts or
 * disabling the controls hide it.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.help2.PanelListener;
import app.radio.connection.RadioConnectionManager;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.widget.TouchDisablerLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AudioSettingsFragment extends PermissionFragment
        implements PanelListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Index order matches the preset codes 0 to 4 used by presetListener, with the user preset at
     * index 4; checkPreset and restoreState index into this list directly.
     */
    private List<RadioButton> presetButtons;
    /**
     * Seven bars, indexed the same way as bandValues and as the band index passed to
     * setBalanceStep.
     */
    private List<SeekBar> bandSeekBars;
    private SeekBar balanceSeekBar;
    private TouchDisablerLinearLayout eqBars;
    private RadioManager radioManager;

    private Switch loudnessSwitch;
    private View loudnessLabel;
    private View progressBar;
    /**
     * Current equalizer preset, 0 to 4, where 4 is the user preset and the only one whose bars
     * accept touch; it survives recreation through the instance state.
     */
    private int preset;
    /**
     * Set when the fragment is recreated from saved state, which makes restoreState skip reading
     * the preset and balance from RadioManager.
     */
    private boolean restoring = false;
    private View eqContainer;
    private LocalBroadcastManager broadcastManager;
    /**
     * Band values of the current preset from RadioManager.getBandPresetBytes; setPreset copies
     * them into the bars, and the band listener overwrites them with the bars' progress.
     */
    private byte[] bandValues;

    private TextView bassLabel;
    private TextView midLabel;
    private TextView highLabel;

    private TextView leftLabel;
    private TextView rightLabel;
    /**
     * Starts as the radio connection state at creation and then follows onVisibilityChanged;
     * onResume uses it to enable or disable the controls.
     */
    private boolean audioEnabled;
    /**
     * Set by a touch-down on a preset button and cleared after the next checked preset is handled,
     * so only a check caused by touch is sent to the radio.
     */
    private boolean userPresetTouched;
    /**
     * Set just before a programmatic check of the user preset button so presetListener skips that
     * check; presetListener clears it on every callback, so it skips only one event.
     */
    private boolean suppressPresetEvent;

    /**
     * Applies radio property updates to the controls. A missing property code reads as -1 and
     * falls to the default case, which does nothing.
     */
    private BroadcastReceiver radioUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            if ("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE".equals(intent.getAction())) {
                final Bundle extras = intent.getExtras();
                final int property = extras.getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", -1);
                switch (property) {
                    // Case 20 clears its pending intent and hides the progress bar that
                    // onStopTrackingTouch showed, then falls through to apply the value as a
                    // balance, as case 10 does.
                    case 20:
                        DailyApplication.pendingIntents.remove(20);
                        hideProgressBar();
                        //fall through
                    case 10:
                        // A missing value defaults to 9, which setBalance turns into seek bar
                        // progress 18.
                        setBalance(extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", 9));
                        break;
                    case 5:
                        setLoudness(extras.getBoolean("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD",
                                false));
                        break;
                    case 8:
                        final int factor = extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", 0);
                        // Only checks the preset button without reloading the bars; with no
                        // preceding touch, presetListener does not send this back.
                        checkPreset(factor);
                        break;
                    case 9:
                        final int selectedPreset = extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", 0);
                        // Loads the reported preset's band values into the bars and updates
                        // whether the bars take touch.
                        onRadioPreset(selectedPreset);
                        break;
                    case 22:
                        hideProgressBar();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shared listener for all seven equalizer band bars.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {
            // A user drag on any bar while another preset is active switches to the user preset;
            // the flag keeps presetListener from sending this switch to the radio.
            if (preset != 4 && b) {
                preset = 4;
                suppressPresetEvent = true;
                presetButtons.get(preset).setChecked(true);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // When a drag ends, the user preset's bytes are reloaded and then overwritten with
            // every bar's progress, but only the touched bar's index and value are sent. For
            // example, releasing the third bar at progress 6 calls setBalanceStep(2, 6). The loop
            // needs bandValues to hold at least seven entries.
            if (preset == 4) {
                loadBandValues(4);
                for (int i = 0; i < bandSeekBars.size(); i++) {
                    bandValues[i] = (byte) bandSeekBars.get(i).getProgress();

                }
                setBandValue(bandSeekBars.indexOf(seekBar), seekBar.getProgress());
            }
        }
    };

    private void createPermissionReceiver() {
        // Shows the progress bar only when RadioManager reports metadata ready; onResume calls
        // this last.
        if (radioManager.isMetadataReady()) {
            showProgressBar();
        }
    }

    /**
     * Called from setPreset and from the restoring branch of restoreState after preset is set, so
     * touch interception always matches the current preset.
     */
    private void registerPermissionReceiver() {
        // equalizer bars are editable only with the user preset
        eqBars.setInterceptTouchEvents(preset != 4);
    }

    /**
     * Runs once, because it removes itself on the first layout pass, after the bars have a
     * measured height. It insets the back line on both sides by half the first bar's height: a 48
     * px bar gives 24 px margins.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            eqContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final View line = eqContainer.findViewById(R.id.eqBackLine);
            final SeekBar firstSeekBar = bandSeekBars.get(0);
            final int width = firstSeekBar.getHeight() / 2;
            ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).leftMargin = width;
            ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).rightMargin = width;
            line.requestLayout();
        }
    };

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);

    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the checked button's id to a preset code from 0 to 4 and sends it only after a touch on
     * a preset button. The local variable shadows the preset field, which this listener leaves
     * unchanged. Unchecked callbacks skip the send but still clear suppressPresetEvent.
     */
    private CompoundButton.OnCheckedChangeListener presetListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            if (isChecked && !suppressPresetEvent) {
                int preset = 0;
                switch (buttonView.getId()) {

                    case R.id.audioPresetFlat:
                        preset = 0;
                        break;
                    case R.id.audioPresetClassic:
                        preset = 1;
                        break;
                    case R.id.audioPresetJazz:
                        preset = 2;
                        break;
                    case R.id.audioPresetRock:
                        preset = 3;
                        break;
                    case R.id.audioPresetUser:
                        preset = 4;
                        break;
                }
                Logger.logSilent(AudioSettingsFragment.this, "on preset selection listener. setting preset: " + preset);
                if (userPresetTouched) {
                    radioManager.sendSeekTo(preset);
                }
                // Clearing the flag here means a later programmatic check, such as checkPreset
                // from a broadcast, is not sent back to the radio.
                userPresetTouched = false;
            }
            suppressPresetEvent = false;
        }
    };

    /**
     * Only records a touch-down. Returning false lets the button handle the touch and check
     * itself, and that check reaches presetListener with userPresetTouched already set.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    userPresetTouched = true;
                    break;
            }


            return false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The connection state at creation decides whether onResume starts with the controls
        // enabled.
        audioEnabled = RadioConnectionManager.getInstance().isRadioConnected();
        radioManager = RadioManager.getInstance(getActivity());
        final View view = inflater.inflate(R.layout.settings_audio, container, false);

        bassLabel = view.findViewById(R.id.lbl_eq_bass);
        midLabel = view.findViewById(R.id.lbl_eq_mid);
        highLabel = view.findViewById(R.id.lbl_eq_high);

        leftLabel = view.findViewById(R.id.lbl_left);
        rightLabel = view.findViewById(R.id.lbl_right);

        progressBar = view.findViewById(R.id.progBar);
        eqContainer = view.findViewById(R.id.eqContainer);
        eqContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        eqBars = view.findViewById(R.id.eqBarsContainer);
        bandSeekBars = new ArrayList<>(7);
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar1));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar2));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar3));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar4));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar5));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar6));
        bandSeekBars.add((SeekBar) eqBars.findViewById(R.id.audioSeekbar7));

        final RadioGroup presets = view.findViewById(R.id.audioPresets);
        presetButtons = new ArrayList<>(5);
        presetButtons.add((RadioButton) presets.findViewById(R.id.audioPresetFlat));
        presetButtons.add((RadioButton) presets.findViewById(R.id.audioPresetClassic));
        presetButtons.add((RadioButton) presets.findViewById(R.id.audioPresetJazz));
        presetButtons.add((RadioButton) presets.findViewById(R.id.audioPresetRock));
        presetButtons.add((RadioButton) presets.findViewById(R.id.audioPresetUser));

        balanceSeekBar = view.findViewById(R.id.audioBalanceSeekbar);

        loudnessLabel = view.findViewById(R.id.audioLoudnessLabel);
        loudnessSwitch = view.findViewById(R.id.audioLoudnessSwitch);

        // Only the preset is saved; the restoring flag tells restoreState to reuse it instead of
        // asking RadioManager.
        if (savedInstanceState != null) {
            preset = savedInstanceState.getInt("preset", 0);
            restoring = true;
        }

        return view;
    }

    @Override
    public void onPause() {
        // Paired with registerListener in onResume, so the fragment is registered only while
        // resumed.
        ConnectionPropagator.unregisterListener(this);

        super.onPause();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResume() {
        super.onResume();

        //this is displayed in case the intent was received at some point between
        //  onReceive and onResume
        final Intent remove = DailyApplication.pendingIntents.get(20);
        // Clearing the entry and hiding the bar here mirrors case 20 of radioUpdateReceiver, so a
        // finish signal that arrived outside the receiver's window does not leave the progress bar
        // visible.
        if (remove != null) {
            DailyApplication.pendingIntents.remove(20);
            Logger.logSilent("BROADFIX", "RADIO_PROP_FINISHED_SET_BALANCE intent detected onResume");
            hideProgressBar();
        }

        // Listeners are attached only here, after restoreState in onStart has already checked
        // buttons and set bars.
        for (int i = 0; i < presetButtons.size(); i++) {
            final RadioButton button = presetButtons.get(i);
            button.setOnCheckedChangeListener(presetListener);
            button.setOnTouchListener(touchListener);
        }
        for (int i = 0; i < bandSeekBars.size(); i++) {
            bandSeekBars.get(i).setOnSeekBarChangeListener(seekBarListener);
        }

        // DOWN and UP are consumed, so the switch never toggles itself. UP only calls toggleLoudness, and
        // the checked state follows setLoudness from broadcasts and restoreState.
        loudnessSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                final int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        radioManager.toggleLoudness();
                        return true;
                }

                return false;
            }
        });
        // The balance bar uses the fragment's own SeekBar callbacks, of which only
        // onStopTrackingTouch does anything.
        balanceSeekBar.setOnSeekBarChangeListener(AudioSettingsFragment.this);

        // Shows progress while the radio is connected but RadioManager is not yet initialized.
        if (!radioManager.isInitialized() && audioEnabled) {
            showProgressBar();
        }
        setControlsEnabled(audioEnabled);
        ConnectionPropagator.registerListener(this);

        createPermissionReceiver();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved so that after recreation restoreState can reapply the band values of the same
        // preset.
        outState.putInt("preset", preset);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Radio updates are received only between onStart and onStop; restoreState runs after
        // registration so the controls start from RadioManager's values.
        broadcastManager.registerReceiver(radioUpdateReceiver, new IntentFilter(
                "MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE"));
        restoreState();
    }

    @Override
    public void onStop() {
        // Null only if onStart never ran.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(radioUpdateReceiver);
        }
        super.onStop();
    }

    private void restoreState() {
        // Loudness is read from RadioManager in both branches, even when restoring.
        loudnessSwitch.setChecked(radioManager.isLoudnessOn());

        if (!restoring) {
            //get stored value
            preset = radioManager.getEqPreset();
            presetButtons.get(preset).setChecked(true);
            setPreset(preset);
            setBalance(radioManager.getTargetBalance());
        } else {

            // After recreation only bar touch interception and bandValues are refreshed from the
            // saved preset; buttons and bars are not set here.
            registerPermissionReceiver();
            loadBandValues(preset);
        }
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // The progress bar is hidden again by a broadcast with property 20 or 22. Progress is
        // shifted back by 9, so progress 12 sends balance 3 and progress 0 sends -9.
        showProgressBar();
        radioManager.setTargetBalance(seekBar.getProgress() - 9);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {
    }

    private void checkPreset(final int factor) {
        // A factor outside 0 to 4 throws IndexOutOfBoundsException.
        presetButtons.get(factor).setChecked(true);
    }

    private void onRadioPreset(final int factor) {
        setPreset(factor);
    }

    /**
     * Copies each band byte into the matching bar, so bandValues must not be longer than the seven
     * bars.
     */
    private void setPreset(final int factor) {
        preset = factor;
        loadBandValues(factor);

        registerPermissionReceiver();
        for (int i = 0; i < bandValues.length; i++) {
            bandSeekBars.get(i).setProgress(bandValues[i]);
        }
    }

    private void setControlsEnabled(final boolean enable) {
        // Skips the controls when the views have not been found yet.
        if (loudnessSwitch != null) {
            for (final View rb : presetButtons) {
                rb.setEnabled(enable);
            }
            for (final View sb : bandSeekBars) {
                sb.setEnabled(enable);
            }
            loudnessSwitch.setEnabled(enable);
            loudnessLabel.setEnabled(enable);
            balanceSeekBar.setEnabled(enable);
        }

        // Disabling also hides the progress bar and sets every label to a fixed grey colour;
        // enabling sets them to white.
        if (!enable) {
            hideProgressBar();
            bassLabel.setTextColor(Color.parseColor("#84878b"));
            midLabel.setTextColor(Color.parseColor("#84878b"));
            highLabel.setTextColor(Color.parseColor("#84878b"));
            leftLabel.setTextColor(Color.parseColor("#84878b"));
            rightLabel.setTextColor(Color.parseColor("#84878b"));

        } else {

            bassLabel.setTextColor(Color.parseColor("#FFFFFF"));
            midLabel.setTextColor(Color.parseColor("#FFFFFF"));
            highLabel.setTextColor(Color.parseColor("#FFFFFF"));
            leftLabel.setTextColor(Color.parseColor("#FFFFFF"));
            rightLabel.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    @Override
    public void onVisibilityChanged(final boolean visible) {
        // Visibility is taken as the audio-enabled state, so hiding the panel disables all
        // controls and hides the progress bar.
        audioEnabled = visible;

        if (!radioManager.isInitialized() && visible) {
            showProgressBar();
        }
        setControlsEnabled(visible);
    }

    @Override
    public void onSectionClosing() {
    }

    @Override
    public void onReset() {
        Logger.logSilent(this, "setHelpTags");
    }

    private void loadBandValues(final int factor) {
        // Replaces bandValues with the array RadioManager returns for this preset code.
        bandValues = radioManager.getBandPresetBytes(factor);
    }

    private void setBandValue(final int i, final int value) {
        // Sends one band's value through RadioManager.setBalanceStep, with the bar index from 0 to
        // 6.
        radioManager.setBalanceStep(i, value);
    }

    private void setLoudness(final boolean loudness) {
        loudnessSwitch.setChecked(loudness);
    }

    private void setBalance(final int balance) {
        Logger.logSilent(this, "updateAudioBalance: " + balance);
        // Balance is shown with an offset of 9, so balance -3 becomes progress 6 and 0 becomes 9;
        // onStopTrackingTouch subtracts the same offset.
        balanceSeekBar.setProgress(balance + 9);
    }
}
