/*
 * A fragment with two tabs in a ViewFlipper: child 0 holds the radio controls (RadioControls) and
 * child 1 holds the media player (MediaPlayerView). A local broadcast receiver reads a property id
 * and a value from each radio update and passes the value to one of the two layouts. The chosen
 * tab is kept in BroadcastSender's static slot. On first open, the tab is chosen from the
 * connection state and the current audio source. The layouts are built in onCreateView using the
 * source restored in onCreate. onStart registers the receiver and attaches the player, and onStop
 * undoes both. The media tab needs READ_EXTERNAL_STORAGE before it activates and loads the
 * library.
 */
package eu.jalvirix.dailycompanion.sections.model;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.radio.connection.RadioConnectionManager;
import model.Message2;
import app.log.AppPreferences;
import app.log.Logger;
import app.storage.BroadcastSender;
import app.storage.ContentObserverManager;
import app.storage.PermissionUtil;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.activity.BaseActivity;
import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.media.MediaPlayerView;
import eu.jalvirix.dailycompanion.sections.media.RadioControls;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager.Band;
import eu.jalvirix.dailycompanion.sections.radio.core.RadioManager.SourceType;

public class MultimediaSection extends PermissionFragment implements View.OnClickListener {

    /**
     * Bundle key for the current source; onSaveInstanceState writes it and restoreSource reads it
     * back.
     */
    private static String SECTION_KEY = "MULTIMEDIA_MEDIA_SECTION";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onStart and cleared in onStop, so onStop unregisters the receiver only if it was
     * registered.
     */
    private boolean receiverRegistered;

    private ImageView radioButton;
    private ImageView mediaButton;
    private ViewFlipper viewFlipper;

    private RadioConnectionManager radioConnection;
    private RadioManager sourceController;
    /**
     * Source passed to MediaPlayerView; it comes from saved state, from the first-open choice in
     * onCreateView, or is copied back from the media layout in onStop.
     */
    private SourceType currentSource;
    // 0 = radio tab, 1 = media tab
    private int selectedTab;
    /**
     * Connection state, read once in onCreateView and updated by onVisibilityChanged; it decides
     * which radio and media controls are enabled.
     */
    private boolean connected;

    private RadioControls radioLayout;
    private MediaPlayerView mediaLayout;

    @Override
    public BaseActivity.FrameType getBackgroundType() {
        return BaseActivity.FrameType.HOME_AND_SETTINGS;
    }

