/*
 * Bridges a radio connection and an AudioListener. Outgoing methods write named properties or byte
 * frames to the radio, and onPropertyUpdate decodes incoming property batches into listener
 * callbacks. List-view events maintain the position-keyed map in ListEntryStore, shifting the
 * indexes of neighbouring rows so keys follow positions; add, update and remove then call
 * onMediaListChanged. Audio-source bitmasks are folded into enabledSources, and track time and
 * metadata byte arrays are turned into strings. Property subscription starts in the constructor if
 * the radio is already connected, otherwise in onConnection, and event handling shares the lock on
 * this instance with the store clear in search.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller for handling requests/events from a ListView headunit display
 */
public class ListViewController implements PropertySubscriber, DDCConnectionListener {

    AudioListener listener = null;  // handler for any resulting events, set via constructor
    RadioManager radio = null;       // reference to the DDC connection
    /**
     * Its keys decide routing in onPropertyUpdate: a property named by a key only has its latest
     * value stored here, and every other property is decoded. The constructor seeds three names at
     * 0.0, and new values are only put for names already present, so the key set stays those
     * three.
     */
    ConcurrentHashMap<String, Double> valueCache = null;

    /**
     * Ten-byte payload sent by createListView and destroyListView: the characters M and D followed
     * by eight zero bytes.
     */
    byte[] header = {'M','D',0,0,0,0,0,0,0,0};

    /**
     * Receives each phrase passed to search.
     */
    private StringCollector collector = new StringCollector();

    /**
     * Last event seen by handleRemove; an equal event that follows is skipped, so a repeated
     * delivery does not remove a second row.
     */
    TimedValue lastRemove = null;

    /**
     * Last event seen by handleAdd; an equal event that follows is skipped, so a repeated delivery
     * does not insert the row twice.
     */
    TimedValue lastAdd = null;

    /**
     * Last event seen by handleUpdate; an equal event that follows is skipped and triggers no
     * callback.
     */
    TimedValue lastUpdate = null;
    /**
     * Selects how handleAdd places a row: default inserts at the reported position, listUpRequest
     * raises every existing index, and any other value stores nothing. search and handleUpdate
     * reset it to default.
     */
    String listMode = "default";
    /**
     * Last decoded track time as two-digit fields joined by colons, such as 01:05:42; reset to
     * empty on each update and left empty when the payload has fewer than three bytes.
     */
    String trackTime = "";
    String totalTrackTime = "";
    /**
     * Source numbers 0 to 17 mapped to their names; enabledSources copies entries from here when
     * an availability bit is set.
     */
    ConcurrentHashMap<Integer, String> sourceNames = null;
    /**
     * Raw map of source number to name for every source whose availability bit was last seen set;
     * a cleared bit removes the entry.
     */
    ConcurrentHashMap enabledSources = null;

    /**
     * List-view event names; onPropertyUpdate always decodes these instead of caching them.
     */
    Set<String> listViewEvents;
    ListEntryStore store;

