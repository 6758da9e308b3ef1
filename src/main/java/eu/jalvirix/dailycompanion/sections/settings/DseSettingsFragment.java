/*
 * A settings page for the driving-style manager: nickname editing with OK and Cancel buttons, a
 * trip closure time seek bar, a calculation switch, and trip history deletion after a confirm
 * dialog. dseManager is fetched in onCreateView and used by almost every handler afterwards.
 * Status broadcasts are received between onStart and onStop and re-run refreshPcmState.
 * Confirm-dialog results and page-selected broadcasts are received between onResume and onPause.
 * Listeners are attached in onViewCreated, after onCreateView has filled in the initial values, so
 * filling them does not write anything back to the manager.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.help2.PanelListener;
import app.log.Logger;
import app.prefs.GlobalProperties;
import app.storage.BroadcastSender;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.TabbedSectionFragment;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

import com.dorvera.businessup.R;

public class DseSettingsFragment extends PermissionFragment implements PanelListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * The last stored nickname; updateButtonsEnabled compares the field text against it.
     */
    private String savedNickname;
    private EditText nicknameField;
    private TextView closeTripMessage;
    private SeekBar tripTimeSeekBar;
    private String tripClosureFormat;
    private LocalBroadcastManager localBroadcastManager;
    private View okButton;
    private View cancelButton;
    private int minTripTime = 10;
    private int maxTripTime = 480;
    // Seek bar progress 0 maps to minTripTime
    private int seekRange = maxTripTime - minTripTime;
    private Switch calculationSwitch;
    private Switch audioNotificationsSwitch;

    private DseManager dseManager;

    /**
     * Runs only after the user confirms the delete-history dialog and deletes the stored trip
     * archive. A NullPointerException from the delete is logged instead of propagating.
     */
    private void createPermissionReceiver()
    {
        try
        {
            dseManager.deleteTripArchive();
        }
        catch(NullPointerException ex)
        {
            Logger.logException(this, "Error deleting dse trip archive!!!", ex);

        }
   }

    /**
     * Moves the seek bar to the stored closure time, for example stored 60 gives progress 50. It
     * is called only on first creation; a recreated seek bar keeps its restored progress.
     */
    private void registerPermissionReceiver()
    {
        int tripClosureTime = dseManager.getTripClosureTime();
        tripTimeSeekBar.setProgress(tripTimeToProgress(tripClosureTime));
    }

    /**
     * Either status action can change GlobalProperties.isPcmPresent, so both re-run
     * refreshPcmState.
     */
    private BroadcastReceiver btrStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null)
            {
                String action = intent.getAction();
                if(action != null && ("BC_PCM_PRESENT_NOTIFICATION".equals(action) || "BC_ON_BTR_CONNECTION_STATUS_CHANGE"
                        .equals(action)))
                {
                    refreshPcmState();
                }
            }
        }
    };

    /**
     * Every edit re-evaluates the OK and Cancel buttons against the stored nickname.
     */
    private TextWatcher nicknameWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            updateButtonsEnabled(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * Receives the result that SettingsConfirmDialog broadcasts with the action and extra names
     * passed in onClick. The extra is true only for the dialog's yes button, and only then is
     * history deleted.
     */
    private BroadcastReceiver dseConfirmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if("BROADCAST_DSE_CONFIRM_DIALOG".equals(intent.getAction()))
            {
                boolean confirmed = intent.getBooleanExtra("BROADCAST_EXT_DASH_EXTRA_CONFIRMED", false);

                if(confirmed)
                {
                    DseSettingsFragment.this.createPermissionReceiver();
                }
            }
        }
    };

    /**
     * Despite its name, this reacts to page-selected broadcasts. Selecting any page other than
     * position 1, including a missing extra (-1), hides the soft keyboard.
     */
    private BroadcastReceiver pcmReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && TabbedSectionFragment.PAGE_SELECTED_ACTION.equals(intent.getAction()))
            {
                int pos = intent.getIntExtra(TabbedSectionFragment.PAGE_POS_EXTRA, -1);
                if(1 != pos)
                {
                    BroadcastSender.hideKeyboard(getActivity());
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Fetches the manager again after the activity exists; onCreateView has already set it
        // once.
        dseManager = DseManager.getInstance(getActivity());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
    {
        // The manager calls run off the main thread while a progress indicator is shown. When
        // enabling, calculation is prepared and restarted before the flag is stored. hideProgress
        // is posted to the main looper because view changes must happen on the UI thread.
        if(buttonView.getId() == R.id.calculationEnabledSwitch)
        {
            showProgress();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isChecked)
                    {
                        dseManager.prepareCalculation();
                        dseManager.restartCalculation();
                    }
                    dseManager.setCalculationEnabled(isChecked);

                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideProgress();
                        }
                    });
                }
            }).start();

        }
        else
        {
            // Only the two switches register this listener, so this branch handles the audio
            // notifications switch.
            dseManager.setAudioNotificationsEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        int vId = v.getId();
        // The keyboard is hidden on every click, whichever button was pressed.
        BroadcastSender.hideKeyboard(getActivity());
        if(vId == R.id.dseNicknameOkBtn)
        {
            saveNickname();
        }
        else if(vId == R.id.dseNicknameCancelBtn)
        {
            // Putting the stored nickname back fires the text watcher, which then recomputes both
            // buttons.
            okButton.setEnabled(false);
            nicknameField.setText(dseManager.getNickname());
        }
        else if(dseManager.hasTripHistory())
        {
            SettingsConfirmDialog.showConfirmDialog(getChildFragmentManager(), R.string.settings_dse_delete_history, 1, 1,
                    "BROADCAST_DSE_CONFIRM_DIALOG", "BROADCAST_EXT_DASH_EXTRA_CONFIRMED", "BROADCAST_EXTRA_DIALOG_ID");
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        dseManager = DseManager.getInstance(getActivity());
        View rootView = inflater.inflate(R.layout.settings_dse, container, false);


        okButton = rootView.findViewById(R.id.dseNicknameOkBtn);
        okButton.setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.dseNicknameCancelBtn);
        cancelButton.setOnClickListener(this);

        rootView.findViewById(R.id.deleteDseHistoryBtn).setOnClickListener(this);

        calculationSwitch = (Switch)rootView.findViewById(R.id.calculationEnabledSwitch);
        audioNotificationsSwitch = (Switch)rootView.findViewById(R.id.audioNotificationsSwitch);

        nicknameField = (EditText)rootView.findViewById(R.id.dseNickNameField);
        // Done with text saves the nickname. Done on an empty field shows a toast and restores the
        // stored nickname. Returning false leaves the action unconsumed, so the default Done
        // handling still runs.
        nicknameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(!TextUtils.isEmpty(nicknameField.getText()))
                    {
                        saveNickname();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.settings_dse_no_nickname_message), Toast.LENGTH_SHORT).show();
                        nicknameField.setText(dseManager.getNickname());
                    }
                }
                return false;
            }
        });

        View timeContainer = rootView.findViewById(R.id.tripClosureContainer);
        closeTripMessage = (TextView)timeContainer.findViewById(R.id.closeTripMsgTextView);
        tripTimeSeekBar = (SeekBar)timeContainer.findViewById(R.id.dseTripTimeSeekBar);

        // The seek bar runs from 0 to seekRange; progressToTripTime adds minTripTime back.
        tripTimeSeekBar.setMax(seekRange);

        savedNickname = dseManager.getNickname();
        tripClosureFormat = getString(R.string.settings_dse_trip_closure);

        // Initial values are written only on first creation. After recreation the views' restored
        // state supplies them, and onResume refreshes the label and buttons from it.
        if(savedInstanceState == null)
        {
            nicknameField.setText(savedNickname);
            audioNotificationsSwitch.setChecked(dseManager.isAudioNotificationsEnabled());
            registerPermissionReceiver();
        }

        // The audio notifications row is hidden. Its stored state is still loaded into the switch
        // above.
        ViewGroup swParent = (ViewGroup)audioNotificationsSwitch.getParent();
        swParent.setVisibility(View.GONE);

        LinearLayout calculationContainer = (LinearLayout)calculationSwitch.getParent();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)calculationContainer.getLayoutParams();
        // The calculation row keeps its width and height but gets twice its layout weight, for
        // example 1 becomes 2.
        LinearLayout.LayoutParams updatedParams = new LinearLayout.LayoutParams(params.width, params.height, 2 * params.weight);
        calculationContainer.setLayoutParams(updatedParams);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // localBroadcastManager is assigned in onStart; the check skips unregistering if it was
        // never set.
        if(localBroadcastManager != null)
        {
            localBroadcastManager.unregisterReceiver(dseConfirmReceiver);
            localBroadcastManager.unregisterReceiver(pcmReceiver);
        }
        ConnectionPropagator.unregisterListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags refresh the label here. Programmatic setProgress calls are covered by
        // onResume, which formats the label from the current progress.
        if(fromUser)
            updateTripTimeLabel(progress);
    }

    /**
     * Relies on localBroadcastManager, which onStart assigns before onResume runs. It resyncs the
     * buttons, the label and the PCM-dependent controls each time the page returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        localBroadcastManager.registerReceiver(dseConfirmReceiver, new IntentFilter("BROADCAST_DSE_CONFIRM_DIALOG"));
        localBroadcastManager.registerReceiver(pcmReceiver, new IntentFilter(TabbedSectionFragment.PAGE_SELECTED_ACTION));
        updateButtonsEnabled(nicknameField.getText().toString());
        updateTripTimeLabel(tripTimeSeekBar.getProgress());
        refreshPcmState();
        ConnectionPropagator.registerListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        localBroadcastManager = DailyApplication.getInstance().getBroadcastManager();
        IntentFilter filter = new IntentFilter("BC_ON_BTR_CONNECTION_STATUS_CHANGE");
        filter.addAction("BC_PCM_PRESENT_NOTIFICATION");
        localBroadcastManager.registerReceiver(btrStatusReceiver, filter);
    }

    @Override
    public void onStop()
    {
        localBroadcastManager.unregisterReceiver(btrStatusReceiver);
        super.onStop();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Nothing to do
    }

    /**
     * The closure time is saved once, when the drag ends, rather than on every progress step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        int progress = seekBar.getProgress();
        updateTripTimeLabel(progress);
        saveTripTime(progress);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Attached only now, after onCreateView set the initial states, so those writes do not
        // trigger saves or the calculation thread.
        calculationSwitch.setOnCheckedChangeListener(this);
        audioNotificationsSwitch.setOnCheckedChangeListener(this);
        nicknameField.addTextChangedListener(nicknameWatcher);
        tripTimeSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {

    }

    @Override
    public void onSectionClosing()
    {

    }

    @Override
    public void onReset()
    {
        Logger.logSilent(this, "setHelpTags");
    }

    /**
     * OK is enabled only for non-empty text that differs from savedNickname. Cancel is updated
     * only for non-empty text, so clearing the field leaves Cancel as it was. With a saved
     * nickname "Ann", typing "Anna" enables both buttons, and returning to "Ann" disables both.
     */
    private void updateButtonsEnabled(String currentNick)
    {
        boolean enabled = !TextUtils.isEmpty(currentNick) && !currentNick.equals(savedNickname);
        okButton.setEnabled(enabled);
        if(!TextUtils.isEmpty(currentNick))
        {
            cancelButton.setEnabled(enabled);
        }
    }

    private void updateTripTimeLabel(int progress)
    {
        // For example, progress 50 gives 60, which is formatted into the closure message as a
        // string.
        int prettyTripClosureMinutes = progressToTripTime(progress);
        closeTripMessage.setText(String.format(tripClosureFormat, String.valueOf(prettyTripClosureMinutes)));
    }

    private void saveNickname()
    {
        String nick = nicknameField.getText().toString();
        // Empty text is ignored. Otherwise both buttons are disabled, and savedNickname is updated
        // so later comparisons use the new value.
        if(!TextUtils.isEmpty(nick))
        {
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            savedNickname = nick;
            dseManager.setNickname(nick);
        }
    }

    private void saveTripTime(int progress)
    {
        int val = progressToTripTime(progress);
        dseManager.setTripClosureTime(val);
    }

    /**
     * Maps progress to closure time: 0 gives 10, 50 gives 60 and 470 gives 480. Anything above
     * seekRange is clamped to maxTripTime.
     */
    private int progressToTripTime(int progress)
    {
        if(progress == 0)
        {
            return minTripTime;
        }
        if(progress > seekRange)
        {
            return maxTripTime;
        }
        return progress + minTripTime;
    }

    /**
     * The inverse of progressToTripTime. Values below minTripTime map to 0. Values above
     * maxTripTime give more than seekRange, which SeekBar.setProgress limits to the bar's max.
     */
    private int tripTimeToProgress(int tripTime)
    {
        if(tripTime < minTripTime)
        {
            return 0;
        }
        return tripTime - minTripTime;
    }

    private void refreshPcmState()
    {
        // With PCM present, the listener is removed before the switch is forced on, so
        // onCheckedChanged and its background thread do not run. The row and the seek bar then
        // show a toast on click.
        if(GlobalProperties.isPcmPresent())
        {
            calculationSwitch.setEnabled(false);
            calculationSwitch.setOnCheckedChangeListener(null);
            calculationSwitch.setChecked(true);
            ((View)calculationSwitch.getParent()).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(DailyApplication.getInstance(), "PCM present", Toast.LENGTH_SHORT).show();
                }
            });

            tripTimeSeekBar.setEnabled(false);
            tripTimeSeekBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Toast.makeText(DailyApplication.getInstance(), "PCM present", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            // Without PCM the switch reflects the stored state and the row click handler is
            // cleared. The listener is off while the stored state is shown, as above.
            calculationSwitch.setEnabled(true);
            calculationSwitch.setOnCheckedChangeListener(null);
            calculationSwitch.setChecked(dseManager.isCalculationEnabled());
            calculationSwitch.setOnCheckedChangeListener(this);
            ((View)calculationSwitch.getParent()).setOnClickListener(null);

            // Re-enables the seek bar disabled in the PCM branch. Its click listener is left in
            // place.
            tripTimeSeekBar.setEnabled(true);
        }
    }
}
