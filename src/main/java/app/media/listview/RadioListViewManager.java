/*
 * Keeps an in-memory copy of the radio's AM, FM and DAB station lists and preset lists, keyed by
 * position, and passes tuner state on to an AudioListener. Public methods turn UI requests into
 * named writes on the RadioManager: creating, searching, using and destroying list views, tuning,
 * storing and selecting presets, and switching source. onPropertyUpdate receives change batches
 * while holding this object's lock. It decodes frequency, RDS, DAB station info, range and source
 * updates, and routes list-view events to addObject, updateObject or removeObject, which rebuild
 * the matching map. The listType field, set by each list event before dispatch, is the shared
 * state those helpers read to pick a map.
 */
package app.media.listview;

import android.annotation.TargetApi;

import com.dralelix.sdk.core.DQError;
import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ReadType;
import com.belvanor.radiosdk.TimedValue;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both the connection listener and the property subscriber of one RadioManager. All
 * inbound traffic arrives through onConnection and onPropertyUpdate. All outbound traffic goes
 * through the connection's writeBoolean, writeDouble and writeBytes.
 */
public class RadioListViewManager implements PropertySubscriber, DDCConnectionListener {
    /**
     * Placeholder item, created in the constructor, that onPropertyUpdate updates in place with
     * the decoded frequency, the RDS name and the numeric source. It is never replaced with a list
     * entry.
     */
    MediaItemInfo currentStation = null;
    /**
     * Receives every change callback. updateObject, removeObject and addObject check it for null
     * before the list callbacks, but onPropertyUpdate and notifyItemReady call it directly, so a
     * null listener fails there.
     */
    AudioListener viewListener = null;
    RadioManager connection = null;
    /**
     * Latest double value per property name. The set of keys also acts as a filter: only names
     * seeded in the constructor take the scalar branch of onPropertyUpdate.
     */
    ConcurrentHashMap<String, Double> settings = null;
    /**
     * Holds the last RDS text decoded from the amfmRds payload, which is also copied into
     * currentStation.name.
     */
    String deviceName = null;
    /**
     * Ten-byte list-type codes that createListView and destroyListView send as-is. The first two
     * bytes select the list and the remaining eight are zero.
     */
    byte[] amCode = {65, 77, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] fmCode = {70, 77, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] dabCode = {68, 66, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] amPresetsCode = {65, 80, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] fmPresetsCode = {70, 80, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] dabPresetsCode = {68, 80, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] dtcCode = {68, 67, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One StringCollector per list type. searchListView appends each search start string to the
     * matching collector. DTC searches share the DAB collector.
     */
    private StringCollector fmSearchState = new StringCollector();
    private StringCollector amSearchState = new StringCollector();
    private StringCollector dabSearchState = new StringCollector();
    private StringCollector amPresetsSearchState = new StringCollector();
    private StringCollector fmPresetsSearchState = new StringCollector();
    private StringCollector dabPresetsSearchState = new StringCollector();
    /**
     * Last TimedValue handled by removeObject, addObject and updateObject respectively. An
     * incoming value equal to the stored one, by TimedValue.equals, is ignored, so a repeated
     * event is not applied twice.
     */
    TimedValue lastRemoved = null;
    TimedValue lastAdded = null;
    TimedValue lastUpdate = null;
    /**
     * addObject only acts when this is "default" or "listUpRequest". searchListView and
     * updateObject reset it to "default".
     */
    String listViewState = "default";
    /**
     * Set from the two-byte prefix of every accepted list-view event, just before dispatch.
     * addObject, updateObject, removeObject and notifyItemReady read it, so they must run right
     * after that assignment for the same event.
     */
    String listType = "";
    /**
     * Decimal digits of each raw byte of the last audioSource update, joined together. For
     * example, bytes {0, 1} give "01".
     */
    String audioSourceId = "";
    /**
     * Live maps from list position to item. addObject and removeObject may replace these fields
     * with new maps. A map reference taken earlier, for example from getStations, then no longer
     * follows later changes.
     */
    public ConcurrentHashMap<Integer, MediaItemInfo> fmStations = null;
    public ConcurrentHashMap<Integer, MediaItemInfo> amStations = null;
    public ConcurrentHashMap<Integer, MediaItemInfo> dabStations = null;
    /**
     * Cleared by the listViewInvalid and listViewEmpty events. Nothing shown here adds to it.
     */
    public ConcurrentHashMap<Integer, Object> listItems = null;
    public ConcurrentHashMap<Integer, MediaItemInfo> amPresetStations = null;
    public ConcurrentHashMap<Integer, MediaItemInfo> fmPresetStations = null;
    public ConcurrentHashMap<Integer, MediaItemInfo> dabPresetStations = null;
    /**
     * Current preset set per band, held at -1 until the first matching PresetSet update. An
     * audioSource update for AM, FM or DAB replays the stored value to the listener.
     */
    double amPresetSet = -1.0d;
    double fmPresetSet = -1.0d;
    double dabPresetSet = -1.0d;
    /**
     * Tuning and preset ranges decoded from the last amfmFrequencyRanges payload. onPropertyUpdate
     * resets most of these on each such update, but not rangeStep or presetStep.
     */
    long rangeMin = 0;
    long rangeMax = 0;
    int rangeStep = 0;
    int presetMin = 0;
    int presetMax = 0;
    int presetStep = 0;
    /**
     * Decoded from bytes 16-17 and 18-19 of the range payload and reset with the other range
     * fields. Nothing shown reads them.
     */
    int extraP = 0;
    int extraQ = 0;
    /**
     * Number of range steps between rangeMin and rangeMax, and between presetMin and presetMax.
     * The lists built from them hold one more entry than the count.
     */
    long rangeCount = 0;
    int presetSteps = 0;
    /**
     * Values that setFrequency accepts. Both stay null until the first amfmFrequencyRanges update
     * builds them, and each later update replaces them with fresh lists.
     */
    public ArrayList<Long> frequencies = null;
    public ArrayList<Integer> presets = null;
    /**
     * Names that must skip the scalar settings branch and fall through to the list-view dispatch
     * in onPropertyUpdate.
     */
    Set<String> listViewEvents = null;

    /**
     * Registers with the connection, creates empty maps and seeds the settings keys. Property
     * updates start right away if the connection is already up; otherwise onConnection subscribes
     * later.
     */
    public RadioListViewManager(RadioManager connection, AudioListener listener) {
        Boolean.valueOf(false);
        this.connection = connection;
        this.viewListener = listener;
        // Registering as a connection listener is what lets onConnection subscribe and request the
        // initial source and range values after a later connect.
        connection.addListener(this);
        this.fmStations = new ConcurrentHashMap<>();
        this.amStations = new ConcurrentHashMap<>();
        this.dabStations = new ConcurrentHashMap<>();
        this.listItems = new ConcurrentHashMap<>();
        this.amPresetStations = new ConcurrentHashMap<>();
        this.fmPresetStations = new ConcurrentHashMap<>();
        this.dabPresetStations = new ConcurrentHashMap<>();
        // Each seeded key routes that property into the scalar branch of onPropertyUpdate. A
        // requested name missing here, such as audioSource, reaches the named else-if branches
        // instead.
        this.settings = new ConcurrentHashMap<>();
        this.settings.put("amfmFrequency", Double.valueOf(0.0d));
        this.settings.put("amfmRds", Double.valueOf(0.0d));
        this.settings.put("amfmPreset", Double.valueOf(0.0d));
        this.settings.put("dabPreset", Double.valueOf(0.0d));
        this.settings.put("audioAvlbSources", Double.valueOf(0.0d));
        this.settings.put("amfmAMPresetSet", Double.valueOf(0.0d));
        this.settings.put("amfmFMPresetSet", Double.valueOf(0.0d));
        this.settings.put("dabPresetSet", Double.valueOf(0.0d));
        // Built before any subscription, so that the first update batch already sees these names
        // excluded from the settings branch.
        Set<String> copyEventOnChange = new HashSet<>();
        this.listViewEvents = copyEventOnChange;
        copyEventOnChange.add("listViewEmpty");
        this.listViewEvents.add("listViewAddObject");
        this.listViewEvents.add("listViewUpdateObject");
        this.listViewEvents.add("listViewRemoveObject");
        this.listViewEvents.add("listViewReady");
        this.listViewEvents.add("listViewInvalid");
        // Starts with a dummy name, index 0 and zero values, so that onPropertyUpdate can write
        // into its fields before any real station is known.
        this.currentStation = new MediaItemInfo("null", "null", 0, false, 0, 0, 0);
        // If the connection is down, subscribing waits for onConnection. Subscribing here as well
        // when already connected avoids missing updates because the connect event has already
        // passed.
        if (connection.isConnected()) {
            connection.addPropertyListener(this);
        }
    }

    /**
     * Sends the given flag to amfmSeekDown. seekUp below does the same for amfmSeekUp.
     */
    public void seekDown(Boolean value) {
        this.connection.writeBoolean("amfmSeekDown", value);
    }

    public void seekUp(Boolean value) {
        this.connection.writeBoolean("amfmSeekUp", value);
    }

    /**
     * Writes the ten-byte code for the named list to destroyListView. An unknown name sends
     * nothing. The local maps are left as they are; only list events or searchListView clear them.
     */
    public void destroyListView(String listType) {
        switch (listType) {
            case "AM":
                this.connection.writeBytes("destroyListView", this.amCode);
                return;
            case "FM":
                this.connection.writeBytes("destroyListView", this.fmCode);
                return;
            case "DAB":
                this.connection.writeBytes("destroyListView", this.dabCode);
                return;
            case "AMPresets":
                this.connection.writeBytes("destroyListView", this.amPresetsCode);
                return;
            case "FMPresets":
                this.connection.writeBytes("destroyListView", this.fmPresetsCode);
                return;
            case "DABPresets":
                this.connection.writeBytes("destroyListView", this.dabPresetsCode);
                return;
            case "DTC":
                this.connection.writeBytes("destroyListView", this.dtcCode);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the live map for a tab name, or null for any other name, including DTC, which has no
     * map of its own.
     */
    public ConcurrentHashMap<Integer, MediaItemInfo> getStations(String tab) {
        switch (tab) {
            case "AM":
                return this.amStations;
            case "FM":
                return this.fmStations;
            case "DAB":
                return this.dabStations;
            case "AMPresets":
                return this.amPresetStations;
            case "FMPresets":
                return this.fmPresetStations;
            case "DABPresets":
                return this.dabPresetStations;
            default:
                return null;
        }
    }

    /**
     * Wraps the item id in a NamedRequest and writes its bytes to useListViewItem. The encoding is
     * defined by NamedRequest.
     */
    public void useListItem(String id) {
        NamedRequest request = new NamedRequest(id);
        byte[] content = request.toBytes();
        this.connection.writeBytes("useListViewItem", content);
    }

    /**
     * Asks the RadioManager to deliver property values on change, which onPropertyUpdate then
     * handles.
     */
    @Override
    public ReadType getReadType() {
        return ReadType.onChange;
    }

    /**
     * Builds a new set on each call. A property must be named here for onPropertyUpdate to receive
     * it, so a new branch there also needs its name added.
     */
    @Override
    public HashSet<String> getRequestedPropertiesName() {
        HashSet<String> requestedList = new HashSet<>();
        requestedList.add("amfmFrequency");
        requestedList.add("amfmRds");
        requestedList.add("amfmPreset");
        requestedList.add("dabPreset");
        requestedList.add("amfmAMPresetSet");
        requestedList.add("amfmFMPresetSet");
        requestedList.add("dabPresetSet");
        requestedList.add("dabStationInfo");
        requestedList.add("amfmFrequencyRanges");
        requestedList.add("audioSource");
        requestedList.add("listViewEmpty");
        requestedList.add("listViewAddObject");
        requestedList.add("listViewUpdateObject");
        requestedList.add("listViewRemoveObject");
        requestedList.add("listViewReady");
        requestedList.add("listViewInvalid");
        return requestedList;
    }

    /**
     * Runs on each connect. It subscribes this object, then asks for the current audio source and
     * frequency ranges, so the source and range branches of onPropertyUpdate fill in state without
     * waiting for a change.
     */
    @Override
    public void onConnection() {
        this.connection.addPropertyListener(this);
        this.connection.writeDouble("audioGetSource", Double.valueOf(1.0d));
        this.connection.writeDouble("amfmGetFrequencyRanges", Double.valueOf(1.0d));
    }

    /**
     * Disconnects are ignored. The maps and range lists keep their last values until later updates
     * or searches replace them.
     */
    @Override
    public void onDisconnection() {
    }

    @Override
    public void onError(DQError error) {
    }

    /**
     * Fixed values returned to the RadioManager. The buffered delivery path below has no body, so
     * only onPropertyUpdate carries data.
     */
    @Override
    public long getCurrentTimer() {
        return 1000L;
    }

    @Override
    public long getBufferSize() {
        return 0L;
    }

    @Override
    public void onFirmwareVersion(String currentVersion, int verCheckResult) {
    }

    @Override
    public void onSoftwareAboutInfo(String fullName, String part, int version, String branch) {
    }

    @Override
    public void onJsonConfigVersionFailed() {
    }

    @Override
    public void onBufferedPropertyUpdate(List<TimedValue> listUpdate) {
    }

    /**
     * Handles one batch while holding this object's lock, which is the same lock searchListView
     * takes to clear maps. Each value with a named property goes to exactly one branch: scalar
     * settings, audioSource, dabStationInfo, amfmFrequencyRanges, or list-view events.
     */
    @Override
    @TargetApi(9)
    public void onPropertyUpdate(List<TimedValue> listUpdate) {
        synchronized (this) {
            for (TimedValue value : listUpdate) {
                // Values with a null value, property or name are skipped without stopping the rest
                // of the batch.
                if (value != null && value.getProperty() != null && value.getProperty().getName() != null) {
                    String name = value.getProperty().getName();
                    // A name takes the scalar branch only if it is seeded in settings and is not a
                    // list-view event.
                    if (!this.listViewEvents.contains(name) && this.settings.containsKey(name)) {
                        // amfmRds carries text rather than a number, so it skips the double store
                        // and is decoded from its payload in the else branch.
                        if (!name.equals("amfmRds")) {
                            this.settings.put(name, value.getDoubleValue());
                            // The setting above holds getDoubleValue, while the listener gets the
                            // value rebuilt from the raw bytes.
                            if (name.equals("amfmFrequency")) {
                                // Frequency is sent as a 4-byte big-endian integer
                                byte[] freqBytes = value.getRawBytes();
                                long freq;
                                // A missing payload, or one shorter than four bytes, gives
                                // frequency 0, which is still passed on to the listener.
                                if (freqBytes != null && freqBytes.length >= 4) {
                                    // Big-endian assembly of the first four bytes. For example,
                                    // bytes 00 01 7F 34 give 0x00017F34 = 98100.
                                    freq = (long) ((freqBytes[0] << 24) & 0xFF000000) | ((freqBytes[1] << 16) & 0xFF0000) | ((freqBytes[2] << 8) & 0xFF00) | (freqBytes[3] & 0xFF);
                                } else {
                                    freq = 0L;
                                }
                                // Narrowed to int for the item. The value came from four bytes, so
                                // it fits.
                                this.currentStation.frequency = (int) freq;
                                this.viewListener.onFrequencyChanged(Double.valueOf(freq));
                            } else if (name.equals("amfmAMPresetSet")) {
                                this.amPresetSet = value.getDoubleValue();
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(value.getDoubleValue()), "AMPresets");
                            } else if (name.equals("amfmFMPresetSet")) {
                                this.fmPresetSet = value.getDoubleValue();
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(value.getDoubleValue()), "FMPresets");
                            } else if (name.equals("dabPresetSet")) {
                                this.dabPresetSet = value.getDoubleValue();
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(value.getDoubleValue()), "DABPresets");
                            } else if (name.equals("amfmPreset")) {
                                this.viewListener.onCurrentPresetChanged(Double.valueOf(value.getDoubleValue()), "AMFMPreset");
                            } else if (name.equals("dabPreset")) {
                                this.viewListener.onCurrentPresetChanged(Double.valueOf(value.getDoubleValue()), "DABPreset");
                            }
                        } else {
                            // The payload's toString text is read as hex pairs by decodeHex, so it
                            // must consist of hex digits.
                            this.deviceName = decodeHex(value.getPayload().toString());
                            this.currentStation.name = this.deviceName;
                            this.viewListener.onRdsChanged(this.deviceName);
                        }
                    } else if (name.equals("audioSource")) {
                        // Builds the source id by appending each byte's signed decimal value. For
                        // example, {0, 2} gives "02". The code assumes getRawBytes is not null
                        // here.
                        String str = "";
                        byte[] arr = value.getRawBytes();
                        for (int z = 0; z < arr.length; z++) {
                            str = str + ((int) arr[z]);
                        }
                        this.audioSourceId = str;
                        // Only "01" to "04" count as tuner bands. They are reported through
                        // onBandChanged, and "01", "02" and "03" also replay that band's stored
                        // preset set. "04" gets no preset set replay.
                        if (this.audioSourceId.equals("01") || this.audioSourceId.equals("02") || this.audioSourceId.equals("03") || this.audioSourceId.equals("04")) {
                            this.viewListener.onBandChanged(Double.valueOf(Double.parseDouble(this.audioSourceId)));
                            if (this.audioSourceId.equals("01")) {
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(this.amPresetSet), "AMPresets");
                            } else if (this.audioSourceId.equals("02")) {
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(this.fmPresetSet), "FMPresets");
                            } else if (this.audioSourceId.equals("03")) {
                                this.viewListener.onCurrentPresetSetChanged(Double.valueOf(this.dabPresetSet), "DABPresets");
                            }
                            // Integer.parseInt("02") gives 2, so the leading zero is dropped in
                            // the stored source.
                            this.currentStation.source = Integer.parseInt(this.audioSourceId);
                        } else {
                            // Any other id is sent on as a plain number. Double.parseDouble throws
                            // if the concatenated digits include a minus sign from a negative byte
                            // followed by nothing parsable.
                            this.viewListener.onAudioSourceChanged(Double.valueOf(Double.parseDouble(this.audioSourceId)));
                            // A source id that parses to 10, for example from the single byte 10
                            // or the bytes {1, 0}, also triggers onAuxPlugChanged.
                            if (Double.parseDouble(this.audioSourceId) == 10.0d) {
                                this.viewListener.onAuxPlugChanged();
                            }
                        }
                    } else if (name.equals("dabStationInfo")) {
                        // The decoded text is discarded. Fields are read from the raw bytes below.
                        decodeHex(value.getPayload().toString());
                        byte[] arr2 = value.getRawBytes();
                        if (arr2 != null && arr2.length > 0) {
                            // Each field is a two-byte big-endian length followed by its bytes
                            int LengthStationName = 0 | 0;
                            // The station name's length is big-endian in bytes 8-9, and the name
                            // starts at byte 10. Missing bytes count as zero.
                            if (arr2.length > 8) {
                                LengthStationName |= (arr2[8] << 8) & 0xFF00;
                            }
                            if (arr2.length > 9) {
                                LengthStationName |= arr2[9] & 255;
                            }
                            // A zero name length is raised to 1, so one byte is still read as the
                            // name and the later offsets move by one.
                            if (LengthStationName == 0) {
                                LengthStationName++;
                            }
                            // copyField clamps to the array, so a payload shorter than the
                            // declared lengths gives shorter or empty strings rather than an
                            // exception.
                            byte[] StationName = copyField(arr2, 10, LengthStationName + 10);
                            // All strings here use the platform default charset, unlike the list
                            // prefix check, which uses UTF-8.
                            String dabStationInfoStationName = new String(StationName);
                            // Six bytes after the name are skipped before the service id's length.
                            // For example, with a name length of 5 the name is bytes 10-14, the
                            // length is at 21-22 and the id starts at 23.
                            int StationServiceIdOffset = LengthStationName + 6 + 10;
                            int LengthStationServiceId = 0 | 0;
                            if (arr2.length > StationServiceIdOffset) {
                                LengthStationServiceId |= (arr2[StationServiceIdOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > StationServiceIdOffset + 1) {
                                LengthStationServiceId |= arr2[StationServiceIdOffset + 1] & 255;
                            }
                            // From here on, each field is a two-byte big-endian length followed by
                            // that many bytes, and the next field starts right after them.
                            int StationServiceIdOffset2 = StationServiceIdOffset + 2;
                            byte[] StationServiceId = copyField(arr2, StationServiceIdOffset2, LengthStationServiceId + StationServiceIdOffset2);
                            String dabStationInfoServiceId = new String(StationServiceId);
                            // The program service label's length sits directly after the service
                            // id bytes.
                            int ProgServiceLabelOffset = StationServiceIdOffset2 + LengthStationServiceId;
                            int LengthProgServiceLabel = 0 | 0;
                            if (arr2.length > ProgServiceLabelOffset) {
                                LengthProgServiceLabel |= (arr2[ProgServiceLabelOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > ProgServiceLabelOffset + 1) {
                                LengthProgServiceLabel |= arr2[ProgServiceLabelOffset + 1] & 255;
                            }
                            int ProgServiceLabelOffset2 = ProgServiceLabelOffset + 2;
                            byte[] ProgServiceLabel = copyField(arr2, ProgServiceLabelOffset2, LengthProgServiceLabel + ProgServiceLabelOffset2);
                            String dabStationInfoProgServiceLabel = new String(ProgServiceLabel);
                            int ProgTypeOffset = ProgServiceLabelOffset2 + LengthProgServiceLabel;
                            int lengthProgType = 0 | 0;
                            if (arr2.length > ProgTypeOffset) {
                                lengthProgType |= (arr2[ProgTypeOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > ProgTypeOffset + 1) {
                                lengthProgType |= arr2[ProgTypeOffset + 1] & 255;
                            }
                            int ProgTypeOffset2 = ProgTypeOffset + 2;
                            byte[] progType = copyField(arr2, ProgTypeOffset2, lengthProgType + ProgTypeOffset2);
                            String dabStationInfoProgType = new String(progType);
                            // The pty field follows the programme type. Every later field keeps
                            // the same pattern of a length then bytes.
                            int PtyOffset = ProgTypeOffset2 + lengthProgType;
                            int lengthPty = 0 | 0;
                            if (arr2.length > PtyOffset) {
                                lengthPty |= (arr2[PtyOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > PtyOffset + 1) {
                                lengthPty |= arr2[PtyOffset + 1] & 255;
                            }
                            int PtyOffset2 = PtyOffset + 2;
                            byte[] pty = copyField(arr2, PtyOffset2, lengthPty + PtyOffset2);
                            String dabStationInfoPty = new String(pty);
                            // Ensemble label, then ensemble ECC, then ensemble id, then the
                            // trailing extra field, each found at the offset where the previous
                            // one ended.
                            int EnsembleLabelOffset = PtyOffset2 + lengthPty;
                            int lengthEnsembleLabel = 0 | 0;
                            if (arr2.length > EnsembleLabelOffset) {
                                lengthEnsembleLabel |= (arr2[EnsembleLabelOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > EnsembleLabelOffset + 1) {
                                lengthEnsembleLabel |= arr2[EnsembleLabelOffset + 1] & 255;
                            }
                            int EnsembleLabelOffset2 = EnsembleLabelOffset + 2;
                            byte[] ensembleLabel = copyField(arr2, EnsembleLabelOffset2, lengthEnsembleLabel + EnsembleLabelOffset2);
                            String dabStationInfoEnsembleLabel = new String(ensembleLabel);
                            int EnsembleEccOffset = EnsembleLabelOffset2 + lengthEnsembleLabel;
                            int lengthEnsembleEcc = 0 | 0;
                            if (arr2.length > EnsembleEccOffset) {
                                lengthEnsembleEcc |= (arr2[EnsembleEccOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > EnsembleEccOffset + 1) {
                                lengthEnsembleEcc |= arr2[EnsembleEccOffset + 1] & 255;
                            }
                            int EnsembleEccOffset2 = EnsembleEccOffset + 2;
                            byte[] ensembleEcc = copyField(arr2, EnsembleEccOffset2, lengthEnsembleEcc + EnsembleEccOffset2);
                            String dabStationInfoEnsembleEcc = new String(ensembleEcc);
                            int EnsembleIdOffset = EnsembleEccOffset2 + lengthEnsembleEcc;
                            int lengthEnsembleId = 0 | 0;
                            if (arr2.length > EnsembleIdOffset) {
                                lengthEnsembleId |= (arr2[EnsembleIdOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > EnsembleIdOffset + 1) {
                                lengthEnsembleId |= arr2[EnsembleIdOffset + 1] & 255;
                            }
                            int EnsembleIdOffset2 = EnsembleIdOffset + 2;
                            byte[] ensembleId = copyField(arr2, EnsembleIdOffset2, lengthEnsembleId + EnsembleIdOffset2);
                            String dabStationInfoEnsembleId = new String(ensembleId);
                            // The extra field is the last one read. Any bytes after it are
                            // ignored.
                            int ExtraOffset = EnsembleIdOffset2 + lengthEnsembleId;
                            int lengthExtra = 0 | 0;
                            if (arr2.length > ExtraOffset) {
                                lengthExtra |= (arr2[ExtraOffset] << 8) & 0xFF00;
                            }
                            if (arr2.length > ExtraOffset + 1) {
                                lengthExtra |= arr2[ExtraOffset + 1] & 255;
                            }
                            int ExtraOffset2 = ExtraOffset + 2;
                            byte[] extra = copyField(arr2, ExtraOffset2, lengthExtra + ExtraOffset2);
                            String dabStationInfoExtra = new String(extra);
                            // All nine strings go out in one call, even when a short payload has
                            // left some of them empty.
                            this.viewListener.onDabStationInfoChanged(dabStationInfoStationName, dabStationInfoServiceId, dabStationInfoProgServiceLabel, dabStationInfoProgType, dabStationInfoPty, dabStationInfoEnsembleLabel, dabStationInfoEnsembleEcc, dabStationInfoEnsembleId, dabStationInfoExtra);
                        }
                    } else if (name.equals("amfmFrequencyRanges")) {
                        // The lists are always rebuilt, even when the payload is missing or short.
                        // In that case both end up holding a single 0.
                        byte[] arr3 = value.getRawBytes();
                        this.frequencies = new ArrayList<>();
                        this.presets = new ArrayList<>();
                        // rangeStep and presetStep are not reset here, but with min and max at
                        // zero the counts below still come out as 0.
                        this.rangeMin = 0L;
                        this.rangeMax = 0L;
                        this.presetMin = 0;
                        this.presetMax = 0;
                        this.extraP = 0;
                        this.extraQ = 0;
                        this.rangeCount = 0L;
                        this.presetSteps = 0;
                        // At least 22 bytes are needed, since byte 21 is the last one read. Bytes
                        // 9, 15, 20 and 21 are read but not used.
                        if (arr3 != null && arr3.length > 21) {
                            // Bytes 0-3 form rangeMin and bytes 4-7 form rangeMax, both
                            // big-endian. Byte 8 is the tuning step, 0 to 255.
                            this.rangeMin = arr3[0] << 24;
                            this.rangeMin = ((arr3[1] << 16) & 0xFF0000) | this.rangeMin;
                            this.rangeMin = ((arr3[2] << 8) & 0xFF00) | this.rangeMin;
                            this.rangeMin = (arr3[3] & 255) | this.rangeMin;
                            this.rangeMax = arr3[4] << 24;
                            this.rangeMax = ((arr3[5] << 16) & 0xFF0000) | this.rangeMax;
                            this.rangeMax = ((arr3[6] << 8) & 0xFF00) | this.rangeMax;
                            this.rangeMax = (arr3[7] & 255) | this.rangeMax;
                            this.rangeStep = arr3[8] & 255;
                            byte reserved9 = arr3[9];
                            // Bytes 10-11 and 12-13 give presetMin and presetMax as unsigned
                            // 16-bit values, and byte 14 gives presetStep.
                            this.presetMin = (arr3[10] << 8) & 0xFF00;
                            this.presetMin = (arr3[11] & 255) | this.presetMin;
                            this.presetMax = (arr3[12] << 8) & 0xFF00;
                            this.presetMax = (arr3[13] & 255) | this.presetMax;
                            this.extraP = (arr3[16] << 8) & 0xFF00;
                            this.extraP = (arr3[17] & 255) | this.extraP;
                            this.presetStep = arr3[14] & 255;
                            byte reserved15 = arr3[15];
                            this.extraQ = (arr3[18] << 8) & 0xFF00;
                            this.extraQ = (arr3[19] & 255) | this.extraQ;
                            byte reserved20 = arr3[20];
                            byte reserved21 = arr3[21];
                        }
                        // Integer division means a range that does not divide evenly stops below
                        // rangeMax. For example, min 1000, max 1100 and step 30 give count 3 and
                        // the values 1000, 1030, 1060 and 1090.
                        if (this.rangeStep != 0) {
                            this.rangeCount = (this.rangeMax - this.rangeMin) / this.rangeStep;
                        }
                        // A step of 0 leaves the count at 0, so the list holds only rangeMin.
                        for (long i2 = 0; i2 < this.rangeCount + 1; i2++) {
                            this.frequencies.add(Long.valueOf(this.rangeMin + (this.rangeStep * i2)));
                        }
                        // Preset values follow the same rule. For example, min 1, max 6 and step 1
                        // give 1 to 6.
                        if (this.presetStep != 0) {
                            this.presetSteps = (this.presetMax - this.presetMin) / this.presetStep;
                        }
                        for (int i3 = 0; i3 < this.presetSteps + 1; i3++) {
                            this.presets.add(Integer.valueOf(this.presetMin + (this.presetStep * i3)));
                        }
                        // The listener gets the raw payload, not the decoded lists.
                        this.viewListener.onBandRangeChanged(value.getRawBytes());
                    } else {
                        Boolean.valueOf(false);
                        // List-view events shorter than ten bytes are dropped.
                        if (value.getRawBytes().length >= 10) {
                            // Only the first two bytes are copied. The third stays zero, so the
                            // checks below look only at a two-character prefix.
                            byte[] target = new byte[3];
                            System.arraycopy(value.getRawBytes(), 0, target, 0, 2);
                            String itemname = null;
                            try {
                                itemname = new String(target, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Events whose prefix is not one of the seven list prefixes are
                            // skipped with continue, and listType keeps its previous value.
                            if (!itemname.startsWith("AM") && !itemname.startsWith("FM") && !itemname.startsWith("DB") && !itemname.startsWith("FP") && !itemname.startsWith("DP") && !itemname.startsWith("AP") && !itemname.startsWith("DC")) {
                                continue;
                            }
                            // The prefix picks listType, which the handlers below use to choose a
                            // map and a listener callback.
                            if (itemname.startsWith("AM")) {
                                this.listType = "AM";
                            } else if (itemname.startsWith("FM")) {
                                this.listType = "FM";
                            } else if (itemname.startsWith("DB")) {
                                this.listType = "DAB";
                            } else if (itemname.startsWith("FP")) {
                                this.listType = "FMPresets";
                            } else if (itemname.startsWith("AP")) {
                                this.listType = "AMPresets";
                            } else if (itemname.startsWith("DP")) {
                                this.listType = "DABPresets";
                            } else if (itemname.startsWith("DC")) {
                                this.listType = "DTC";
                            }
                            switch (name) {
                                case "listViewAddObject":
                                    addObject(value);
                                    break;
                                // Invalid clears every station and preset map, while Empty below
                                // clears only the three band maps and listItems, leaving the
                                // preset maps as they are.
                                case "listViewInvalid":
                                    this.amStations.clear();
                                    this.fmStations.clear();
                                    this.dabStations.clear();
                                    this.amPresetStations.clear();
                                    this.fmPresetStations.clear();
                                    this.dabPresetStations.clear();
                                    this.listItems.clear();
                                    Boolean.valueOf(true);
                                    break;
                                case "listViewReady":
                                    Boolean.valueOf(true);
                                    notifyItemReady(value);
                                    break;
                                case "listViewEmpty":
                                    this.amStations.clear();
                                    this.fmStations.clear();
                                    this.dabStations.clear();
                                    this.listItems.clear();
                                    Boolean.valueOf(true);
                                    break;
                                case "listViewUpdateObject":
                                    updateObject(value);
                                    break;
                                case "listViewRemoveObject":
                                    removeObject(value);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts the value only if it appears in frequencies or presets. Both lists must already
     * exist, which requires an amfmFrequencyRanges update first. Returns false without writing
     * anything otherwise.
     */
    public Boolean setFrequency(Integer frequency) {
        if (!frequencies.contains(Long.valueOf(Long.valueOf(frequency.intValue()).longValue())) && !presets.contains(frequency)) {
            return false;
        }
        // Asks again for the source and ranges before tuning, so the listener and the accepted
        // values are refreshed after the change.
        this.connection.writeBoolean("audioGetSource", true);
        this.connection.writeDouble("amfmGetFrequencyRanges", Double.valueOf(1.0d));
        // Splits the int into four big-endian bytes. For example, 98100 gives 00 01 7F 34.
        Byte F1 = Byte.valueOf((byte) ((frequency.intValue() & -16777216) >> 24));
        Byte F2 = Byte.valueOf((byte) ((frequency.intValue() & 16711680) >> 16));
        Byte F3 = Byte.valueOf((byte) ((frequency.intValue() & 65280) >> 8));
        Byte F4 = Byte.valueOf((byte) (frequency.intValue() & 255));
        // After the four frequency bytes come four bytes of -1, which makes the eight-byte
        // amfmSetFrequency message.
        byte[] rawMessage = {F1.byteValue(), F2.byteValue(), F3.byteValue(), F4.byteValue(), -1, -1, -1, -1};
        this.connection.writeBytes("amfmSetFrequency", rawMessage);
        return true;
    }

    /**
     * Sends the preset index as a one-byte message to dabStorePreset.
     */
    public void storeDabPreset(byte presetIndex) {
        byte[] rawMessage = {presetIndex};
        this.connection.writeBytes("dabStorePreset", rawMessage);
    }

    /**
     * Two-byte message, band first and then set number.
     */
    public void selectPresetSet(byte band, byte set) {
        byte[] rawMessage = {band, set};
        this.connection.writeBytes("amfmSelectPresetSet", rawMessage);
    }

    /**
     * Sends true to dabPrevious. next below does the same for dabNext.
     */
    public void previous() {
        this.connection.writeBoolean("dabPrevious", true);
    }

    /**
     * Writes the list's ten-byte code to createListView. Items then arrive later as list-view
     * events through onPropertyUpdate.
     */
    public void createListView(String type) {
        switch (type) {
            case "AM":
                this.connection.writeBytes("createListView", this.amCode);
                break;
            case "FM":
                this.connection.writeBytes("createListView", this.fmCode);
                break;
            case "DAB":
                this.connection.writeBytes("createListView", this.dabCode);
                break;
            case "AMPresets":
                this.connection.writeBytes("createListView", this.amPresetsCode);
                break;
            case "FMPresets":
                this.connection.writeBytes("createListView", this.fmPresetsCode);
                break;
            case "DABPresets":
                this.connection.writeBytes("createListView", this.dabPresetsCode);
                break;
            case "DTC":
                this.connection.writeBytes("createListView", this.dtcCode);
                break;
            default:
                return;
        }
        // For a known type, this blocks the calling thread for 200 ms after the write. An unknown
        // type returns at once without writing or sleeping.
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the item at the event's index in the map chosen by listType and notifies the band's
     * list callback. Other items are not shifted. A DTC listType matches no case, so nothing is
     * stored.
     */
    private void updateObject(TimedValue value) {
        this.listViewState = "default";
        if (!value.equals(this.lastUpdate)) {
            // TunerStatePacket decodes the event using listType.
            TunerStatePacket inPacketPayload = new TunerStatePacket(value, this.listType);
            MediaItemInfo updatedItem = new MediaItemInfo(inPacketPayload.name, inPacketPayload.secondaryName, inPacketPayload.index, inPacketPayload.enabled, inPacketPayload.frequency, inPacketPayload.level, inPacketPayload.quality);
            switch (this.listType) {
                case "AM":
                    this.amStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener = this.viewListener;
                    if (audioListener != null) {
                        audioListener.onAmListChanged();
                    }
                    break;
                case "FM":
                    this.fmStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener2 = this.viewListener;
                    if (audioListener2 != null) {
                        audioListener2.onFmListChanged();
                    }
                    break;
                case "DAB":
                    this.dabStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener3 = this.viewListener;
                    if (audioListener3 != null) {
                        audioListener3.onDabListChanged();
                    }
                    break;
                // Preset maps share their band's callback, so an AM preset change also fires
                // onAmListChanged.
                case "AMPresets":
                    this.amPresetStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener4 = this.viewListener;
                    if (audioListener4 != null) {
                        audioListener4.onAmListChanged();
                    }
                    break;
                case "FMPresets":
                    this.fmPresetStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener5 = this.viewListener;
                    if (audioListener5 != null) {
                        audioListener5.onFmListChanged();
                    }
                    break;
                case "DABPresets":
                    this.dabPresetStations.put(inPacketPayload.index, updatedItem);
                    AudioListener audioListener6 = this.viewListener;
                    if (audioListener6 != null) {
                        audioListener6.onDabListChanged();
                    }
                    break;
            }
        }
        // Recorded even when skipped, so the next call compares against the latest value.
        this.lastUpdate = value;
    }

    /**
     * Deletes the item at the decoded position from the map chosen by listType and moves every
     * later item down one place.
     */
    private void removeObject(TimedValue value) {
        if (!value.equals(this.lastRemoved)) {
            // FieldValueSubPacket supplies the removed position through its value field.
            FieldValuePacket inPacketPayload = new FieldValueSubPacket(value);
            switch (this.listType) {
                case "AM":
                    // For example, removing 1 from {0:A, 1:B, 2:C} leaves {0:A, 1:C}. C's own
                    // index field is lowered in place as well.
                    this.amStations.remove(Integer.valueOf(inPacketPayload.value));
                    // A new map is built so that re-keyed items cannot collide with old keys
                    // during the pass.
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjustedamStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item : this.amStations.values()) {
                        if (item.index > inPacketPayload.value) {
                            item.index--;
                            AdjustedamStations.put(Integer.valueOf(item.index), item);
                        } else {
                            AdjustedamStations.put(Integer.valueOf(item.index), item);
                        }
                    }
                    // If the map is now empty, the old map, already emptied by the remove above,
                    // is kept, and the listener is still notified.
                    if (!AdjustedamStations.isEmpty()) {
                        this.amStations.clear();
                        this.amStations = AdjustedamStations;
                    }
                    AudioListener audioListener = this.viewListener;
                    if (audioListener != null) {
                        audioListener.onAmListChanged();
                    }
                    break;
                case "FM":
                    this.fmStations.remove(Integer.valueOf(inPacketPayload.value));
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjustedfmStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item2 : this.fmStations.values()) {
                        if (item2.index > inPacketPayload.value) {
                            item2.index--;
                            AdjustedfmStations.put(Integer.valueOf(item2.index), item2);
                        } else {
                            AdjustedfmStations.put(Integer.valueOf(item2.index), item2);
                        }
                    }
                    if (!AdjustedfmStations.isEmpty()) {
                        this.fmStations.clear();
                        this.fmStations = AdjustedfmStations;
                    }
                    AudioListener audioListener2 = this.viewListener;
                    if (audioListener2 != null) {
                        audioListener2.onFmListChanged();
                    }
                    break;
                case "DAB":
                    this.dabStations.remove(Integer.valueOf(inPacketPayload.value));
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjustedDabStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item3 : this.dabStations.values()) {
                        if (item3.index > inPacketPayload.value) {
                            item3.index--;
                            AdjustedDabStations.put(Integer.valueOf(item3.index), item3);
                        } else {
                            AdjustedDabStations.put(Integer.valueOf(item3.index), item3);
                        }
                    }
                    if (!AdjustedDabStations.isEmpty()) {
                        this.dabStations.clear();
                        this.dabStations = AdjustedDabStations;
                    }
                    AudioListener audioListener3 = this.viewListener;
                    if (audioListener3 != null) {
                        audioListener3.onDabListChanged();
                    }
                    break;
                // The preset cases repeat the band logic on their own maps.
                case "AMPresets":
                    this.amPresetStations.remove(Integer.valueOf(inPacketPayload.value));
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjustedamPresetStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item4 : this.amPresetStations.values()) {
                        if (item4.index > inPacketPayload.value) {
                            item4.index--;
                            AdjustedamPresetStations.put(Integer.valueOf(item4.index), item4);
                        } else {
                            AdjustedamPresetStations.put(Integer.valueOf(item4.index), item4);
                        }
                    }
                    if (!AdjustedamPresetStations.isEmpty()) {
                        this.amPresetStations.clear();
                        this.amPresetStations = AdjustedamPresetStations;
                    }
                    AudioListener audioListener4 = this.viewListener;
                    if (audioListener4 != null) {
                        audioListener4.onAmListChanged();
                    }
                    break;
                case "FMPresets":
                    this.fmPresetStations.remove(Integer.valueOf(inPacketPayload.value));
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjustedfmPresetStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item5 : this.fmPresetStations.values()) {
                        if (item5.index > inPacketPayload.value) {
                            item5.index--;
                            AdjustedfmPresetStations.put(Integer.valueOf(item5.index), item5);
                        } else {
                            AdjustedfmPresetStations.put(Integer.valueOf(item5.index), item5);
                        }
                    }
                    if (!AdjustedfmPresetStations.isEmpty()) {
                        this.fmPresetStations.clear();
                        this.fmPresetStations = AdjustedfmPresetStations;
                    }
                    AudioListener audioListener5 = this.viewListener;
                    if (audioListener5 != null) {
                        audioListener5.onFmListChanged();
                    }
                    break;
                case "DABPresets":
                    this.dabPresetStations.remove(Integer.valueOf(inPacketPayload.value));
                    ConcurrentHashMap<Integer, MediaItemInfo> AdjusteddabPresetStations = new ConcurrentHashMap<>();
                    for (MediaItemInfo item6 : this.dabPresetStations.values()) {
                        if (item6.index > inPacketPayload.value) {
                            item6.index--;
                            AdjusteddabPresetStations.put(Integer.valueOf(item6.index), item6);
                        } else {
                            AdjusteddabPresetStations.put(Integer.valueOf(item6.index), item6);
                        }
                    }
                    if (!AdjusteddabPresetStations.isEmpty()) {
                        this.dabPresetStations.clear();
                        this.dabPresetStations = AdjusteddabPresetStations;
                    }
                    AudioListener audioListener6 = this.viewListener;
                    if (audioListener6 != null) {
                        audioListener6.onDabListChanged();
                    }
                    break;
            }
        }
        // Stored whether or not the value was applied.
        this.lastRemoved = value;
    }

    /**
     * Sends the set number as a one-byte message to dabSelectPresetSet.
     */
    public void selectDabPresetSet(byte presetSetNumber) {
        byte[] rawMessage = {presetSetNumber};
        this.connection.writeBytes("dabSelectPresetSet", rawMessage);
    }

    /**
     * Writes a one-byte amfmStorePreset message holding the preset number.
     */
    public void storePreset(byte band, byte presetNumber) {
        byte[] rawMessage = {presetNumber};
        this.connection.writeBytes("amfmStorePreset", rawMessage);
    }

    public void next() {
        this.connection.writeBoolean("dabNext", true);
    }

    /**
     * The int is narrowed to one byte, so only its low eight bits are sent.
     */
    public void setAudioSource(int source) {
        byte[] rawMessage = {(byte) source};
        this.connection.writeBytes("audioSetSource", rawMessage);
    }

    /**
     * For each known type: records the start string, builds a RequestFrame with that type's code,
     * clears the local map under the same lock onPropertyUpdate holds, then sends the request.
     * Results then arrive as list events. An unknown type does nothing.
     */
    public void searchListView(int searchType, int searchPhase, String start, String type) {
        switch (type) {
            case "AM":
                this.listViewState = "default";
                this.amSearchState.addItem(start);
                // The empty strings fill the last two RequestFrame fields, whose layout is defined
                // by that class.
                byte[] rawData = new RequestFrame(0x414D, start, searchType, searchPhase, "", "").toBytes();
                // Clearing under this object's lock keeps the clear from landing in the middle of
                // an update batch.
                synchronized (this) { this.amStations.clear(); }
                this.connection.writeBytes("searchListView", rawData);
                return;
            case "FM":
                this.listViewState = "default";
                this.fmSearchState.addItem(start);
                byte[] rawData2 = new RequestFrame(0x464D, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.fmStations.clear(); }
                this.connection.writeBytes("searchListView", rawData2);
                return;
            case "DAB":
                this.listViewState = "default";
                this.dabSearchState.addItem(start);
                byte[] rawData3 = new RequestFrame(0x4442, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.dabStations.clear(); }
                this.connection.writeBytes("searchListView", rawData3);
                return;
            case "AMPresets":
                this.listViewState = "default";
                this.amPresetsSearchState.addItem(start);
                byte[] rawData4 = new RequestFrame(0x4150, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.amPresetStations.clear(); }
                this.connection.writeBytes("searchListView", rawData4);
                return;
            case "FMPresets":
                this.listViewState = "default";
                this.fmPresetsSearchState.addItem(start);
                byte[] rawData5 = new RequestFrame(0x4650, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.fmPresetStations.clear(); }
                this.connection.writeBytes("searchListView", rawData5);
                return;
            case "DABPresets":
                this.listViewState = "default";
                this.dabPresetsSearchState.addItem(start);
                byte[] rawData6 = new RequestFrame(0x4450, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.dabPresetStations.clear(); }
                this.connection.writeBytes("searchListView", rawData6);
                return;
            // DTC has no map or collector of its own, so it records into the DAB collector and
            // clears the DAB station map.
            case "DTC":
                this.listViewState = "default";
                this.dabSearchState.addItem(start);
                byte[] rawData7 = new RequestFrame(0x4443, start, searchType, searchPhase, "", "").toBytes();
                synchronized (this) { this.dabStations.clear(); }
                this.connection.writeBytes("searchListView", rawData7);
                return;
            default:
                return;
        }
    }

    /**
     * Reports the count carried by a listViewReady event for the current listType. It does not
     * check the count against the local map.
     */
    private void notifyItemReady(TimedValue value) {
        FieldCountPacket inPacketPayload = new FieldCountPacket(value);
        this.viewListener.onTotalItemsChanged(inPacketPayload.count, this.listType);
    }

    /**
     * Adds one decoded item to the map chosen by listType. In "default" state it inserts at the
     * given position; in "listUpRequest" state it places the item at its index and moves every
     * existing item up one. Any other state adds nothing.
     */
    private void addObject(TimedValue value) {
        if (!value.equals(this.lastAdded)) {
            TunerStatePacket inPacketPayload = new TunerStatePacket(value, this.listType);
            // Other listViewState values fall through with no case, but lastAdded is still
            // recorded below.
            switch (this.listViewState) {
                case "default":
                    // Insert at the given index, shifting later items up by one
                    MediaItemInfo station = new MediaItemInfo(inPacketPayload.name, inPacketPayload.secondaryName, inPacketPayload.index, inPacketPayload.enabled, inPacketPayload.frequency, inPacketPayload.level, inPacketPayload.quality);
                    switch (this.listType) {
                        case "AM":
                            // An index at or past the current size is placed directly with no
                            // shifting, which also covers appending in order while a list fills.
                            if (inPacketPayload.index >= this.amStations.size()) {
                                this.amStations.put(inPacketPayload.index, station);
                            } else {
                                // For example, adding X at 1 to {0:A, 1:B, 2:C} gives {0:A, 1:X,
                                // 2:B, 3:C}. B and C are raised in place.
                                ConcurrentHashMap<Integer, MediaItemInfo> adjustedamStations = new ConcurrentHashMap<>(this.amStations.size() + 1);
                                adjustedamStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item : this.amStations.values()) {
                                    // The new item is not yet in the old map, so the loop cannot
                                    // raise its index.
                                    if (item.index >= inPacketPayload.index) {
                                        item.index++;
                                        adjustedamStations.put(Integer.valueOf(item.index), item);
                                    } else {
                                        adjustedamStations.put(Integer.valueOf(item.index), item);
                                    }
                                }
                                // The new map always contains at least the inserted item, so this
                                // check always passes.
                                if (!adjustedamStations.isEmpty()) {
                                    this.amStations.clear();
                                    this.amStations = adjustedamStations;
                                }
                            }
                            AudioListener audioListener = this.viewListener;
                            if (audioListener != null) {
                                audioListener.onAmListChanged();
                            }
                            break;
                        case "FM":
                            if (inPacketPayload.index >= this.fmStations.size()) {
                                this.fmStations.put(inPacketPayload.index, station);
                            } else {
                                ConcurrentHashMap<Integer, MediaItemInfo> adjustedfmStations = new ConcurrentHashMap<>(this.fmStations.size() + 1);
                                adjustedfmStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item2 : this.fmStations.values()) {
                                    if (item2.index >= inPacketPayload.index) {
                                        item2.index++;
                                        adjustedfmStations.put(Integer.valueOf(item2.index), item2);
                                    } else {
                                        adjustedfmStations.put(Integer.valueOf(item2.index), item2);
                                    }
                                }
                                if (!adjustedfmStations.isEmpty()) {
                                    this.fmStations.clear();
                                    this.fmStations = adjustedfmStations;
                                }
                            }
                            AudioListener audioListener2 = this.viewListener;
                            if (audioListener2 != null) {
                                audioListener2.onFmListChanged();
                            }
                            break;
                        case "DAB":
                            if (inPacketPayload.index >= this.dabStations.size()) {
                                this.dabStations.put(inPacketPayload.index, station);
                            } else {
                                ConcurrentHashMap<Integer, MediaItemInfo> adjusteddabStations = new ConcurrentHashMap<>(this.dabStations.size() + 1);
                                adjusteddabStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item3 : this.dabStations.values()) {
                                    if (item3.index >= inPacketPayload.index) {
                                        item3.index++;
                                        adjusteddabStations.put(Integer.valueOf(item3.index), item3);
                                    } else {
                                        adjusteddabStations.put(Integer.valueOf(item3.index), item3);
                                    }
                                }
                                if (!adjusteddabStations.isEmpty()) {
                                    this.dabStations.clear();
                                    this.dabStations = adjusteddabStations;
                                }
                            }
                            AudioListener audioListener3 = this.viewListener;
                            if (audioListener3 != null) {
                                audioListener3.onDabListChanged();
                            }
                            break;
                        // The preset maps use the same insert rule as the band maps.
                        case "AMPresets":
                            if (inPacketPayload.index >= this.amPresetStations.size()) {
                                this.amPresetStations.put(inPacketPayload.index, station);
                            } else {
                                ConcurrentHashMap<Integer, MediaItemInfo> adjustedamPresetStations = new ConcurrentHashMap<>(this.amPresetStations.size() + 1);
                                adjustedamPresetStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item4 : this.amPresetStations.values()) {
                                    if (item4.index >= inPacketPayload.index) {
                                        item4.index++;
                                        adjustedamPresetStations.put(Integer.valueOf(item4.index), item4);
                                    } else {
                                        adjustedamPresetStations.put(Integer.valueOf(item4.index), item4);
                                    }
                                }
                                if (!adjustedamPresetStations.isEmpty()) {
                                    this.amPresetStations.clear();
                                    this.amPresetStations = adjustedamPresetStations;
                                }
                            }
                            AudioListener audioListener4 = this.viewListener;
                            if (audioListener4 != null) {
                                audioListener4.onAmListChanged();
                            }
                            break;
                        case "FMPresets":
                            if (inPacketPayload.index >= this.fmPresetStations.size()) {
                                this.fmPresetStations.put(inPacketPayload.index, station);
                            } else {
                                ConcurrentHashMap<Integer, MediaItemInfo> adjustedfmPresetStations = new ConcurrentHashMap<>(this.fmPresetStations.size() + 1);
                                adjustedfmPresetStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item5 : this.fmPresetStations.values()) {
                                    if (item5.index >= inPacketPayload.index) {
                                        item5.index++;
                                        adjustedfmPresetStations.put(Integer.valueOf(item5.index), item5);
                                    } else {
                                        adjustedfmPresetStations.put(Integer.valueOf(item5.index), item5);
                                    }
                                }
                                if (!adjustedfmPresetStations.isEmpty()) {
                                    this.fmPresetStations.clear();
                                    this.fmPresetStations = adjustedfmPresetStations;
                                }
                            }
                            AudioListener audioListener5 = this.viewListener;
                            if (audioListener5 != null) {
                                audioListener5.onFmListChanged();
                            }
                            break;
                        case "DABPresets":
                            if (inPacketPayload.index >= this.dabPresetStations.size()) {
                                this.dabPresetStations.put(inPacketPayload.index, station);
                            } else {
                                ConcurrentHashMap<Integer, MediaItemInfo> adjusteddabPresetStations = new ConcurrentHashMap<>(this.dabPresetStations.size() + 1);
                                adjusteddabPresetStations.put(Integer.valueOf(inPacketPayload.index), station);
                                for (MediaItemInfo item6 : this.dabPresetStations.values()) {
                                    if (item6.index >= inPacketPayload.index) {
                                        item6.index++;
                                        adjusteddabPresetStations.put(Integer.valueOf(item6.index), item6);
                                    } else {
                                        adjusteddabPresetStations.put(Integer.valueOf(item6.index), item6);
                                    }
                                }
                                if (!adjusteddabPresetStations.isEmpty()) {
                                    this.dabPresetStations.clear();
                                    this.dabPresetStations = adjusteddabPresetStations;
                                }
                            }
                            AudioListener audioListener6 = this.viewListener;
                            if (audioListener6 != null) {
                                audioListener6.onDabListChanged();
                            }
                            break;
                    }
                    break;
                // Every existing item's index goes up by one whatever the incoming index is. If
                // that index is greater than 0, it can clash with a shifted key and replace it.
                case "listUpRequest":
                    // Prepend the new item and shift every existing item up by one
                    MediaItemInfo station2 = new MediaItemInfo(inPacketPayload.name, inPacketPayload.secondaryName, inPacketPayload.index, inPacketPayload.enabled, inPacketPayload.frequency, inPacketPayload.level, inPacketPayload.quality);
                    switch (this.listType) {
                        case "AM":
                            // The map is rebuilt and swapped in even when the old map was empty.
                            ConcurrentHashMap<Integer, MediaItemInfo> adjustedamStations2 = new ConcurrentHashMap<>();
                            adjustedamStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item7 : this.amStations.values()) {
                                item7.index++;
                                adjustedamStations2.put(Integer.valueOf(item7.index), item7);
                            }
                            this.amStations.clear();
                            this.amStations = adjustedamStations2;
                            AudioListener audioListener7 = this.viewListener;
                            if (audioListener7 != null) {
                                audioListener7.onAmListChanged();
                            }
                            break;
                        case "FM":
                            ConcurrentHashMap<Integer, MediaItemInfo> adjustedfmStations2 = new ConcurrentHashMap<>();
                            adjustedfmStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item8 : this.fmStations.values()) {
                                item8.index++;
                                adjustedfmStations2.put(Integer.valueOf(item8.index), item8);
                            }
                            this.fmStations.clear();
                            this.fmStations = adjustedfmStations2;
                            AudioListener audioListener8 = this.viewListener;
                            if (audioListener8 != null) {
                                audioListener8.onFmListChanged();
                            }
                            break;
                        case "DAB":
                            ConcurrentHashMap<Integer, MediaItemInfo> adjusteddabStations2 = new ConcurrentHashMap<>();
                            adjusteddabStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item9 : this.dabStations.values()) {
                                item9.index++;
                                adjusteddabStations2.put(Integer.valueOf(item9.index), item9);
                            }
                            this.dabStations.clear();
                            this.dabStations = adjusteddabStations2;
                            AudioListener audioListener9 = this.viewListener;
                            if (audioListener9 != null) {
                                audioListener9.onDabListChanged();
                            }
                            break;
                        case "AMPresets":
                            ConcurrentHashMap<Integer, MediaItemInfo> adjustedamPresetStations2 = new ConcurrentHashMap<>();
                            adjustedamPresetStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item10 : this.amPresetStations.values()) {
                                item10.index++;
                                adjustedamPresetStations2.put(Integer.valueOf(item10.index), item10);
                            }
                            this.amPresetStations.clear();
                            this.amPresetStations = adjustedamPresetStations2;
                            AudioListener audioListener10 = this.viewListener;
                            if (audioListener10 != null) {
                                audioListener10.onAmListChanged();
                            }
                            break;
                        case "FMPresets":
                            ConcurrentHashMap<Integer, MediaItemInfo> adjustedfmPresetStations2 = new ConcurrentHashMap<>();
                            adjustedfmPresetStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item11 : this.fmPresetStations.values()) {
                                item11.index++;
                                adjustedfmPresetStations2.put(Integer.valueOf(item11.index), item11);
                            }
                            this.fmPresetStations.clear();
                            this.fmPresetStations = adjustedfmPresetStations2;
                            AudioListener audioListener11 = this.viewListener;
                            if (audioListener11 != null) {
                                audioListener11.onFmListChanged();
                            }
                            break;
                        case "DABPresets":
                            ConcurrentHashMap<Integer, MediaItemInfo> adjusteddabPresetStations2 = new ConcurrentHashMap<>();
                            adjusteddabPresetStations2.put(Integer.valueOf(inPacketPayload.index), station2);
                            for (MediaItemInfo item12 : this.dabPresetStations.values()) {
                                item12.index++;
                                adjusteddabPresetStations2.put(Integer.valueOf(item12.index), item12);
                            }
                            this.dabPresetStations.clear();
                            this.dabPresetStations = adjusteddabPresetStations2;
                            AudioListener audioListener12 = this.viewListener;
                            if (audioListener12 != null) {
                                audioListener12.onDabListChanged();
                            }
                            break;
                    }
                    break;
            }
        }
        // Recorded even for duplicates or unhandled states.
        this.lastAdded = value;
    }

    /**
     * Returns src from index from up to but not including to, with both ends clamped to the array.
     * For example, with length 12, from 10 and to 20 give 2 bytes, and from 15 gives an empty
     * array.
     */
    private static byte[] copyField(byte[] src, int from, int to) {
        int start = Math.min(Math.max(from, 0), src.length);
        // The end is never below the start, so copyOfRange never sees a negative length.
        int end = Math.min(Math.max(to, start), src.length);
        return Arrays.copyOfRange(src, start, end);
    }

    /**
     * Turns each pair of hex digits into one char. For example, "6869" gives "hi".
     */
    protected String decodeHex(String hex) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        // Stepping by two stops before a lone final character, so odd-length input ignores its
        // last digit.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, i + 2);
            // A pair that is not hex makes parseInt throw NumberFormatException, and that
            // exception is not caught here.
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
            temp.append(decimal);
        }
        return sb.toString();
    }
}