    /**
     * Registers for connection events before anything else, seeds the routing sets and source
     * names, then subscribes to properties at once only when the radio is already connected;
     * otherwise onConnection subscribes later.
     */
    public ListViewController(RadioManager radio, AudioListener listener) {
        Boolean allowUpdate = false;
        this.sourceNames = null;
        this.enabledSources = null;
        this.radio = radio;
        this.listener = listener;

        this.radio.addListener(this);  // register for connection-related events

        this.valueCache = new ConcurrentHashMap<String, Double>();
        this.valueCache.put("mediaUsbReading", 0.0);
        this.valueCache.put("mediaMetadataType", 0.0);
        this.valueCache.put("mediaBrowseList", 0.0);

        listViewEvents = new HashSet<String>();
        listViewEvents.add("listViewEmpty");
        listViewEvents.add("listViewAddObject");
        listViewEvents.add("listViewUpdateObject");
        listViewEvents.add("listViewRemoveObject");
        listViewEvents.add("listViewReady");
        listViewEvents.add("listViewInvalid");

        this.store = new ListEntryStore();

        //Sources initialization
        this.sourceNames = new ConcurrentHashMap<Integer, String>();
        // Keys are the source numbers used by the audioAvlbSources decoder in onPropertyUpdate,
        // which copies these names into enabledSources.
        this.sourceNames.put(0, "AS_NONE");
        this.sourceNames.put(1, "AS_AM");
        this.sourceNames.put(2, "AS_FM");
        this.sourceNames.put(3, "AS_DAB");
        this.sourceNames.put(4, "AS_XM");
        this.sourceNames.put(5, "AS_CD");
        this.sourceNames.put(6, "AS_USB");
        this.sourceNames.put(7, "AS_IPOD");
        this.sourceNames.put(8, "AS_SD");
        this.sourceNames.put(9, "AS_A2DP");
        this.sourceNames.put(10, "AS_AUX");
        this.sourceNames.put(11, "AS_TA");
        this.sourceNames.put(12, "AS_HFP");
        this.sourceNames.put(13, "AS_VOICE");
        this.sourceNames.put(14, "AS_DATA_CD");
        this.sourceNames.put(15, "AS_RINGER");
        this.sourceNames.put(16, "AS_PTY");
        this.sourceNames.put(17, "AS_DAB_TA");
        this.enabledSources = new ConcurrentHashMap();

        if (this.radio.isConnected()) {             // if we're already connected, register for events right away
            this.radio.addPropertyListener(this);
        }
    }

