/*
 * Connects the app's audio screens to the radio unit's controllers. UI requests become controller
 * commands, and each command runs on a new background thread. Radio callbacks become cached state
 * and local broadcasts. Callbacks update band, frequency, source, balance, EQ, presets and USB
 * metadata, usually only when a value changes, and then send an intent carrying a numeric field id
 * and a typed value. A single instance is created lazily through getInstance and registers itself
 * as the connection listener. Storing a preset into another preset set runs as a multi-step
 * sequence that later frequency, DAB list and DAB station callbacks move forward.
 */
package eu.jalvirix.dailycompanion.sections.radio.core;

import model.Header;
import model.Message2;
import model.SelectableItem;
import app.log.Logger;
import app.radio.connection.RadioConnectionManager;
import app.drive.data.RadioStation;

import app.media.listview.AudioListener;
import app.media.listview.ListEntry;
import app.media.listview.MediaItemInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralelix.sdk.core.ApplicationContextException;
import com.belvanor.radiosdk.DDCConnectionListener;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.media.FrequencyRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Communication logic used by the radio and the other audio-related widgets.
 * <p>
 * It covers frequencies, USB, AUX, DAB, metadata, musical tracks, albums, etc.
 */
@SuppressWarnings({"CanBeFinal", "PWS_POSSIBLE_WRONG_SYNCHRONIZATION_ON_FIELD"})
public class RadioManager implements DDCConnectionListener, AudioListener {

    // Page sizes for searches: preset searches in buildPresetLabel, station searches in
    // sendBandRecall, and USB media list pages in sendPresetSelect. They are public, static and
    // not final, so any caller can change them for every later search.
    public static int PRESET_PAGE_SIZE = 5;
    public static int STATION_PAGE_SIZE = 100;
    public static int LIST_PAGE_SIZE = 25;
    // Tuning limits of the current band. onBandRangeChanged replaces its contents, and
    // createStation and markPinnedStation read its start and max values as placeholder
    // frequencies. onDisconnection clears its enabled flag so that the next range is broadcast
    // again.
    private FrequencyRange frequencyRange = new FrequencyRange();
    private LocalBroadcastManager broadcaster;
    // Metadata of the current USB track, reused for every update: onMediaMetadataChanged
    // overwrites its fields in place and broadcasts this same object, and getMediaMetadata hands
    // out the same reference.
    private Message2 mediaMetadata = new Message2();
    private boolean metadataChanged = false;
    // Cleared on disconnect. sendInitialState sets it again on the first balance callback after
    // that, and broadcasts field 22 only at that moment.
    private boolean initialized = false;
    // Raw RDS text and the station name cut from it. "---" is used when no name is known, and
    // onDisconnection restores it.
    private String rdsText = "---";
    private String rdsStation = "---";
    // Last reported frequency in the radio's raw units, where FM values are 1000 times the
    // displayed value. 0 means unknown; applyPendingPreset also sets 0 so that the next report
    // always counts as a change.
    private double frequency = 0;
    // Band id last reported by onBandChanged: 1 AM, 2 FM, 3 DAB. It starts at 2 to match the FM
    // default of band. toBandFrequency and requestSource read this id rather than band.
    private int currentBand = 2;
    private int listSize;
    // Per band, presetPositions holds the current preset set index and presetAbsolutePositions the
    // 0-based preset inside that set; -1 means none. The constructor seeds AM, FM and DAB with -1
    // so that the lookups for these bands find an entry from the start.
    private HashMap<Band, Integer> presetPositions = new HashMap<>();
    private HashMap<Band, Integer> presetAbsolutePositions = new HashMap<>();
    // audioSource is the source the radio reports as playing. selectedSource is the last source
    // reported by onAudioSourceChanged or picked in selectPreviousSource, and the request methods
    // read it to skip redundant requests.
    private SourceType audioSource = SourceType.RADIO;
    private SourceType selectedSource = SourceType.MEDIA;
    private Band band = Band.FM;
    private RadioStation currentPreset;
    private int totalTrackSeconds;
    private boolean loudnessOn;
    private int audioSourceId;
    private int repeatMode;
    private int usbPluggedStatus;
    // Preset store in progress, or null. It is read and written under presetLock;
    // applyPendingPreset advances it and clears it when the store is done.
    private PresetRequest pendingRequest;
    private boolean playing;
    private boolean shuffleOn;
    // 999 marks the balance and its target as unknown. resetTargets restores this value on each
    // connection, and getTargetBalance reports 0 for it.
    private int targetBalance = 999;
    // Key of the USB list last opened by selectUsbItem. sendPresetSelect searches only when asked
    // for this key.
    private String mediaListKey;
    // Whether the USB media list view exists. selectUsbItem creates the view once, and
    // destroyMediaList and onDisconnection clear the flag so that the next selection recreates it.
    private boolean mediaListCreated;

    /**
     * DAB station found in the station list while a preset is being stored.
     */
    private RadioStation selectedStation;
    // Name and image URL of the current DAB station. onDabStationInfoChanged reacts only when
    // either of them differs from these values.
    private String dabStationName;
    private String dabStationId;
    private int balance = 999;
    // True while setTargetBalance is stepping the balance towards targetBalance one unit at a
    // time. onBalanceChanged clears it when the target is reached or when the radio reports a
    // value other than the expected next step.
    private boolean seekPending;
    // Current EQ preset, used as a row index into eqGainTable; -1 until the radio reports one.
    // Gains that arrive while it is -1 are parked in pendingEqGains and replayed by
    // onEqPresetChanged.
    private int eqPreset = -1;
    private byte[] pendingEqGains = null;
    // Displayed gains per EQ preset, one row per preset index and seven bands per row. Values are
    // stored shifted by 7, so a radio gain from -7 to 7 becomes 0 to 14. onEqFreqGainChanged
    // overwrites the row of the current preset in place, and getBandPresetBytes returns the row
    // itself.
    private byte[][] eqGainTable =
            {
                    {7, 7, 7, 7, 7, 7, 7},
                    {7, 13, 7, 7, 1, 9, 11},
                    {13, 11, 1, 7, 3, 1, 5},
                    {11, 13, 9, 3, 1, 11, 13},
                    {7, 7, 7, 7, 7, 7, 7},
            };

    // Last gain array applied, so that a repeated report of equal gains neither rewrites the table
    // nor broadcasts again.
    private byte[] lastEqGains;
    private final Object eqLock = new Object();
    // Last playback state from the radio; the start value of -1 ensures the first report is always
    // handled.
    private int playbackState = -1;

    // Title, artist and album of the last broadcast track joined with dashes, used to skip
    // repeated metadata.
    private String mediaMetadataKey = "";
    private String mediaTrackTime = null;
    private String totalTrackTime;
    // Separate locks: mediaListLock guards the USB list state, presetLock guards pendingRequest,
    // and eqLock guards the EQ fields. Some methods also synchronize on this object.
    private final Object mediaListLock = new Object();
    private final Object presetLock = new Object();
    // Holds the radio link's station list, media list and audio controllers, obtained in the
    // constructor; every command method goes through it.
    private app.media.listview.RadioManager service;
    // true while the radio is connected
    private volatile boolean connected;

    // Private; getInstance creates the single instance. Only the application context is used, for
    // the broadcaster. Under this object's lock it obtains the controller service with this object
    // as audio listener, registers as connection listener and reads the current connection state.
    // An ApplicationContextException is only printed.
    private RadioManager(Context context) {
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
        currentPreset = new RadioStation();
        presetPositions.put(Band.AM, -1);
        presetPositions.put(Band.FM, -1);
        presetPositions.put(Band.DAB, -1);
        presetAbsolutePositions.put(Band.AM, -1);
        presetAbsolutePositions.put(Band.FM, -1);
        presetAbsolutePositions.put(Band.DAB, -1);
        try {
            synchronized (this) {
                service = app.media.listview.RadioManager.getInstance(this);
                RadioConnectionManager connectionManager = RadioConnectionManager.getInstance();
                connectionManager.registerListener(this);
                connected = connectionManager.isRadioConnected();
            }
        } catch (ApplicationContextException e) {
            e.printStackTrace();
        }
    }