    public void showLoading() {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    /**
     * Only two buttons register this listener, so any view other than the radio button is the
     * media button. Both paths then send a help-layout-changed broadcast with no extras.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(radioButton)) {
            selectTab(0, true);
        } else {
            selectTab(1, true);
        }
        BroadcastSender.send(getActivity(), "ON_HELP_LAYOUT_CHANGED", null);
    }

    /**
     * Ignores every action except the radio update. The property id picks the handler, and the
     * value always sits under the same extra key, with a type that depends on the id.
     */
    private BroadcastReceiver radioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The default -1 matches no case, so an update without an id is dropped. For
                // example, id 0 reads a double frequency for the radio layout, and id 12 reads an
                // int for setMediaTrackIndex.
                switch (extras.getInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", -1)) {
                    case 1:
                        // Shows "---" when the update carries no text.
                        updateRadioText(extras.getString("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", "---"));
                        break;
                    case 0:
                        setRadioFrequency(extras.getDouble("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", 0));
                        break;
                    case 2:
                        setRadioState((Band) extras.getSerializable("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                    case 13:
                        onRadioStop();
                        break;
                    case 19:
                        onRadioStart();
                        break;
                    case 6:
                        setMediaSource((SourceType) extras.getSerializable("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                    case 12:
                        setMediaTrackIndex(extras.getInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                    case 16:
                        setMediaInfo((Message2) extras.getSerializable("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                    case 7:
                        onMediaStop();
                        break;
                    case 11:
                        setMediaMuted(extras.getBoolean("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", false));
                        break;
                    case 17:
                        updateMediaTotalTime(extras.getString("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                    case 15:
                        setMediaShuffle(extras.getBoolean("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", false));
                        break;
                    case 14:
                        setMediaTitle(extras.getString("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD"));
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because the media layout is built with currentSource.
        restoreSource(savedInstanceState);
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logSilent(this, "on onCreateView");

        View rootView = null;

        // With no activity or inflater, null is returned and neither layout is built.
        if (getActivity() != null && inflater != null) {
            Context context = getActivity().getApplicationContext();

            AppPreferences appPreferences = AppPreferences.getInstance(DailyApplication.getInstance());
            // The media layout is built before inflation, using the source restored in onCreate;
            // its views are attached later through showIn.
            mediaLayout = new MediaPlayerView(this, appPreferences, currentSource);

            radioConnection = RadioConnectionManager.getInstance();
            connected = radioConnection.isRadioConnected();
            rootView = inflater.inflate(R.layout.multimedia_main_layout, container, false);
            radioButton = rootView.findViewById(R.id.mmRadioBtn);
            mediaButton = rootView.findViewById(R.id.mmMediaBtn);
            radioButton.setOnClickListener(this);
            mediaButton.setOnClickListener(this);
            // The radio tab is the inflated default; onViewCreated switches to the media tab when
            // needed.
            radioButton.setSelected(true);
            // The radio tab can only be clicked while connected.
            radioButton.setEnabled(connected);

            sourceController = RadioManager.getInstance(context);
            viewFlipper = rootView.findViewById(R.id.viewFlipper);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));

            // Landscape only: the radio page's container gets a listener that fixes its height
            // once its buttons have been measured.
            if (getActivity().getResources().getBoolean(R.bool.landscape)) {
                this.container = viewFlipper.getChildAt(0).findViewById(R.id.container1);
                this.container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            // -1 means no tab is stored, either on first open or after onSectionClosing cleared
            // it.
            int savedTab = BroadcastSender.getSelectedTab();
            if (savedTab != -1) {
                selectedTab = savedTab;
            } else { //first open

                // Connected with audio source RADIO gives tab 0 with MEDIA for the media layout.
                // Connected with any other source gives tab 1 with that source. Not connected
                // gives tab 1 and keeps the restored source.
                if (connected) {
                    SourceType src = sourceController.getAudioSource();
                    if (src == SourceType.RADIO) {
                        selectedTab = 0;
                        currentSource = SourceType.MEDIA;
                    } else {
                        selectedTab = 1;
                        currentSource = src;
                    }
                } else {
                    selectedTab = 1;
                }
                // Stores the chosen tab, so later view creations take the saved-tab branch
                // instead.
                setAudioFocus(true);
            }


            radioLayout = new RadioControls(viewFlipper.getChildAt(0), context, connected);

            mediaLayout.showIn(viewFlipper.getChildAt(1), currentSource, connected);

        }
        return rootView;
    }


    /**
     * Releases the media player when the fragment leaves its activity, if the layout was ever
     * built.
     */
    @Override
    public void onDetach() {
        Logger.logSilent(this, "on onDetach");

        super.onDetach();
        if (mediaLayout != null) {
            Logger.logSilent(this, "calling mediaControllerLayout.releasePlayerUiResources()");
            mediaLayout.releasePlayer();
        }
    }

    /**
     * Applies the stored connection flag to both layouts each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        radioLayout.setActive(connected);
        mediaLayout.setSourceEnabled(connected);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logSilent(this, "on onSaveInstanceState");
        // Prefers the media layout's source, since the user may have changed it there; the field
        // is used only when no layout exists.
        outState.putSerializable(SECTION_KEY, mediaLayout != null ? mediaLayout.getCurrentSource() : currentSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The broadcast manager is created once and reused across start/stop cycles.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        }
        broadcastManager.registerReceiver(radioReceiver,
                new IntentFilter("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE"));
        receiverRegistered = true;
        // Attaches the player after the receiver is in place; onStop detaches it.
        mediaLayout.attachPlayer();
    }

    @Override
    public void onStop() {
        Logger.logSilent(this, "on onStop");

        // Order in onStop: detach the player, unregister the receiver, then copy the media
        // layout's source back so a later save or recreation sees it.
        mediaLayout.detachPlayer();
        if (broadcastManager != null && receiverRegistered) {
            broadcastManager.unregisterReceiver(radioReceiver);
        }
        receiverRegistered = false;
        this.currentSource = mediaLayout.getCurrentSource();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.logSilent(this, "on onViewCreated");
        // Tab 0 already matches the inflated state, so only the media tab needs switching. Passing
        // false keeps the source controller from being asked to change source during view setup.
        if (selectedTab != 0) {
            selectTab(selectedTab, false);
        }
    }



    private void setRadioFrequency(double frequency) {
        if (radioLayout != null) {
            radioLayout.setFrequency(frequency);
        }
    }

    private void updateRadioText(String text) {
        if (radioLayout != null) {
            radioLayout.setStationLabel(text);
        }
    }

    private void setRadioState(Band band) {
        if (radioLayout != null) {
            radioLayout.setBand(band);
        }
    }

    /**
     * Stores the new connection state and applies it to the radio button, the media source control
     * and the radio controls. Views not yet built are skipped.
     */
    @Override
    public void onVisibilityChanged(boolean connected) {
        Logger.logSilent(this, "onBTConnectionChange called! - is new status connected? " + connected);
        this.connected = connected;
        if (this.radioButton != null) {
            this.radioButton.setEnabled(this.connected);
        }
        if (this.mediaLayout != null) {
            this.mediaLayout.setSourceEnabled(connected);
        }
        if (this.radioLayout != null) {
            this.radioLayout.setControlsEnabled(connected);
        }
    }

    /**
     * Records the tab and switches the flipper and button states only when a different child is
     * shown. Each time the media tab is chosen, storage permission is checked. If granted, the
     * media layout is activated, its library is loaded, and an observer is registered on external
     * audio. If not, permission is requested and the media layout stays inactive until
     * onPermissionsResult. Finally the tab is stored through setAudioFocus.
     */
    private void selectTab(int index, boolean notifyActivity) {
        selectedTab = index;

        // Choosing tab 0 while it is already shown leaves the flipper and buttons as they are.
        if (index == 0 && viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setDisplayedChild(0);
            mediaButton.setSelected(false);
            radioButton.setSelected(true);
        } else if (index == 1) {
            if (viewFlipper.getDisplayedChild() != 1) {
                viewFlipper.setDisplayedChild(1);
                mediaButton.setSelected(true);
                radioButton.setSelected(false);
            }
            if (!PermissionUtil.INSTANCE.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestAppPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                mediaLayout.setActive(false);
            } else {
                mediaLayout.setActive(true);
                mediaLayout.loadLibrary(true);
                ContentObserverManager.INSTANCE.registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
        }
        // Checks the live connection rather than the field. Only user clicks pass true, so only
        // they change the source controller's source.
        if (radioConnection.isRadioConnected() && notifyActivity) {
            setSourceTab(index);
        }
        setAudioFocus(true);
    }

    /**
     * Index 0 requests the radio source; any other index asks the controller for its previous
     * source.
     */
    private void setSourceTab(int index) {
        if (index == 0) {
            sourceController.requestRadioSource();
        } else {
            sourceController.selectPreviousSource();
        }
    }

    /**
     * Cleans up the media layout and clears the stored tab, so the next view creation runs the
     * first-open choice again.
     */
    @Override
    public void onSectionClosing() {
        Logger.logSilent(this, "on onSectionClosing");

        if (mediaLayout != null) {
            Logger.logSilent(this, "calling mediaControllerLayout.cleanUpIfNecessary()");
            mediaLayout.cleanUp();
        }
        setAudioFocus(false);
    }

    /**
     * Reapplies help tags on both layouts, so both must already be built.
     */
    @Override
    public void onReset() {
        radioLayout.setHelpTags();
        mediaLayout.applyHelpTags();
    }

    /**
     * Passes the received int to the media layout's repeat-mode setter.
     */
    private void setMediaTrackIndex(int trackIndex) {
        if (mediaLayout != null) {
            mediaLayout.setRepeatMode(trackIndex);
        }
    }

    /**
     * Passes the received Message2 to the media layout as a USB song change.
     */
    private void setMediaInfo(Message2 metaData) {
        if (mediaLayout != null) {
            mediaLayout.onUsbSongChanged(metaData);
        }
    }

    /**
     * Passes the received source to the media layout.
     */
    private void setMediaSource(SourceType source) {
        if (mediaLayout != null) {
            mediaLayout.onSourceUpdated(source);
        }
    }

    /**
     * Runs on each layout pass until prevFreqBtn has a nonzero height, then removes itself so it
     * acts once. It sets the container height to that height plus the vertical padding: 120 plus 8
     * top and 8 bottom gives 136. The container's params must be LinearLayout.LayoutParams for the
     * cast.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Logger.logSilent(MultimediaSection.this, "(landscape) - on view tree observer called");
            int height = MultimediaSection.this.container.findViewById(R.id.prevFreqBtn).getHeight();
            if (height > 0) {
                Logger.logSilent(MultimediaSection.this, "** view tree observe  setting background height to fix layout ");

                MultimediaSection.this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) MultimediaSection.this.container.getLayoutParams();
                lp.height = container.getPaddingBottom() + container.getPaddingTop() + height;
                MultimediaSection.this.container.requestLayout();
            }
        }
    };
    /**
     * Only stores the selected tab in BroadcastSender or clears it there; no other audio call is
     * made here.
     */
    private void setAudioFocus(boolean isGainFocus) {
        if (isGainFocus) {
            BroadcastSender.setSelectedTab(selectedTab);
        } else {
            BroadcastSender.clearSelectedTab();
        }
    }

    /**
     * A null bundle means first creation and gives MEDIA. A saved bundle without the key gives
     * null.
     */
    private void restoreSource(Bundle savedInstanceState) {
        this.currentSource = savedInstanceState != null ? (SourceType) savedInstanceState.getSerializable(SECTION_KEY) :
                // first creation defaults to MEDIA
                SourceType.MEDIA;
    }

    /**
     * Set only in landscape and read only by layoutListener.
     */
    private View container;

    /**
     * On a media stop update, the media layout's USB control is enabled.
     */
    private void onMediaStop() {
        if (mediaLayout != null) {
            mediaLayout.enableUsb();
        }
    }

    /**
     * On a radio start update, the DAB text is refreshed.
     */
    private void onRadioStart() {
        if (radioLayout != null) {
            radioLayout.refreshDabText();
        }
    }

    /**
     * On a radio stop update, the band is reloaded.
     */
    private void onRadioStop() {
        if (radioLayout != null) {
            radioLayout.reloadBand();
        }
    }

    private void setMediaMuted(boolean isMuted) {
        if (mediaLayout != null) {
            // Property 11 carries the radio's USB shuffle state.
            mediaLayout.setShuffleMode(isMuted);
        }
    }

    /**
     * Logs the time string and passes it on unchanged.
     */
    private void updateMediaTotalTime(String timeStamp) {
        Logger.logSilent(this, "MultimediaSection Callback - notifyMediaTotalTrackTime: " + timeStamp);
        if (mediaLayout != null) {
            mediaLayout.onTotalTimeChanged(timeStamp);
        }
    }

    private void setMediaShuffle(boolean isShuffled) {
        if (mediaLayout != null) {
            // Property 15 carries whether the radio's USB source plays.
            mediaLayout.setUsbPlaying(isShuffled);
        }
    }

    private void setMediaTitle(String trackTitle) {
        if (mediaLayout != null) {
            // Property 14 carries the elapsed time of the USB track (h:mm:ss).
            mediaLayout.updateUsbProgress(trackTitle);
        }
    }

    /**
     * permissions and grantResults are parallel arrays matched by index. Only the storage entry is
     * acted on, using the same grant steps as selectTab, or deactivating the media layout on
     * denial.
     */
    @Override
    protected void onPermissionsResult(String[] permissions, int[] grantResults) {
        super.onPermissionsResult(permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mediaLayout.setActive(true);
                    mediaLayout.loadLibrary(true);
                    ContentObserverManager.INSTANCE.registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                } else {
                    mediaLayout.setActive(false);
                }
            }
        }
    }
}