    /**
     * Call this to start the ListView process
     */
    public void createListView() {
        // Sends the fixed MD header as the request payload.
        radio.writeBytes("createListView", this.header);
        try {
            // Blocks the calling thread for 200 ms after the request; an interrupt ends the wait
            // early and is only printed.
            Thread.sleep(200);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Call this to stop the process
     */
    public void destroyListView() {
        // Uses the same ten-byte header as createListView, but returns without waiting.
        radio.writeBytes("destroyListView", this.header);
    }

    /**
     * Return a reference to the store that is used to hold the ListEntry objects
     * @return reference to the ListView store
     */
    public ListEntryStore getStore() {
        return store;
    }

    /**
     * The transport commands each write true to a single named property and await no reply.
     */
    public void nextTrack() {
        radio.writeBoolean("mediaNextTrack", true);
    }

    public void pause() {
        radio.writeBoolean("mediaPause", true);
    }

    public void play() {
        radio.writeBoolean("mediaPlay", true);
    }

    public void previousTrack() {
        radio.writeBoolean("mediaPreviousTrack", true);
    }

    @Override
    public ReadType getReadType() {
        return ReadType.onChange;
    }

    @Override
    public HashSet<String> getRequestedPropertiesName() {
        // Builds a new set on each call. The list-view names must match listViewEvents, and the
        // first three names must match the valueCache keys, for onPropertyUpdate to route them as
        // intended.
        HashSet<String> requestedProperties = new HashSet<String>();

        requestedProperties.add("mediaUsbReading");
        requestedProperties.add("mediaMetadataType");
        requestedProperties.add("mediaBrowseList");
        requestedProperties.add("mediaTrackTime");
        requestedProperties.add("mediaTotalTrackTime");
        requestedProperties.add("audioSource");
        requestedProperties.add("mediaTrackShuffle");
        requestedProperties.add("mediaTrackRepeat");
        requestedProperties.add("mediaPlaybackState");
        requestedProperties.add("mediaMetadata");
        requestedProperties.add("audioAvlbSources");


        // .. receive any events for ListView stuff
        requestedProperties.add("listViewEmpty");
        requestedProperties.add("listViewAddObject");
        requestedProperties.add("listViewUpdateObject");
        requestedProperties.add("listViewRemoveObject");
        requestedProperties.add("listViewReady");
        requestedProperties.add("listViewInvalid");

        return requestedProperties;
    }

    public void toggleRepeat() {
        // Both toggles send the same four bytes of 1 and differ only in the property name.
        radio.writeBytes("mediaTogRepeat", new byte[] { 1,1,1,1 });
    }

    public void toggleShuffle() {
        radio.writeBytes("mediaTogShuffle", new byte[] { 1,1,1,1 });
    }

    /**
     * Buffered batches are ignored; all decoding happens in onPropertyUpdate.
     */
    @Override
    public void onBufferedPropertyUpdate(List<TimedValue> timedValues) {
    }

    /**
     * Called when the physical connection to the Headunit is established
     */
    @Override
    public void onConnection() {
        this.radio.addPropertyListener(this);  // register for events
    }

    /**
     * The remaining connection callbacks are empty.
     */
    @Override
    public void onDisconnection() {

    }


    @Override
    public void onError(DQError dqError) {

    }

    @Override
    public void onFirmwareVersion(String s, int i) {

    }

    @Override
    public void onJsonConfigVersionFailed() {

    }

    @Override
    public void onSoftwareAboutInfo(String s, String s1, int i, String s2) {

    }

    /**
     * Primary handler for incoming data events from the ND/HU
     * @param timedValues
     */
    @TargetApi(9)
    @Override
    public void onPropertyUpdate(List<TimedValue> timedValues) {
        // Holds this object's lock for the whole batch, so the list handlers never interleave with
        // another batch or with the store clear in search.
        synchronized (this) {
            for (TimedValue timedValue : timedValues) {
                // Entries without a property name cannot be routed and are skipped.
                if (timedValue == null || timedValue.getProperty() == null || timedValue.getProperty().getName() == null) {
                    continue;
                }

                String propertyName = timedValue.getProperty().getName();

                // Decodes list-view events and any name that is not a valueCache key; the three
                // cached names go to the final else branch.
                if (listViewEvents.contains(propertyName) || !valueCache.containsKey(propertyName)) {
                    if(propertyName.equals("audioAvlbSources")){
                        // Each availability update also asks the radio for the total track time
                        // before the bitmask is read.
                        radio.writeDouble("mediaGetTotalTrackTime", 1.0);
                        byte audioSource[] = timedValue.getBytes();
                        Integer usb_state = 0;

                        //Checking media sources modules availability
                        if (audioSource.length > 3) {
                            // Bit 6 of byte 3 is the USB flag: the mask isolates it and the shift
                            // yields 0 or 1, so a byte of 0x40 gives 1. The listener hears it on
                            // every update, changed or not, and source 6 is added or removed to
                            // match.
                            usb_state = ((Integer.valueOf(audioSource[3] & 0b1000000)) >> 6);
                            listener.onUsbPlugChanged(usb_state);
                            if (usb_state == 1){
                                this.enabledSources.put(6, this.sourceNames.get(6));
                            } else {
                                this.enabledSources.remove(6);
                            }
                        }

                        Integer bit0 = 0;
                        // Walks the bytes from last to first. Bytes 1 to 3 map bits to source
                        // numbers; byte 0 and any byte past index 3 have no case. A source whose
                        // byte is absent from a short payload keeps its previous state.
                        for(int i = audioSource.length - 1; i >= 0; i = i - 1){
                            switch(i){
                                case 0: break;
                                case 1:
                                    // Byte 1: bit 1 controls source 17 and bit 0 controls source
                                    // 16.
                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10)) >> 1);
                                    if (bit0 == 1){
                                        this.enabledSources.put(17, this.sourceNames.get(17));
                                    } else {
                                        this.enabledSources.remove(17);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1)));
                                    if (bit0 == 1){
                                        this.enabledSources.put(16, this.sourceNames.get(16));
                                    } else {
                                        this.enabledSources.remove(16);
                                    }
                                    break;
                                case 2:
                                    // Byte 2 carries sources 8 to 15, bit 0 through bit 7, so
                                    // 0b00000101 enables 8 and 10 and removes the rest. The byte
                                    // is widened to int with sign extension, but each mask keeps a
                                    // single bit, so every shift yields 0 or 1.
                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10000000)) >> 7);
                                    if (bit0 == 1){
                                        this.enabledSources.put(15, this.sourceNames.get(15));
                                    } else {
                                        this.enabledSources.remove(15);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1000000)) >> 6);
                                    if (bit0 == 1){
                                        this.enabledSources.put(14, this.sourceNames.get(14));
                                    } else {
                                        this.enabledSources.remove(14);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b100000)) >> 5);
                                    if (bit0 == 1){
                                        this.enabledSources.put(13, this.sourceNames.get(13));
                                    } else {
                                        this.enabledSources.remove(13);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10000)) >> 4);
                                    if (bit0 == 1){
                                        this.enabledSources.put(12, this.sourceNames.get(12));
                                    } else {
                                        this.enabledSources.remove(12);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1000)) >> 3);
                                    if (bit0 == 1){
                                        this.enabledSources.put(11, this.sourceNames.get(11));
                                    } else {
                                        this.enabledSources.remove(11);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b100)) >> 2);
                                    if (bit0 == 1){
                                        this.enabledSources.put(10, this.sourceNames.get(10));
                                    } else {
                                        this.enabledSources.remove(10);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10)) >> 1);
                                    if (bit0 == 1){
                                        this.enabledSources.put(9, this.sourceNames.get(9));
                                    } else {
                                        this.enabledSources.remove(9);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1)));
                                    if (bit0 == 1){
                                        this.enabledSources.put(8, this.sourceNames.get(8));
                                    } else {
                                        this.enabledSources.remove(8);
                                    }
                                    break;
                                case 3:
                                    // Byte 3: bits 0 to 5 give sources 0 to 5 and bit 7 gives
                                    // source 7; bit 6 was read above as the USB flag.
                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10000000)) >> 7);
                                    if (bit0 == 1){
                                        this.enabledSources.put(7, this.sourceNames.get(7));
                                    } else {
                                        this.enabledSources.remove(7);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b100000)) >> 5);
                                    if (bit0 == 1){
                                        this.enabledSources.put(5, this.sourceNames.get(5));
                                    } else {
                                        this.enabledSources.remove(5);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10000)) >> 4);
                                    if (bit0 == 1){
                                        this.enabledSources.put(4, this.sourceNames.get(4));
                                    } else {
                                        this.enabledSources.remove(4);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1000)) >> 3);
                                    if (bit0 == 1){
                                        this.enabledSources.put(3, this.sourceNames.get(3));
                                    } else {
                                        this.enabledSources.remove(3);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b100)) >> 2);
                                    if (bit0 == 1){
                                        this.enabledSources.put(2, this.sourceNames.get(2));
                                    } else {
                                        this.enabledSources.remove(2);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b10)) >> 1);
                                    if (bit0 == 1){
                                        this.enabledSources.put(1, this.sourceNames.get(1));
                                    } else {
                                        this.enabledSources.remove(1);
                                    }

                                    bit0 = ((Integer.valueOf(audioSource[i] & 0b1)));
                                    if (bit0 == 1){
                                        this.enabledSources.put(0, this.sourceNames.get(0));
                                    } else {
                                        this.enabledSources.remove(0);
                                    }
                                    break;
                            }
                        }
                    } else if (propertyName.equals("mediaTrackTime")) {
                        // The local array shadows the field of the same name; the field receives
                        // the formatted text.
                        byte trackTime[] = timedValue.getBytes();
                        this.trackTime = "";
                        // The first three bytes become two-digit fields joined by colons, a value
                        // below 10 gaining a leading zero: bytes {1, 5, 42} give 01:05:42. Any
                        // further bytes are ignored.
                        if(trackTime.length > 2){
                            if(trackTime[0] < 10) this.trackTime += "0" + (int)trackTime[0] + ":";
                            else this.trackTime += (int)trackTime[0] + ":";

                            if(trackTime[1] < 10) this.trackTime += "0" + (int)trackTime[1] + ":";
                            else this.trackTime += (int)trackTime[1] + ":";

                            if(trackTime[2] < 10) this.trackTime += "0" + (int)trackTime[2];
                            else this.trackTime += (int)trackTime[2];
                        }

                        // With fewer than three bytes the field still holds the empty literal
                        // assigned above, so the reference comparison skips the callback; any
                        // appended text is a new string and passes.
                        if(this.trackTime != ""){
                            listener.onMediaTrackTimeChanged(this.trackTime);
                        }

                    } else if (propertyName.equals("mediaTotalTrackTime")) {
                        // Same format as mediaTrackTime, but delivered through onMediaTotalTrackTimeChanged.
                        byte totalTrackTime[] = timedValue.getBytes();
                        this.totalTrackTime = "";
                        if(totalTrackTime.length > 2){
                            if(totalTrackTime[0] < 10) this.totalTrackTime += "0" + (int)totalTrackTime[0] + ":";
                            else this.totalTrackTime += (int)totalTrackTime[0] + ":";

                            if(totalTrackTime[1] < 10) this.totalTrackTime += "0" + (int)totalTrackTime[1] + ":";
                            else this.totalTrackTime += (int)totalTrackTime[1] + ":";

                            if(totalTrackTime[2] < 10) this.totalTrackTime += "0" + (int)totalTrackTime[2];
                            else this.totalTrackTime += (int)totalTrackTime[2];
                        }

                        if(this.totalTrackTime != ""){
                            listener.onMediaTotalTrackTimeChanged(this.totalTrackTime);
                        }

                    } else if (propertyName.equals("mediaTrackShuffle")) {
                        // Only a value of exactly 1.0 reports shuffle on; any other value reports
                        // off.
                        if(timedValue.getValue() == 1.0){
                            listener.onShuffleChanged(true);
                        } else {
                            listener.onShuffleChanged(false);
                        }
                    } else if (propertyName.equals("mediaTrackRepeat")) {
                        // The value is truncated to int, so 2.0 is passed as 2.
                        listener.onRepeatChanged((int)timedValue.getValue());
                    } else if (propertyName.equals("mediaPlaybackState")) {
                        // A state of 3.0 also requests fresh current and total track times; every
                        // state, 3.0 included, is then forwarded as the raw double.
                        if(timedValue.getValue() == 3.0){
                            radio.writeDouble("mediaGetTrackTime", 1.0);
                            radio.writeDouble("mediaGetTotalTrackTime", 1.0);
                        }
                        listener.onPlaybackChanged(timedValue.getValue());
                    } else if (propertyName.equals("mediaMetadata")) {
                        byte metadata[] = timedValue.getBytes();
                        // At least two bytes are needed for the title's length prefix; shorter
                        // payloads produce no callback.
                        if(metadata.length > 1){
                            String author = "", artist = "", album = "", composer = "",  genre = "", title = "";
                            int numOfBytes = 0, offset = 0;

                            //Retrieving title
                            numOfBytes = ((metadata[0] << 8) & 0xFF00) | (metadata[1] & 0xFF);
                            // Lengths are big-endian 16-bit values, so bytes {0x01, 0x02} give
                            // 258. A zero title length is raised to 1, so one byte is always taken
                            // as the title.
                            if(numOfBytes > 0);
                            else numOfBytes++;
                            offset += 2;
                            // Arrays.copyOfRange pads with zero bytes when the declared length
                            // runs past the payload, and new String decodes with the platform
                            // default charset.
                            byte[] fieldBytes = Arrays.copyOfRange(metadata, offset, offset + numOfBytes);
                            title = new String(fieldBytes);
                            // For example {0, 2, 'h', 'i', 0, 1, 'x'} yields title hi and author
                            // x; the offset then equals the length, so album, artist, genre and
                            // composer come out empty.
                            offset += numOfBytes;

                            // each following field: a two byte length, then the bytes;
                            // a field past the end of the data is empty

                            //Retrieving author
                            if(offset < metadata.length) numOfBytes = (metadata[offset] << 8) & 0xFF00;
                            // Past the end, neither length byte is read and numOfBytes keeps the
                            // previous field's length; the copy below is then skipped, but offset
                            // still advances by that stale length.
                            if(offset < metadata.length - 1) numOfBytes |= (metadata[offset + 1] & 0xFF);
                            offset += 2;
                            // The check keeps copyOfRange's start inside the array, where it would
                            // otherwise throw; a field starting at or beyond the end becomes
                            // empty.
                            fieldBytes = offset < metadata.length ? Arrays.copyOfRange(metadata, offset, offset + numOfBytes) : new byte[0];
                            author = new String(fieldBytes);
                            offset += numOfBytes;

                            //Retrieving album
                            if(offset < metadata.length) numOfBytes = (metadata[offset] << 8) & 0xFF00;
                            if(offset < metadata.length - 1) numOfBytes |= (metadata[offset + 1] & 0xFF);
                            offset += 2;
                            fieldBytes = offset < metadata.length ? Arrays.copyOfRange(metadata, offset, offset + numOfBytes) : new byte[0];
                            album = new String(fieldBytes);
                            offset += numOfBytes;

                            //Retrieving artist
                            if(offset < metadata.length) numOfBytes = (metadata[offset] << 8) & 0xFF00;
                            if(offset < metadata.length - 1) numOfBytes |= (metadata[offset + 1] & 0xFF);
                            offset += 2;
                            fieldBytes = offset < metadata.length ? Arrays.copyOfRange(metadata, offset, offset + numOfBytes) : new byte[0];
                            artist = new String(fieldBytes);
                            offset += numOfBytes;

                            //Retrieving genre
                            if(offset < metadata.length) numOfBytes = (metadata[offset] << 8) & 0xFF00;
                            if(offset < metadata.length - 1) numOfBytes |= (metadata[offset + 1] & 0xFF);
                            offset += 2;
                            fieldBytes = offset < metadata.length ? Arrays.copyOfRange(metadata, offset, offset + numOfBytes) : new byte[0];
                            genre = new String(fieldBytes);
                            offset += numOfBytes;

                            //Retrieving composer
                            if(offset < metadata.length) numOfBytes = (metadata[offset] << 8) & 0xFF00;
                            if(offset < metadata.length - 1) numOfBytes |= (metadata[offset + 1] & 0xFF);
                            offset += 2;
                            fieldBytes = offset < metadata.length ? Arrays.copyOfRange(metadata, offset, offset + numOfBytes) : new byte[0];
                            composer = new String(fieldBytes);

                            // The callback takes title, artist, album and genre, then the other two.
                            listener.onMediaMetadataChanged(title, artist, album, genre, composer, author);
                        }

                    } else {
                        // List-view events land here. So does any other non-cached name without a
                        // branch above, such as audioSource, which then matches no case in the
                        // switch.
                        Boolean dataProcessed = false;

                        // all these events have tons of data in them, so lets first check if there is
                        // at least a header available or not
                        byte[] data = timedValue.getBytes();
                        // Payloads under 10 bytes are dropped before any header is read.
                        if (data.length < 10) {
                            ;  // no data at all from the car
                        } else {
                            // Only the first two bytes are copied and the third stays zero, so a
                            // matching header decodes to M, D and a NUL character, which
                            // startsWith accepts.
                            byte[] header = new byte[3];
                            System.arraycopy(timedValue.getBytes(), 0, header, 0, 2);
                            String hdr = null;
                            try {
                                hdr = new String(header, "UTF-8");
                            } catch (UnsupportedEncodingException ue) {
                                ue.printStackTrace();
                            }

                            // Events whose payload does not begin with MD are ignored.
                            if (hdr.startsWith("MD")) {
                                switch (propertyName) {
                                    case "listViewEmpty":
                                        // Empty and invalid both clear the store without calling
                                        // onMediaListChanged.
                                        this.store.entries.clear();
                                        dataProcessed = true;
                                        break;
                                    case "listViewAddObject":
                                        handleAdd(timedValue);
                                        break;
                                    case "listViewUpdateObject":
                                        handleUpdate(timedValue);
                                        break;
                                    case "listViewRemoveObject":
                                        handleRemove(timedValue);
                                        break;
                                    case "listViewReady":
                                        dataProcessed = true;

                                        handleReady(timedValue);
                                        break;
                                    case "listViewInvalid":
                                        this.store.entries.clear();
                                        dataProcessed = true;

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {  // other known properties only have their value cached
                    this.valueCache.put(propertyName, timedValue.getValue());
                }
            }
        }
    }

    /**
     * These two fixed values are handed to the radio library as part of the subscriber contract.
     */
    @Override
    public long getBufferSize() {
        return 0;
    }

    @Override
    public long getCurrentTimer() {
        return 1000;
    }


    /**
     * We get the 'listViewReady' event, meaning we have a list of items to be gotten
     * This event is an element (FieldCountPacket) carrying the count
     * @param timedValue
     */
    void handleReady(TimedValue timedValue) {
        // The count is reported only when the packet's signature is 19780, the same value search
        // passes to RequestFrame; the category label is always Media.
        FieldCountPacket resultCount = new FieldCountPacket(timedValue);
        if(resultCount.signature == 19780){
            int totalResults = resultCount.count;
            this.listener.onTotalItemsChanged(totalResults, "Media");
        }
    }

    /**
     * A 'listViewRemoveObject' event has come through, meaning one of the objects is to be deleted
     * The object index is expected in the FieldValuePacket, so generate a new Packet of that type
     * wrapping the value.
     * @param timedValue
     */
    void handleRemove(TimedValue timedValue){
        // An event equal to the previous one is skipped, while lastRemove is updated either way.
        if(!timedValue.equals(this.lastRemove)){
            FieldValuePacket removedObjectPosition = new FieldValueSubPacket(timedValue);
            this.store.entries.remove(removedObjectPosition.value);

            /* Removing an element set position of the elements coming after old removed element.*/
            ConcurrentHashMap<Integer, ListEntry> templateEntries = new ConcurrentHashMap<Integer, ListEntry>();
            // Entries after the removed position move down one and are re-keyed by their new
            // index, so keys 0, 1, 2, 3 with 1 removed become 0, 1, 2; earlier entries keep their
            // keys.
            for(ListEntry entry : this.store.entries.values()){
                if(entry.index > removedObjectPosition.value){
                    entry.index--;
                    templateEntries.put(entry.index, entry);
                } else {
                    templateEntries.put(entry.index, entry);
                }
            }

            // When nothing remains, the already empty map is kept.
            if(!templateEntries.isEmpty()){
                // The old map is cleared before the swap, so a caller still holding it from
                // getEntries sees it empty rather than stale.
                this.store.entries.clear();
                this.store.entries = templateEntries;
            }

            if(this.listener != null) {
                this.listener.onMediaListChanged();
            }
        }
        this.lastRemove = timedValue;
    }

    /**
     * An item is updated
     * @param timedValue
     */
    void handleUpdate(TimedValue timedValue){
        // Any update resets handleAdd to default placement.
        this.listMode = "default";
        if(!timedValue.equals(this.lastUpdate)){
            TunerStatePacket mediaEntry = new TunerStatePacket(timedValue, "Media");
            // Duration, time, path, art and item type are passed as blanks because ListEntry
            // stores only title, subtitle, flag and index.
            ListEntry entry = new ListEntry(mediaEntry.name, mediaEntry.secondaryName, mediaEntry.enabled, "", "", "", null, mediaEntry.position, 0);
            // Overwrites whatever row holds that position; no other index shifts.
            this.store.entries.put(mediaEntry.position, entry);
            if(this.listener != null) {
                this.listener.onMediaListChanged();
            }
        }
        this.lastUpdate = timedValue;
    }

    /**
     * Records the phrase, empties the store, then sends the query. Results come back later as
     * listViewAddObject events handled in default mode.
     */
    public void search(int type, int category, String phrase){
        // Search results are placed by their reported position, so the mode is reset before the
        // query goes out.
        this.listMode = "default";
        this.collector.addItem(phrase);
        RequestFrame frame = new RequestFrame(19780, phrase, type, category, "", "");
        byte[] q_bytes = frame.toBytes();

        // Clears under the same lock as onPropertyUpdate, so no event batch is part way through
        // the store; the query is written after the lock is released.
        synchronized (this) {
            this.store.entries.clear();  // clear all older entries from the store
        }
        radio.writeBytes("searchListView", q_bytes);

    }

    public void useItem(String id) {
        // The id is wrapped in a NamedRequest and its bytes are sent as the request payload.
        NamedRequest nr = new NamedRequest(id);
        byte[] data = nr.toBytes();

        // issue the request with the crafted data
        this.radio.writeBytes("useListViewItem", data);
    }

    void handleAdd(TimedValue timedValue){
        // An event equal to the previous one is skipped, while lastAdd is updated either way.
        if(!timedValue.equals(this.lastAdd)){
            TunerStatePacket mediaEntry = new TunerStatePacket(timedValue, "Media");

            switch(this.listMode){
                // The new row is keyed at its reported position and every existing row's index
                // rises by one, wherever it sat: rows 0 and 1 plus a new row at 0 become 0, 1, 2.
                case "listUpRequest":
                    ConcurrentHashMap<Integer, ListEntry> templateEntries = new ConcurrentHashMap<Integer, ListEntry>();
                    ListEntry newEntry = new ListEntry(mediaEntry.name, mediaEntry.secondaryName, mediaEntry.enabled, "", "", "", null, mediaEntry.position, 0);
                    templateEntries.put(mediaEntry.position, newEntry);
                    for(ListEntry entry : this.store.entries.values()){
                        entry.index++;
                        templateEntries.put(entry.index, entry);
                    }

                    this.store.entries.clear();
                    this.store.entries = templateEntries;
                    break;
                case "default":
                    ListEntry entry = new ListEntry(mediaEntry.name, mediaEntry.secondaryName, mediaEntry.enabled, "", "", "", null, mediaEntry.position, 0);

                    // A position inside the current range inserts: rows 0, 1, 2 plus a new row at
                    // 1 keep 0, put the new row at 1 and move the old 1 and 2 to 2 and 3. A
                    // position at or past the size is stored directly without shifting.
                    if(mediaEntry.position < this.store.entries.size()){
                        templateEntries = new ConcurrentHashMap<Integer, ListEntry>(this.store.entries.size() + 1);
                        templateEntries.put(mediaEntry.position, entry);
                        for(ListEntry tmpEntry : this.store.entries.values()){

                            if(tmpEntry.index >= mediaEntry.position){
                                tmpEntry.index++;
                                templateEntries.put(tmpEntry.index, tmpEntry);
                            } else {
                                templateEntries.put(tmpEntry.index, tmpEntry);
                            }
                        }

                        if(!templateEntries.isEmpty()){
                            this.store.entries.clear();
                            this.store.entries = templateEntries;
                        }
                    } else {
                        this.store.entries.put(mediaEntry.position, entry);
                    }
                    break;
            }

            // A listMode matching neither case stores nothing, but the listener is still notified.
            if(this.listener != null) {
                this.listener.onMediaListChanged();
            }
        }
        this.lastAdd = timedValue;
    }

    public void setTrackTime(int hours, int minutes, int seconds){
        // Hours, minutes and seconds are sent in that order plus a trailing zero byte; each int
        // cast to byte keeps only its low 8 bits, so setTrackTime(0, 3, 15) sends {0, 3, 15, 0}.
        byte[] state_data = new byte[] { (byte)hours, (byte)minutes, (byte)seconds, 0 };
        radio.writeBytes("mediaSetTrackTime", state_data);
    }
}