    // Stores a preset step by step; each radio callback advances the pending request
    private void applyPendingPreset() {
        // Preset storing is a small state machine driven by radio callbacks: onDabListChanged, a frequency
        // change and DAB station info each call this. Each step runs once and waits for the next
        // callback. presetLock keeps the step counter consistent across callback threads.
        synchronized (presetLock) {
            // Steps: 1 selects the target preset set; 2 retunes to the saved frequency or reloads
            // the DAB station list; 3 waits for that frequency, or for DAB finds the station in
            // the list and plays it; 4 waits until the DAB station info matches. Steps 3 and 4 end
            // by calling tuneToPreset, which now finds the set already selected and stores the
            // preset directly.
            if (pendingRequest != null) {
                if (pendingRequest.step == 1) {
                    Logger.logSilent(this, "Store preset info --> STEP = " + pendingRequest.step);
                    Logger.logSilent(this, "Store preset info --> STATION NAME = " + pendingRequest.station.name);
                    pendingRequest.step++;
                    if (band != Band.DAB) {
                        service.stationListController.selectPresetSet((byte) (band == Band.FM ? 1 : 0), (byte) pendingRequest.presetPosition);
                        // Clearing the known frequency makes the next reported frequency differ,
                        // even if it is unchanged. onFrequencyChanged then does not return
                        // early and can drive step 3.
                        frequency = 0;
                    } else {
                        service.stationListController.selectDabPresetSet((byte) pendingRequest.presetPosition);
                        // Clearing the name makes the next station-info callback pass its change
                        // check in onDabStationInfoChanged, which drives step 4.
                        dabStationName = null;
                    }
                } else if (pendingRequest.step == 2) {
                    Logger.logSilent(this, "Store preset info --> STEP = " + pendingRequest.step);
                    Logger.logSilent(this, "Store preset info --> STATION NAME = " + pendingRequest.station.name);
                    pendingRequest.step++;
                    if (band != Band.DAB) {
                        // setFrequency multiplies FM values by 1000, so the saved raw FM frequency
                        // is divided first. For example, a saved 98500 is passed as 98.5 and sent
                        // to the radio as 98500 again; AM values pass through unchanged.
                        setFrequency((band == Band.FM) ? (float) pendingRequest.frequencyValue / 1000F : (float) pendingRequest.frequencyValue);
                    } else {
                        // For DAB, reloading the station list makes onDabListChanged re-enter this
                        // method at step 3.
                        sendBandRecall(band);
                    }
                } else if (pendingRequest.step == 3) {
                    Logger.logSilent(this, "Store preset info --> STEP = " + pendingRequest.step);
                    Logger.logSilent(this, "Store preset info --> STATION NAME = " + pendingRequest.station.name);
                    // DAB: looks for a list station whose name equals the requested station's
                    // custom name. If none matches, the step stays at 3 and the next list callback
                    // searches again.
                    if (band == Band.DAB) {
                        List<RadioStation> list = getStationList(band);
                        boolean found = false;
                        Logger.logSilent(this, " ******************************************************** ");
                        for (int i = 0; i < list.size(); i++) {
                            RadioStation item = list.get(i);
                            Logger.logSilent(this, "Current station in the list = " + item.name + " --- " + pendingRequest.station.customName);
                            if (item.name.equals(pendingRequest.station.customName)) {
                                Logger.logSilent(this, "********************* FOUND *******************");
                                pendingRequest.step++;
                                selectedStation = item;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            // Plays the matching station through the band's preset key, then
                            // destroys the DAB list view on a background thread. Step 4 then waits
                            // for a station-info callback.
                            sendMediaCommand(selectedStation.shortName, selectedStation.traffic, band.presetKey);
                            setPresetName(band.code, true);
                        }
                    } else if (Double.compare(frequency, pendingRequest.frequencyValue) == 0) {
                        tuneToPreset(pendingRequest.presetBand, pendingRequest.presetPosition, pendingRequest.station);
                        pendingRequest = null;
                    }

                } else if (pendingRequest.step == 4) {
                    Logger.logSilent(this, "Store preset info --> STEP = " + pendingRequest.step);
                    Logger.logSilent(this, "Store preset info --> STATION NAME = " + pendingRequest.station.name);
                    // Completes only once the reported DAB name equals the requested station's
                    // name. The list entry found in step 3, not the request's station, is passed
                    // on.
                    if (pendingRequest.station.name.equals(dabStationName)) {
                        tuneToPreset(pendingRequest.presetBand, pendingRequest.presetPosition, selectedStation);
                        pendingRequest = null;
                    }
                }
            }
        }
    }

    public boolean isShuffleOn() {
        return shuffleOn;
    }

    // Called on every balance callback. Field 22 is broadcast once per connection, because
    // initialized is only cleared in onDisconnection.
    private void sendInitialState() {
        if (!initialized) {
            broadcastUpdate(22, null);
        }
        initialized = true;
    }

    // Sends a single balance step. onBalanceChanged sends the next one after the radio confirms
    // this step.
    private void stepBalanceDown() {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.audioController.balanceDown();
                }
            });
        }
    }

    private void stepBalanceUp() {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.audioController.balanceUp();
                }
            });
        }
    }

    // Combines the set index and the position inside it into one number, set * 5 + position; for
    // example, set 2 and position 3 give 13. With no current preset both fields become -1. Both
    // values are read for the current band.
    public void refreshCurrentPreset() {
        currentPreset.presetPosition = getPresetPosition();
        if (currentPreset.presetPosition == -1) {
            currentPreset.presetBank = currentPreset.presetPosition;
        } else {
            currentPreset.presetBank = (getPresetSet() * 5) + currentPreset.presetPosition;
        }
        Logger.logSilent("MYPRESET", "Updated currentRdsPreset --> presetPos = " + currentPreset.presetPosition + ", presetAbsolutePos = " + currentPreset.presetBank);
    }

    // Tells listeners that a list changed; the property id says which one: 0 media, 1 FM, 2 AM, 3
    // DAB, as passed by the list callbacks.
    private void broadcastListChanged(final int whichProperty) {
        Intent intent = new Intent("MMCoreLogicWrapper.BROADCAST_ACTION_LIST_API_CHANGED");
        Bundle extras = new Bundle();
        extras.putInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", whichProperty);
        intent.putExtras(extras);
        broadcaster.sendBroadcast(intent);
    }

    public boolean hasPendingPreset() {
        synchronized (presetLock) {
            return pendingRequest != null;
        }
    }

    // USB counts as plugged only with a live connection and a status of exactly 1.
    public boolean isUsbPlugged() {
        return connected && usbPluggedStatus == 1;
    }

    // If the radio is not the playing source, it first selects the current band id, then seeks. AM
    // and FM seek with a flag that is true for FM, and DAB steps to the previous station in the
    // list. Both calls run on one background thread, so their order is kept.
    public void seekDown() {
        Logger.logSilent(this, "radioSeekDown called ");
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (audioSource != SourceType.RADIO) {
                    service.stationListController.setAudioSource(currentBand);
                }
                if (band != Band.DAB) {
                    service.stationListController.seekDown(band == Band.FM);
                } else {
                    service.stationListController.previous();
                }
            }
        });
    }

    // Same as seekDown but upwards; DAB moves to the next station.
    public void seekUp() {
        Logger.logSilent(this, "radioSeekUp called ");
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (audioSource != SourceType.RADIO) {
                    service.stationListController.setAudioSource(currentBand);
                }
                if (band != Band.DAB) {
                    service.stationListController.seekUp(band == Band.FM);
                } else {
                    service.stationListController.next();
                }
            }
        });
    }

    // Requests AUX unless it is already selected. The request is still sent while the radio plays,
    // because onBandChanged sets audioSource to RADIO without touching selectedSource.
    public void requestAuxSource() {
        Logger.logSilent(this, "requestAuxSource");
        if (selectedSource != SourceType.AUX || audioSource == SourceType.RADIO) {
            requestSource(SourceType.AUX);
        }
    }

    // Goes back to the last selected non-radio source. A remembered USB source with USB unplugged
    // (status 0) is replaced by AUX, and that replacement stays in selectedSource. Nothing is sent
    // when RADIO is selected.
    public void selectPreviousSource() {

        if (selectedSource != SourceType.RADIO) {
            if (selectedSource == SourceType.USB) {
                if (usbPluggedStatus == 0) {
                    selectedSource = SourceType.AUX;
                }
            }
            requestSource(selectedSource);
        }
    }

    // Media commands are ignored unless the radio is connected and USB is the playing source. Both
    // checks read the fields at call time, before the background thread runs.
    public void mediaPrevious() {
        if (connected) {
            if (audioSource == SourceType.USB) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // The previous or next track, then play, only while USB is the source.
                        service.mediaListController.previousTrack();
                        service.mediaListController.play();
                    }
                });
            }
        }
    }

    public void mediaPause() {
        if (connected) {
            if (audioSource == SourceType.USB) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        service.mediaListController.pause();
                    }
                });
            }
        }
    }

    public void mediaPlay() {
        if (connected) {
            if (audioSource == SourceType.USB) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        service.mediaListController.play();
                    }
                });
            }
        }
    }

    public void mediaNext() {
        if (connected) {
            if (audioSource == SourceType.USB) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        service.mediaListController.nextTrack();
                        service.mediaListController.play();
                    }
                });
            }
        }
    }

    public void requestMediaSource() {
        Logger.logSilent(this, "requestMediaSource");
        if (selectedSource != SourceType.MEDIA || audioSource == SourceType.RADIO) {
            requestSource(SourceType.MEDIA);
        }
    }

    // The radio is requested only when another source is selected; requestSource then sends the
    // current band id.
    public void requestRadioSource() {
        Logger.logSilent(this, "requestSetRadioSource");
        if (selectedSource != SourceType.RADIO) {
            requestSource(SourceType.RADIO);
        }
    }

    public void requestUsbSource() {
        Logger.logSilent(this, "requestUSBSource");
        if (selectedSource != SourceType.USB || audioSource == SourceType.RADIO) {
            requestSource(SourceType.USB);
        }
    }

    public void resetTargets() {
        balance = 999;
        targetBalance = 999;

    }

    // Sends a mute toggle, so each call flips the mute state.
    public void muteOn() {
        Logger.logSilent(this, "setMute called ");
        runAsync(new Runnable() {
            @Override
            public void run() {
                service.audioController.toggleMute();
            }
        });
    }

    // Toggle commands change no local state; the new value comes back through the matching
    // callback, such as onLoudnessChanged, onShuffleChanged or onRepeatChanged.
    public void toggleLoudness() {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.audioController.toggleLoudness();
                }
            });
        }
    }

    public void mediaShuffle() {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.mediaListController.toggleShuffle();
                }
            });
        }
    }

    public void toggleRepeat() {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.mediaListController.toggleRepeat();
                }
            });
        }
    }

    // Destroys the USB list view on a background thread and clears mediaListCreated there, so the
    // flag drops only after the destroy call returns. The next selectUsbItem then recreates the
    // list.
    public synchronized void destroyMediaList() {
        Logger.logSilent(this, "calling destroyMediaList()");

        runAsync(new Runnable() {
            @Override
            public void run() {
                service.mediaListController.destroyListView();

                mediaListCreated = false;
            }
        });
    }

    // Reports 0 while the target is still unset (999).
    public int getTargetBalance() {
        return targetBalance == 999 ? 0 : targetBalance;
    }

    // Reports preset 0 while the radio has not yet reported one (-1).
    public int getEqPreset() {
        return eqPreset == -1 ? 0 : eqPreset;
    }

    public SourceType getAudioSource() {
        return audioSource;
    }

    public Band getBand() {
        return band;
    }

    // Converts the raw frequency for display; FM raw values are divided by 1000.
    public double getCurrentFrequency() {
        Logger.logSilent(this, "* getCurrentFrequency (not processed): " + frequency);
        return toBandFrequency(frequency);
    }

    // Returns the 0-based preset within the current set for the current band, or -1. getPresetSet
    // below returns the set index instead.
    public int getPresetPosition() {
        return presetAbsolutePositions.get(band);
    }

    public int getPresetSet() {
        return presetPositions.get(band);
    }

    public String getRdsStation() {
        return rdsStation;
    }

    /**
     * For callbacks
     **/
    @Override
    public void onConnection() {
        // Resetting balance and target to 999 makes the first balance report after reconnecting
        // count as a plain change.
        connected = true;
        resetTargets();
    }

    @Override
    public void onDisconnection() {
        // Resets cached radio state so that values reported after the next connection count as
        // changes and are rebroadcast. Band, preset maps, EQ table, source and track caches are
        // kept. pendingRequest is cleared under presetLock, which abandons any preset store in
        // progress.
        connected = false;
        initialized = false;
        rdsText = "---";
        rdsStation = "---";
        frequency = 0;
        frequencyRange.enabled = false;
        eqPreset = -1;
        pendingEqGains = null;
        seekPending = false;
        synchronized (presetLock) { pendingRequest = null; }
        mediaListCreated = false;
        usbPluggedStatus = 0;
        playing = false;
        playbackState = -1;
    }


    public final RadioStation getCurrentPreset() {
        return currentPreset;
    }

    public Message2 getMediaMetadata() {
        return mediaMetadata;
    }

    public String getMediaTrackTime() {
        return mediaTrackTime;
    }

    public boolean isPlaying() {
        return playing;
    }

    public RadioConnectionManager getMediaManager() {
        return RadioConnectionManager.getInstance();
    }

    @NonNull
    public FrequencyRange getFrequencyRange() {
        return frequencyRange;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    // Returns seekPending, which is true while a balance step sequence is running.
    public boolean isMetadataReady() {
        return seekPending;
    }

    public boolean isLoudnessOn() {
        return loudnessOn;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getBalance() {
        return balance;
    }

    // Creation half of getInstance. The null check is repeated under the class lock, so two
    // threads that both pass the unsynchronized check still create only one instance.
    private static synchronized RadioManager createInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new RadioManager(context);
        }
        return instance;
    }

    @Override
    public void onAuxPlugChanged() {
        Logger.logSilent(this, "MMCoreLogic Callback - onAuxPlugChange");
    }

    // Lets a waiting DAB preset store search the new list (step 3) before listeners are told with
    // list id 3.
    @Override
    public void onDabListChanged() {
        applyPendingPreset();
        broadcastListChanged(3);
        Logger.logSilent(this, "MMCoreLogic Callback - onDABListAPIChanged");
    }

    @Override
    public void onFrequencyChanged(Double level) {
        Logger.logSilent(this, "* onFrequencyChange: " + Double.toString(level));
        // if frequency not changed don't notify
        if (level.compareTo(frequency) == 0) {
            return;
        }
        // Updates the cached preset's raw and displayed frequency and broadcasts field 0 with the
        // displayed value; for example, raw 98500 on FM gives 98.5. It then advances a waiting
        // preset store.
        frequency = level;
        currentPreset.rawFrequency = (float) frequency;
        currentPreset.frequency = (float) toBandFrequency(frequency);
        Logger.logSilent(this, "-> onFrequencyChange: updated freq!! " + Double.toString(frequency));
        broadcastUpdate(0, toBandFrequency(frequency));
        applyPendingPreset();
    }

    @Override
    public void onEqPresetChanged(Double newPreset) {
        int newValue;
        newValue = newPreset.intValue();
        // The first preset report after gains were parked replays those gains, so they land in the
        // row of the right preset. Later reports broadcast field 8 only when the index changes.
        synchronized (eqLock) {
            if (eqPreset == -1 && pendingEqGains != null) {
                eqPreset = newValue;
                broadcastUpdate(8, eqPreset);
                onEqFreqGainChanged(pendingEqGains);
                pendingEqGains = null;
                Logger.logSilent(this, "MMCoreLogic Callback - onAudioEqPresetChange: " + Double.toString(newPreset) + "recall onAudioEqGainChange()");
                return;
            }
            if (eqPreset != newValue) {
                eqPreset = newValue;
                broadcastUpdate(8, eqPreset);
            }
        }

        Logger.logSilent(this, "MMCoreLogic Callback - onAudioEqPresetChange: " + Double.toString(newPreset));
    }


    // Lazily creates the single instance; the context is used only by the first call.
    public static RadioManager getInstance(Context context) {
        if (instance == null) {
            return createInstance(context);
        }
        return instance;
    }

    /**
     * Use this for updating integers and strings
     */
    private void broadcastUpdate(int whichField, Object val) {
        // Field 20 is the only field whose intent is also kept, in DailyApplication.pendingIntents
        // under key 20, replacing the previous one.
        Intent intent = new Intent("MMCoreLogicWrapper.BROADCAST_ACTION_ON_RADIO_UPDATE");
        intent.putExtras(buildExtras(whichField, val));
        if (whichField == 20) {
            DailyApplication.pendingIntents.put(whichField, intent);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPlaybackChanged(Double newPlaybackState) {
        Logger.logSilent(this, "MMCoreLogic Callback - onPlaybackChanged: " + newPlaybackState);

        // Only state 3 sets playing. States 0, 1, 2, 4, 5 and 11 clear it, and any other state
        // leaves it as it was. Field 15 is broadcast on every state change, even when playing did
        // not flip.
        int newState = newPlaybackState.intValue();

        if (playbackState != newState) {
            playbackState = newState;
            switch (playbackState) {
                case 2:
                case 1:
                case 0:
                    playing = false;
                    break;
                case 3:
                    playing = true;
                    break;
                case 5:
                case 11:
                case 4:
                    playing = false;
                    break;
            }
            broadcastUpdate(15, playing);
        }
    }

    public void setBand(@NonNull final Band newBand) {
        Logger.logSilent(this, "setBand method called: " + newBand);
        // Maps the band to its source id: AM 1, FM 2, DAB 3. MW and LW send nothing. The band
        // fields update later, when onBandChanged reports the switch.
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    switch (newBand) {
                        case AM:
                            service.stationListController.setAudioSource(1);
                            break;
                        case FM:
                            service.stationListController.setAudioSource(2);
                            break;
                        case DAB:
                            service.stationListController.setAudioSource(3);
                            break;

                    }
                }
            });
        }
    }

    // Picks the Bundle type from the value's runtime class. String, Double, Integer and Boolean
    // are checked before Serializable because all four are Serializable too; enums such as Band go
    // through putSerializable. A null or any other value adds only the field id.
    private Bundle buildExtras(int whichField, Object object) {
        Bundle extras = new Bundle();
        extras.putInt("MMCoreLogicWrapper.BROADCAST_FIELD_WHICH_RADIO_PROPERTY", whichField);

        if (object instanceof String) {
            extras.putString("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", (String) object);
        } else if (object instanceof Double) {
            extras.putDouble("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", (Double) object);
        } else if (object instanceof Integer) {
            extras.putInt("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", (Integer) object);
        } else if (object instanceof Boolean) {
            extras.putBoolean("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", (Boolean) object);
        } else if (object instanceof Serializable) {
            extras.putSerializable("MMCoreLogicWrapper.BROADCAST_EXTRA_VALUE_FIELD", (Serializable) object);
        }
        return extras;
    }

    @Override
    public void onBandChanged(Double newPlaybackState) {
        Logger.logSilent(this, "MMCoreLogic Callback - onBandChange: " + Double.toString(newPlaybackState));
        Logger.logSilent(this, "  ***  currentBand: " + currentBand);

        // Any band report means the radio is now playing, so audioSource becomes RADIO even when
        // the band is unchanged.
        audioSource = SourceType.RADIO;
        //notify only if band changed
        audioSourceId = newPlaybackState.intValue();
        // Band ids are 1 = AM, 2 = FM, 3 = DAB, the same ids used by setBand and by requestSource
        // for the radio. The id is also stored as audioSourceId, which onAudioSourceChanged compares
        // against.
        if (currentBand != audioSourceId) {
            Logger.logSilent(this, "  ***  change band!!!");
            currentBand = audioSourceId;
            // An id outside 1 to 3 is stored in currentBand but leaves band as it was. On a
            // change, the cached preset is rebuilt from the cached frequency and preset maps.
            // Field 2 is broadcast, and frequency and RDS name (fields 0 and 1) follow only for
            // non-DAB ids.
            if (currentBand == 2) {
                band = Band.FM;
            } else if (currentBand == 1) {
                band = Band.AM;
            } else if (currentBand == 3) {
                band = Band.DAB;
            }
            currentPreset.band = band;
            currentPreset.rawFrequency = (float) frequency;
            currentPreset.frequency = (float) toBandFrequency(frequency);
            currentPreset.pinned = false;
            refreshCurrentPreset();
            broadcastUpdate(2, band);
            if (currentBand != 3) {
                broadcastUpdate(0, toBandFrequency(frequency));
                broadcastUpdate(1, rdsStation);
            }

        }
    }

    // Destroys the DAB list view on a background thread and drops any preset store. Holding
    // presetLock keeps this from interleaving with a running step.
    public void clearDabPreset() {
        synchronized (presetLock) {
            setPresetName(Band.DAB.code, true);
            pendingRequest = null;
        }
    }

    @Override
    public void onMediaListChanged() {
        broadcastListChanged(0);
        Logger.logSilent(this, "MMCoreLogic Callback - onMediaListAPIChanged");
    }

    @Override
    public void onAmListChanged() {

        broadcastListChanged(2);
        Logger.logSilent(this, "MMCoreLogic Callback - onStationListAPIChanged");
    }

    /**
     * Extracts the station list
     *
     * @param band - the Band in which the stations reside
     * @return - list of radio station within the station list associated to a band
     */
    @WorkerThread
    public List<RadioStation> getStationList(Band band) {

        // Plain station list of the band, in the iteration order of the controller's map.
        return retrieveStations(band, false);
    }

    /**
     * Equivalent of {@link #getStationList(Band)}
     * but sorted by {@code presetPosition}
     *
     * @param band - the Band in which the stations reside
     * @return - sorted list of radio station within the station list associated to a band
     */
    @WorkerThread
    public List<RadioStation> getSortedStationList(Band band) {
        // Reads the preset list and sorts it by presetPosition, ascending. For AM and FM, an entry
        // whose raw frequency equals the band's placeholder (FM range start, AM range max) is
        // flagged pinned. For DAB, an entry without a name is flagged pinned. These are the
        // placeholders createStation builds.
        List<RadioStation> tempList = retrieveStations(band, true);
        Collections.sort(tempList, new Comparator<RadioStation>() {
            @Override
            public int compare(RadioStation o1, RadioStation o2) {
                return o1.presetPosition > o2.presetPosition ? 1 : (o1.presetPosition == o2.presetPosition ? 0 : -1);
            }
        });
        if (band != Band.DAB) {
            for (RadioStation station: tempList){
                markPinnedStation(band, station, frequencyRange);
            }
        } else {
            for (RadioStation station: tempList){
                markEmptyStation(station);
            }
        }

        return tempList;
    }

    // Starts a stepped move: one step is sent now and onBalanceChanged sends the rest. For
    // example, with balance 3 and target 6 it sends up; reports of 4 and 5 each send another up,
    // and a report of 6 ends the sequence with field 20. An equal target sends nothing.
    public void setTargetBalance(int newBalance) {
        this.targetBalance = newBalance;
        this.seekPending = this.targetBalance != balance;
        if (this.seekPending) {
            if (this.targetBalance > balance) {
                stepBalanceUp();
            } else if (this.targetBalance < balance) {
                stepBalanceDown();
            }
        }
    }

    @Override
    public void onMediaTrackTimeChanged(String newTimeAsString) {
        Logger.logSilent(this, "MMCoreLogic Callback - onMediaTrackTimeChanged: " + newTimeAsString);
        // Only USB track times are forwarded, and only when the text changes.
        if (newTimeAsString != null && audioSource == SourceType.USB && !newTimeAsString.equals(mediaTrackTime)) {
            mediaTrackTime = newTimeAsString;
            broadcastUpdate(14, mediaTrackTime);
        }
    }

    @Override
    public void onRdsChanged(String text) {
        Logger.logSilent(this, "MMCoreLogic Callback - onRDSChange: " + text);
        // The station name is the text before the first NUL character, trimmed. For example, "ABC
        // " followed by a NUL and more text gives "ABC". No NUL, a NUL at index 0, or a blank name
        // gives "---". The name is also written into the cached preset.
        if (!rdsText.equals(text)) {
            rdsText = text;

            int ind = rdsText.indexOf(0);
            if (ind > 0) {
                rdsStation = rdsText.substring(0, ind).trim();
                if (TextUtils.isEmpty(rdsStation)) {
                    rdsStation = "---";
                }
            } else {
                rdsStation = "---";
            }
            Logger.logSilent(this, "MMCoreLogic Callback - onRDSChange -> notifying rds: " + text);

            broadcastUpdate(1, currentPreset.name = rdsStation);
        }
    }

    // Passes the index to the audio controller's EQ preset selection on a background thread.
    public void sendSeekTo(final int seekTo) {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    service.audioController.selectEqPreset(seekTo);
                }
            });
        }
    }

    // Opens the band's preset list view on the calling thread.
    public void sendBandSelect(Band band) {
        service.stationListController.createListView(band.presetKey);
    }

    // A DAB entry without a name is flagged pinned; a named entry keeps its flag.
    public static void markEmptyStation(RadioStation station) {
        if (TextUtils.isEmpty(station.name)) {
            station.pinned = true;
        }
    }

    // Overwrites pinned with whether the raw frequency equals the band's placeholder, compared as
    // floats. FM uses range.startFreq; other bands use range.maxValue.
    public static void markPinnedStation(Band band, RadioStation pinned, FrequencyRange range) {
        pinned.pinned = Float.compare(
                band == Band.FM ? (float) range.startFreq : range.maxValue,
                pinned.rawFrequency) == 0;
    }

    // Returns the live stored gain row for an EQ preset index, holding values 0 to 14 per band.
    public byte[] getBandPresetBytes(int presetIdx) {
        return eqGainTable[presetIdx];
    }

    // Picks the scale from the band id rather than band; only FM (id 2) is divided by 1000.
    private double toBandFrequency(double f) {
        return currentBand == 2 ? f / 1000 : f;
    }

    /***
     * Get and store current band preset
     * @param presetPos
     */
    @Override
    public void onCurrentPresetSetChanged(Double presetPos, String TAG) {
        // TAG names the band (AMPresets, FMPresets, DABPresets), and negative positions are
        // ignored. The current preset is recomputed and field 3 broadcast only when that band's
        // set index changed; an unknown tag changes nothing.
        if (presetPos < 0) return;
        boolean changed = false;
        int newPosition = presetPos.intValue();
        switch (TAG) {
            case BASSTAG.AM_PRESETS:
                if (presetPositions.get(Band.AM) != newPosition) {
                    presetPositions.put(Band.AM, newPosition);
                    changed = true;
                }
                break;
            case BASSTAG.DAB_PRESETS:
                if (presetPositions.get(Band.DAB) != newPosition) {
                    presetPositions.put(Band.DAB, newPosition);
                    changed = true;
                }
                break;
            case BASSTAG.FM_PRESETS:
                if (presetPositions.get(Band.FM) != newPosition) {
                    presetPositions.put(Band.FM, newPosition);
                    changed = true;
                }
                break;
        }
        if (changed) {
            refreshCurrentPreset();
            broadcastUpdate(3, newPosition);
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onCurrentPresetSetChange: " + Double.toString(presetPos) + " - TAG: " + TAG);
    }

    @Override
    public synchronized void onBandRangeChanged(byte[] settings) {
        Logger.logSilent(this, "MMCoreLogic Callback - onBandRangeChange");
        // Building a range needs at least two frequencies from the controller; otherwise the
        // method only logs.
        if (service.stationListController.frequencies == null || service.stationListController.frequencies.size() < 2) {
            Logger.logDebug(this, "frequency set is null? " + (service.stationListController.frequencies == null));
            Logger.logDebug(this, "frequency set is size? " + (service.stationListController.frequencies == null ? 0 : service.stationListController.frequencies.size()));
            return;
        }
        FrequencyRange newRange = new FrequencyRange(service.stationListController);
        // The range is copied and field 13 broadcast when it differs or the current range is
        // disabled, so the first range after a disconnect is always sent.
        if (!frequencyRange.equals(newRange) || !frequencyRange.enabled) {
            frequencyRange.copyFrom(newRange);
            broadcastUpdate(13, true);
        }

    }

    @Override
    public void onCurrentPresetChanged(Double presetAbsolutePos, String TAG) {
        if (presetAbsolutePos < 0) return;
        boolean changed = false;
        int newPresetAbsolutePos = 0;

        // presetAbsolutePos is 1-based, with 0 for no preset. 0 resets the position to -1 (AM and
        // FM together for the AM/FM tag) and always broadcasts field 4 with -1.
        if (presetAbsolutePos == 0.0) {
            switch (TAG) {
                case VOLUMETAG.AM_FM_PRESET:
                    presetAbsolutePositions.put(Band.AM, -1);
                    presetAbsolutePositions.put(Band.FM, -1);
                    break;
                case VOLUMETAG.DAB_PRESET:
                    presetAbsolutePositions.put(Band.DAB, -1);
                    break;
            }
            refreshCurrentPreset();
            broadcastUpdate(4, -1);
            return;
        } else {
            // Other values become 0-based; for example, 3 becomes 2. The AM/FM tag sets AM and FM
            // together, and the change check reads the AM entry only.
            newPresetAbsolutePos = presetAbsolutePos.intValue() - 1;
            switch (TAG) {
                case VOLUMETAG.AM_FM_PRESET:
                    if (presetAbsolutePositions.get(Band.AM) != newPresetAbsolutePos) {
                        presetAbsolutePositions.put(Band.AM, newPresetAbsolutePos);
                        presetAbsolutePositions.put(Band.FM, newPresetAbsolutePos);
                        changed = true;
                    }
                    break;
                case VOLUMETAG.DAB_PRESET:
                    if (presetAbsolutePositions.get(Band.DAB) != newPresetAbsolutePos) {
                        presetAbsolutePositions.put(Band.DAB, newPresetAbsolutePos);
                        changed = true;
                    }
                    break;
            }
            if (changed) {
                refreshCurrentPreset();
                broadcastUpdate(4, newPresetAbsolutePos);
            }
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onCurrentPresetChange: " + presetAbsolutePos);
    }

    @Override
    public void onLoudnessChanged(Boolean newLoudnessStatus) {
        // Field 5 is broadcast only when the value changes.
        if (loudnessOn != newLoudnessStatus) {
            loudnessOn = newLoudnessStatus;
            broadcastUpdate(5, loudnessOn);
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onToggleLoudnessChange: " + newLoudnessStatus);
    }

    /**
     * This is a callback method used to return the equalizer's samples' values
     *
     * @param array the equalizer's samples, one byte for each sample of the filter
     */
    @Override
    public void onEqFreqGainChanged(byte[] array) {
        synchronized (eqLock) {
            // Gains that arrive before the preset is known are parked and replayed by
            // onEqPresetChanged.
            if (eqPreset == -1) {
                pendingEqGains = array;
                return;
            }
            if (!Arrays.equals(lastEqGains, array)) {
                lastEqGains = array;
                byte[] oldGains = eqGainTable[eqPreset];
                // Each of the first seven values is shifted by 7 into the current preset's row;
                // for example, -3 becomes 4. A value outside -7 to 7 becomes 7, the stored value
                // for gain 0. The array must hold at least seven entries.
                for (int i = 0; i < 7; i++) {
                    if (array[i] >= -7 && array[i] <= 7) {
                        oldGains[i] = (byte) (7 + array[i]);
                    } else {
                        oldGains[i] = 7;
                    }
                }
                broadcastUpdate(9, eqPreset);
            }
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onAudioEqGainChange");
        for (int i = 0; i < array.length; i++) {
            Logger.logSilent(this, "onAudioEqGainChange -> " + i + ") value: " + array[i]);
        }
    }

    @Override
    public void onAudioSourceChanged(Double newSource) {
        // Maps the radio's source id: -1 RADIO, 10 AUX, 6 USB, 9 MEDIA. An unknown id returns
        // before anything is stored. The comparison uses audioSourceId, which onBandChanged also
        // writes with the band id.
        int newAudioSrc = newSource.intValue();

        if (audioSourceId != newAudioSrc) {
            Logger.logSilent("MMCoreLogicWrapper", "USB_PLUGGING onAudioSourceChange - newAudioSrc:" + newAudioSrc);
            switch (newAudioSrc) {
                case -1:
                    audioSource = SourceType.RADIO;
                    break;
                case 10:
                    audioSource = SourceType.AUX;
                    break;
                case 6:
                    audioSource = SourceType.USB;
                    Logger.logSilent("MMCoreLogicWrapper", "USB_PLUGGING onAudioSourceChange - currentAudioSrc:" + audioSource);
                    // A USB source report also marks USB as plugged.
                    usbPluggedStatus = 1;
                    break;
                case 9:
                    audioSource = SourceType.MEDIA;
                    break;
                default:
                    return;
            }
            audioSourceId = newAudioSrc;
            Logger.logSilent("MMCoreLogicWrapper", " USB_PLUGGINGonAudioSourceChange - usbPluggedStatus:" + usbPluggedStatus);
            // selectedSource follows the reported source, and field 6 carries it.
            broadcastUpdate(6, selectedSource = audioSource);
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onAudioSourceChange: " + Double.toString(newSource));
    }

    @Override
    public void onFirmwareVersion(String s, int i) {

    }

    @Override
    public void onSoftwareAboutInfo(String s, String s1, int i, String s2) {

    }

    @Override
    public void onJsonConfigVersionFailed() {

    }

    @Override
    public void onFmListChanged() {
        broadcastListChanged(1);
        Logger.logSilent(this, "MMCoreLogic Callback - onStationListAPIChanged");
    }

    @Override
    public void onRepeatChanged(Integer repeatStatus) {
        // Field 12 is broadcast only when the value changes.
        if (repeatMode != repeatStatus) {
            repeatMode = repeatStatus;
            broadcastUpdate(12, repeatMode);
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onRepeatChanged. active ? " + repeatStatus);
    }

    @Override
    public void onMediaTotalTrackTimeChanged(String totalTrackTime) {
        Logger.logSilent(this, "MMCoreLogic Callback - onMediaTotalTrackTimeChanged: " + totalTrackTime);
        // Only USB times that contain a colon are used, and field 17 carries the text. The second
        // and third parts are read as minutes and seconds and the first is ignored; for example,
        // "0:03:25" gives 205 seconds, which later becomes the metadata priority.
        if (!totalTrackTime.equals(this.totalTrackTime) && audioSource == SourceType.USB && !TextUtils.isEmpty(totalTrackTime) && totalTrackTime.contains(":")) {
            this.totalTrackTime = totalTrackTime;
            broadcastUpdate(17, totalTrackTime);
            String[] str = this.totalTrackTime.split(":");
            int minutes = Integer.parseInt(str[1]);
            int seconds = Integer.parseInt(str[2]);
            totalTrackSeconds = (minutes * 60) + seconds;
            Logger.logSilent(this, "MMCoreLogic Callback - onMediaTotalTrackTimeChanged: aggiorno il total tracktime e calcolo il totale dei secondi:" + totalTrackSeconds);
        }
    }

    @Override
    public void onUsbPlugChanged(Integer newValue) {
        // Status 1 means plugged. Field 7 carries that as a boolean and is sent only on change.
        if (newValue != usbPluggedStatus) {
            usbPluggedStatus = newValue;

            broadcastUpdate(7, usbPluggedStatus == 1);

        }
        Logger.logSilent(this, "MMCoreLogic Callback - onUSBPlugChange: " + Integer.toString(newValue));
    }

    public RadioStation createPresetStation(int position) {
        // Copies the cached preset for storing at an overall position, clearing the name for AM
        // and FM. shortName holds set and slot; for example, position 7 on FM gives
        // "FMPresets|1,2".
        RadioStation station = RadioStation.copyOf(currentPreset);
        if (band != Band.DAB) {
            station.name = "";
        }
        station.shortName = formatPresetKey(band, position / 5) + "," + (position % 5);

        return station;
    }

    @Override
    public void onBalanceChanged(int newBalance) {
        sendInitialState();
        Logger.logSilent(this, "MMCoreLogic Callback - onBalanceChange: " + newBalance);

        //only if it changed
        if (newBalance != balance) {
            if (!seekPending) {
                balance = newBalance;
                targetBalance = newBalance;
                broadcastUpdate(10, balance);
            } else {
                int direction = targetBalance > balance ? 1 : -1;
                if ((newBalance - balance) == direction) {
                    balance = newBalance;
                    if (balance == targetBalance) {
                        seekPending = false;
                        broadcastUpdate(20, balance = targetBalance);
                    } else if (direction == 1) {
                        stepBalanceUp();
                    } else {
                        stepBalanceDown();
                    }
                } else {
                    balance = newBalance;
                    seekPending = false;
                    broadcastUpdate(20, balance);
                }
            }
        }
    }

    public void sendPresetSelect(String id, int page) {
        synchronized (mediaListLock) {
            // Searches a USB list page only when id equals the key last stored by selectUsbItem,
            // which must run first so the key is set. The page size is LIST_PAGE_SIZE.
            if (mediaListKey.equals(id)) {
                service.mediaListController.search(page, LIST_PAGE_SIZE, id);
            }
        }
    }

    @WorkerThread
    public void sendBandRecall(Band band) {
        if (!connected) {
            return;
        }
        // Loads the band's station list, then searches it with autoCode, for example "FM|A". For
        // AM the last two characters are cut, leaving "AM". Runs on the calling thread.
        service.stationListController.createListView(band.code);
        String selection = band.autoCode;
        if (band == Band.AM) {
            selection = selection.substring(0, selection.length() - 2);
        }
        service.stationListController.searchListView(0,STATION_PAGE_SIZE,selection,band.code);
    }

    public String buildPresetLabel(Band band, int which) {
        // Builds the key of preset set which, for example "DABPresets|2", starts a preset search
        // with it and returns the key.
        String selection = formatPresetKey(band, which);
        service.stationListController.searchListView(0,PRESET_PAGE_SIZE,selection,band.presetKey);
        return selection;
    }

    public void playDabStation(RadioStation item) {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    // Plays the item by its shortName, using the current band's enum name as the
                    // list key.
                    sendMediaCommand(item.shortName, item.traffic, band.name());
                }
            });
        }
    }

    @Override
    public void onShuffleChanged(Boolean shuffleStatus) {
        if (shuffleOn != shuffleStatus) {
            shuffleOn = shuffleStatus;
            broadcastUpdate(11, shuffleOn);
        }
        Logger.logSilent(this, "MMCoreLogic Callback - onShuffleChanged. active ? " + shuffleStatus);
    }

    @Override
    public void onDabStationInfoChanged(String softwareVersion, String radioDynamic, String radioText, String genre, String name, String customName, String labelText, String imagePath, String stationImageUrl) {

        Logger.logSilent(this, "MMCoreLogic Callback - onDABStationInfoChanged: ");

        // A change of name or image URL updates the cached preset, broadcasts field 19 and
        // advances a waiting DAB preset store (step 4). Both strings must be non-null.
        if (!name.equals(dabStationName) || !stationImageUrl.equals(dabStationId)) {
            dabStationName = name;
            currentPreset.name = name;
            currentPreset.genre = genre;
            currentPreset.customName = customName;
            dabStationId = stationImageUrl;
            currentPreset.imageUrl = stationImageUrl;
            broadcastUpdate(19, dabStationName);
            applyPendingPreset();
        }
    }

    /**
     * Forwards the metadata of the current USB track to the app when it changes.
     *
     * @param title  track title
     * @param artist track artist
     * @param album  track album
     * @param genre  track genre
     * @param year   track year
     * @param time   track time
     */
    @Override
    public void onMediaMetadataChanged(String title, String artist, String album, String genre, String year, String time) {
        Logger.logSilent(this, "MMCoreLogic Callback - onMediaMetadataChanged: ");
        Logger.logSilent(this, "*** : title: " + title + " - artist: " + artist
                + " - album: " + album + "genre: " + genre);
        // Ignored unless USB is playing. A title that contains a NUL character counts as missing.
        // The title goes to the subtitle, the artist to the title, and album with artist to the
        // header. Field 16 is sent only for a new title, artist and album combination, with the
        // track length in seconds as priority.
        if (audioSource == SourceType.USB) {

            if (title.indexOf(0) >= 0) {

                Logger.logSilent(this, "MMCoreLogic Callback - onMediaMEtadataChanged: non arriva il titolo");
                metadataChanged = false;
            } else {
                Logger.logSilent(this, "MMCoreLogic Callback - onMediaMEtadataChanged: arriva il titolo:" + title);

                if (!mediaMetadataKey.equals(title + "-" + artist + "-" + album)) {
                    mediaMetadataKey = title + "-" + artist + "-" + album;
                    mediaMetadata.setSubtitle(title);
                    mediaMetadata.setHeader(new Header(album, artist));
                    mediaMetadata.setTitle(artist);
                    metadataChanged = true;
                } else {
                    metadataChanged = false;
                }
            }

            if (metadataChanged) {
                mediaMetadata.setPriority(totalTrackSeconds);
                Logger.logSilent(this, "MMCoreLogic Callback - onMediaMEtadataChanged: Invio la canzone all'app:");
                broadcastUpdate(16, mediaMetadata);
            }

        }

    }

    @Override
    public void onTotalItemsChanged(int size, String type) {
        // A zero size is ignored; the count is stored but not broadcast.
        if (size != 0) {
            Logger.logSilent(this, "MMCoreLogic Callback - onTotalItemChanged. APITAG: " + type + " new size: " + size);

            if (listSize != size) {
                listSize = size;
            }
        }
    }

    public void setVolume(final boolean increase) {
        Logger.logSilent(this, "setVolume called ");
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (increase) {
                    service.audioController.volumeUp();
                } else {
                    service.audioController.volumeDown();
                }
            }
        });
    }

    /**
     * Sets the current frequency on a background thread.
     * On FM the value is multiplied by 1000 before it is sent.
     *
     * @param frequency the frequency to tune to
     */
    public void setFrequency(final float frequency) {
        Logger.logSilent(this, "setFrequency - setting frequency: " + Float.toString(frequency));
        // FM takes the displayed value and multiplies it by 1000; for example, 98.5 becomes 98500.
        // The fraction is truncated by the int cast.
        final float freq = band == Band.FM ? frequency * 1000 : frequency;
        runAsync(new Runnable() {
            @Override
            public void run() {
                service.stationListController.setFrequency(Integer.valueOf((int) freq));
            }
        });
    }

    @WorkerThread
    public synchronized void selectUsbItem(final String index, final int page) {
        synchronized (mediaListLock) {
            if (connected) {
                // Creates the USB list view once per connection: destroys any leftover view, waits
                // 500 ms, then creates it. The caller blocks during the wait while holding both
                // this object's lock and mediaListLock.
                if (!mediaListCreated) {
                    mediaListCreated = true;
                    Logger.logSilent(this, "creating media list api resources-> calling createList()");
                    service.mediaListController.destroyListView();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    service.mediaListController.createListView();
                }
                mediaListKey = index;
                sendPresetSelect(index, page);
            }
        }
    }

    //Used to fill the list of USB contents
    public synchronized List<SelectableItem> collectUsbList(String hint, List<SelectableItem> results) {
        // Merges into results the entries of the controller's media store whose parent id equals
        // hint. A null results yields a new empty list.
        synchronized (mediaListLock) {
            if (results != null) {
                for (ListEntry e : service.mediaListController.getStore().getEntries().values()) {
                    Logger.logSilent("USBLIST", "Id: " + e.getSubtitle());
                    // A subtitle is a parent id and an index joined by commas. With more parts,
                    // all but the last form the parent; for example, "a,b,3" gives parent "a,b"
                    // and index 3.
                    String[] arr = e.getSubtitle().split(",");
                    if (arr.length < 2) {
                        continue;
                    }
                    // ids with more parts: everything but the last part is the parent id
                    if (arr.length > 2) {
                        for (int i = 1; i < arr.length - 1; i++) {
                            arr[0] += "," + arr[i];
                        }
                        arr[1] = arr[arr.length - 1];
                    }

                    boolean isFolder = arr[0].equals(hint);
                    if (isFolder) {
                        int id = 0;
                        try {
                            id = Integer.parseInt(arr[1]);
                        } catch (NumberFormatException ex) {
                            Logger.logSilent("USBLIST", "Error id: " + ex.getMessage());
                            continue;
                        }
                        Logger.logSilent("USBLIST", "Element id: " + String.valueOf(id));
                        SelectableItem item = new SelectableItem();
                        item.hint = e.getSubtitle();
                        item.key = item.label = e.getTitle();
                        // selected is the inverse of the entry's flag. playUsbItem plays selected
                        // items and opens the others as lists.
                        item.selected = !e.getFlagged();
                        // Each item replaces the one at its index, and an index past the end is
                        // appended, so gaps close up and placement depends on the store's
                        // iteration order.
                        if (id >= results.size()) {
                            results.add(item);
                        } else if (id < results.size()) {
                            results.remove(id);
                            results.add(id, item);
                        }
                    }


                }
            } else {
                results = new ArrayList<>(0);
            }
            return results;
        }
    }

    public void playUsbItem(final SelectableItem item) {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    // A selected item is played by its hint. Any other item is searched, up to 100
                    // entries, to open it as a list.
                    if (item.selected) {
                        service.mediaListController.useItem(item.hint);
                    } else {
                        service.mediaListController.search(0, 100, item.hint);
                    }
                }
            });
        }
    }

    public void playStation(final RadioStation item) {
        if (connected) {
            // Stations without a shortName are skipped. The current band's preset key is used as
            // the list key.
            if (item.shortName != null) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        sendMediaCommand(item.shortName, item.traffic, band.presetKey);
                    }
                });
            }
        }
    }

    public String formatPresetKey(Band band, int which) {
        // For example, FM set 1 gives "FMPresets|1".
        return band.presetPrefix + which;
    }

    @WorkerThread
    private void sendMediaCommand(String selection, boolean immediate, String band) {
        if (!connected) {
            return;
        }
        if (immediate) {
            // immediate (a flagged entry, a folder) opens the selection as a list. Otherwise the
            // radio plays the selection.
            service.stationListController.searchListView(0,100,selection,band);
        } else {
            service.stationListController.useListItem(selection);

        }
    }

    // Builds a placeholder station: FM at the range start, AM at the range max, DAB with no
    // frequency, always pinned. markPinnedStation recognizes the same frequencies.
    public RadioStation createStation(Band band) {
        RadioStation ret = new RadioStation();
        if (band != Band.DAB) {
            if (band == Band.FM) {
                ret.rawFrequency = (float) frequencyRange.startFreq;
                ret.frequency = ret.rawFrequency / 1000;
            } else {
                ret.rawFrequency = (float) frequencyRange.maxValue;
                ret.frequency = ret.rawFrequency;
            }
        }
        ret.pinned = true;
        return ret;
    }

    public void setPresetName(final String preset, boolean retrieve) {
        if (connected) {
            // retrieve selects a background thread; otherwise the list view is destroyed on the
            // calling thread.
            if (retrieve) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        service.stationListController.destroyListView(preset);
                    }
                });
            } else {
                service.stationListController.destroyListView(preset);
            }
        }
    }

    /**
     * Reads the stations of a band from the radio.
     *
     * @param band            the band whose stations are read
     * @param sortByPresetPos {@code true} to read the preset list, {@code false} for the plain station list
     * @return the stations of the band
     */
    private synchronized List<RadioStation> retrieveStations(Band band, boolean sortByPresetPos) {
        // Preset list key or plain band code. Keys whose entry is gone between keySet and get are
        // skipped.
        String selection = sortByPresetPos ? band.presetKey : band.code;
        ConcurrentHashMap<Integer, MediaItemInfo> entries;

        entries = service.stationListController.getStations(selection);

        final Set<Integer> keys = entries.keySet();

        final Iterator<Integer> iter = keys.iterator();
        List<RadioStation> stations;
        stations = new ArrayList<RadioStation>(keys.size());
        MediaItemInfo entry;
        while (iter.hasNext()) {
            entry = entries.get(iter.next());
            if (entry == null) {
                continue;
            }
            Logger.logSilent(this, "retrieveLitApiList() --> STATION NAME = " + entry.getName());
            stations.add(new RadioStation(entry, band));
        }
        return stations;
    }

    /**
     * Stores the current station as preset {@code band} (1 to 5) of set {@code which}. When
     * {@code which} is not the current preset set of the station's band, that set is selected first.
     *
     * @return {@code true} if the radio is connected
     */
    public boolean tuneToPreset(final int band, final int which, final RadioStation dabStation) {
        // Here band is the preset number and which is the preset set; the band field is reached
        // through RadioManager.this. A pending request keeps which as presetPosition and band as
        // presetBand.
        if (connected) {
            runAsync(() -> {
                // A set other than the band's current preset set is selected first through the
                // multi-step sequence, which ends here again. Otherwise the preset is stored
                // directly. This runs on its own thread, so the return value only says that the
                // task was started.
                if (which != presetPositions.get(dabStation.band)) {
                    synchronized (presetLock) {
                        pendingRequest = new PresetRequest();
                        pendingRequest.presetPosition = which;
                        pendingRequest.frequencyValue = frequency;
                        pendingRequest.presetBand = band;
                        pendingRequest.station = dabStation;
                        pendingRequest.step = 1;
                        applyPendingPreset();
                    }
                } else {
                    // Stores the current station. AM and FM pass a flag (1 for FM, 0 for AM) with
                    // the preset number, and DAB passes the preset number alone. Field 21 carries
                    // the number.
                    if (RadioManager.this.band != Band.DAB) {
                        service.stationListController.storePreset((byte) (RadioManager.this.band == Band.FM ? 1 : 0), (byte) band);
                    } else {
                        service.stationListController.storeDabPreset((byte) band);
                    }
                    broadcastUpdate(21, band);
                }
            });
            return true;
        }
        return false;
    }

    private void requestSource(final SourceType source) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The connection is checked on the background thread. RADIO uses the current band
                // id, so the radio returns to the band last played.
                if (connected) {
                    int sourceId = -1;
                    switch (source) {
                        case RADIO:
                            sourceId = currentBand;
                            break;
                        case AUX:
                            sourceId = 10;
                            break;
                        case USB:
                            sourceId = 6;
                            break;
                        case MEDIA:
                            sourceId = 9;
                            break;
                    }
                    service.stationListController.setAudioSource(sourceId);
                }
            }
        });
    }

    public void setMediaTrackTime(long trackTimeInMillis) {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    long time = trackTimeInMillis;
                    // Splits milliseconds into hours, minutes and seconds; for example, 3,725,000
                    // ms gives 1, 2 and 5.
                    int h = (int) (time / (1000 * 60 * 60));
                    int m = (int) ((time / (1000 * 60)) % 60);
                    int s = (int) ((time / 1000) % 60);
                    service.mediaListController.setTrackTime(h, m, s);
                    Logger.logSilent(this, "MMCoreLogic Callback - requestSetMediaTrackTime: " + h + ":" + m + ":" + s);
                }
            });
        }
    }

    // Each call starts a new thread, so commands from separate calls run in no guaranteed order,
    // and their effects arrive only through the callbacks.
    private void runAsync(Runnable r) {
        new Thread(r).start();
    }

    public void setBalanceStep(final int stepSize, int newBalance) {
        if (connected) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    // Selects EQ frequency band stepSize, waits 250 ms, then sets that band's
                    // gain. newBalance is a stored 0 to 14 value, so subtracting 7 gives the
                    // radio's -7 to 7 range, the inverse of the shift in onEqFreqGainChanged.
                    service.audioController.selectEqFreq(stepSize);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    service.audioController.setEqFreqGain(newBalance - 7);
                }
            });
        }
    }

    // Radio bands and their list keys: code is the station list key, autoCode is code plus "|A",
    // presetKey names the preset list and the callback tag, and presetPrefix is presetKey plus "|"
    // for preset set keys.
    public enum Band {
        AM("AM", BASSTAG.AM_PRESETS, "|"),
        FM("FM", BASSTAG.FM_PRESETS, "|"),
        DAB("DAB", BASSTAG.DAB_PRESETS, "|"),
        MW(null, null, null),
        LW(null, null, null);
        public String code;
        public String autoCode;
        public String presetKey;
        public String presetPrefix;

        Band(String band, String presetKey, String prefix) {
            this.code = band;
            autoCode = band + "|A";
            String groupCode = band + "|G";
            this.presetKey = presetKey;
            presetPrefix = presetKey + prefix;
        }
    }

    public enum SourceType {
        RADIO, MEDIA, AUX, USB
    }

    // State of a preset store in progress. step runs from 1 to 4; presetPosition holds the target
    // preset set and presetBand the preset number, as filled by tuneToPreset. frequencyValue is
    // the raw frequency at the time of the request.
    private static class PresetRequest {
        public int step;
        public RadioStation station;
        public int presetPosition;
        public int presetBand;
        public double frequencyValue;
    }

    // Tags passed to onCurrentPresetSetChanged, also used as the Band preset keys.
    private static class BASSTAG {
        private static final String AM_PRESETS = "AMPresets";
        private static final String FM_PRESETS = "FMPresets";
        private static final String DAB_PRESETS = "DABPresets";
    }

    // Tags passed to onCurrentPresetChanged; the AM/FM tag covers both bands.
    private static class VOLUMETAG {
        private static final String AM_FM_PRESET = "AMFMPreset";
        private static final String DAB_PRESET = "DABPreset";

    }

    // Single instance, volatile so that the unsynchronized check in getInstance sees a fully built
    // object.
    private static volatile RadioManager instance;

}
