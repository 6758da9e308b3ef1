/*
 * Sends audio commands over the radio connection and turns audio property updates from it into
 * AudioListener callbacks. The constructor registers for connection events, and subscribes to the
 * six audio properties at once if the connection is already open; otherwise onConnection
 * subscribes later. Each command method writes one or two named booleans, a double or bytes, and
 * returns nothing. Results come back later through onPropertyUpdate, which caches volume and
 * balance, stores the mute state, and forwards balance, loudness, equalizer gain and preset to the
 * listener.
 */
package app.media.listview;

import com.dralelix.sdk.core.DQError;
import com.belvanor.radiosdk.DDCConnectionListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AudioController implements
        com.belvanor.radiosdk.PropertySubscriber, DDCConnectionListener {

    AudioListener listener = null;
    /**
     * Last balance passed to the listener, set only while handling an audioBalance update.
     */
    int balance = 0;
    /**
     * Set from audioMute updates: false for exactly 0, true for any other number; it is never
     * passed to the listener.
     */
    Boolean mute = false;
    com.belvanor.radiosdk.RadioManager connection = null;
    /**
     * Last number per property. Only the two keys seeded in the constructor are ever stored, and
     * this key set decides which branch of onPropertyUpdate a name takes.
     */
    HashMap<String, Double> values = null;

    public AudioController(com.belvanor.radiosdk.RadioManager connection, AudioListener listener) {
        this.connection = connection;
        this.listener = listener;
        connection.addListener(this);
        values = new HashMap<>();
        values.put("audioVolume", 0.0);
        values.put("audioBalance", 0.0);
        // Subscribing here covers a connection that is already open; when it is not, onConnection
        // does the subscribing once the link comes up.
        if (connection.isConnected())
            connection.addPropertyListener(this);
    }

    public void balanceDown() {
        // Writes a balance read request and then the step command; neither call returns the new
        // balance, which arrives later through onPropertyUpdate.
        connection.writeBoolean("audioGetBalance", true);
        connection.writeBoolean("audioBalanceDown", true);
    }

    public void balanceUp() {
        connection.writeBoolean("audioGetBalance", true);
        connection.writeBoolean("audioBalanceUp", true);
    }

    public void toggleLoudness() {
        connection.writeBoolean("audioTogLoudness", true);
    }

    public void toggleMute() {
        connection.writeBoolean("audioToggleMute", true);
        // After the toggle it writes 1.0 as a double to audioGetMuteState; the new state reaches
        // this class only as an audioMute update.
        connection.writeDouble("audioGetMuteState", 1.0);
    }

    public void volumeDown() {
        connection.writeBoolean("audioVolumeDown", true);
    }

    public void volumeUp() {
        connection.writeBoolean("audioVolumeUp", true);
        // Unlike volumeDown, this also writes audioGetVolume after the step.
        connection.writeBoolean("audioGetVolume", true);
    }


    @Override
    public com.belvanor.radiosdk.ReadType getReadType() {
        return com.belvanor.radiosdk.ReadType.onChange;
    }

    @Override
    public long getBufferSize() {
        return 0;
    }

    @Override
    public long getCurrentTimer() {
        return 10 * 1000;
    }

    @Override
    public HashSet<String> getRequestedPropertiesName() {
        // Builds a new set on every call. These are the names that onPropertyUpdate branches on,
        // so the two lists must stay in step.
        HashSet<String> ret = new HashSet<>();
        ret.add("audioVolume");
        ret.add("audioBalance");
        ret.add("audioMute");
        ret.add("audioEqFreqGain");
        ret.add("audioLoudness");
        ret.add("audioEqPreset");
        return ret;
    }

    @Override
    public void onBufferedPropertyUpdate(List<com.belvanor.radiosdk.TimedValue> value) {
    }

    @Override
    public void onConnection() {
        connection.addPropertyListener(this);
    }

    @Override
    public void onDisconnection() {

    }

    @Override
    public void onFirmwareVersion(String version, int major) {

    }

    @Override
    public void onSoftwareAboutInfo(String name, String details, int code, String extra) {

    }

    @Override
    public void onJsonConfigVersionFailed() {

    }

    @Override
    public void onPropertyUpdate(List<com.belvanor.radiosdk.TimedValue> value) {
        String propertyName = null;
        // Locking on this keeps overlapping update batches from interleaving their writes to
        // values, balance and mute.
        synchronized (this) {
            for (com.belvanor.radiosdk.TimedValue tval : value) {
                // An entry missing its value, property or name is skipped, and the rest of the
                // batch is still handled.
                if (tval == null || tval.getProperty() == null || tval.getProperty().getName() == null)
                    continue;
                propertyName = tval.getProperty().getName();
                // Volume and balance take this branch because they are keys of values; volume is
                // only cached and fires no callback.
                if (values.containsKey(propertyName)) {
                    values.put(propertyName, tval.getNumber());
                    if (propertyName.equals("audioBalance")) {
                        byte[] b = tval.getRaw();
                        // Example: number 12 with raw {0x00, 0xFD} first gives 12; since that is
                        // above 9 and there are two raw bytes, balance becomes b[1] as a signed
                        // byte, -3. A number of 4 stays 4.
                        balance = (int)tval.getNumber();
                        if(balance > 9 && b != null && b.length > 1)
                            balance = b[1];
                        listener.onBalanceChanged(balance);
                    }
                } else if (propertyName.equals("audioMute")) {
                    // Exactly 0 clears mute; any other number, including fractions and negatives,
                    // sets it.
                    if (tval.getNumber() == 0) {
                        mute = false;
                    } else {
                        mute = true;
                    }
                } else if (propertyName.equals("audioEqFreqGain")) {
                    // The raw bytes go to the listener exactly as getRaw returns them, unparsed.
                    listener.onEqFreqGainChanged(tval.getRaw());
                } else if (propertyName.equals("audioLoudness")) {
                    // Only exactly 1.0 counts as on; 0.0, 2.0 or any other value reports off.
                    if (tval.getNumber() == 1.0) {
                        listener.onLoudnessChanged(true);
                    } else {
                        listener.onLoudnessChanged(false);
                    }
                } else if (propertyName.equals("audioEqPreset")) {
                    listener.onEqPresetChanged(tval.getNumber());
                }
            }
        }
    }

    @Override
    public void onError(DQError error) {

    }

    /**
     * Indexes -7 to 7 become a one-byte array holding that same number. Any other index matches no
     * case, so an empty array is written. The local array hides the field of the same name.
     */
    public void setEqFreqGain(int index) {
        byte[] values = new byte[0];
        switch (index) {
            case -7:
                values = new byte[]{-7};
                break;
            case -6:
                values = new byte[]{-6};
                break;
            case -5:
                values = new byte[]{-5};
                break;
            case -4:
                values = new byte[]{-4};
                break;
            case -3:
                values = new byte[]{-3};
                break;
            case -2:
                values = new byte[]{-2};
                break;
            case -1:
                values = new byte[]{-1};
                break;
            case 0:
                values = new byte[]{0};
                break;
            case 1:
                values = new byte[]{1};
                break;
            case 2:
                values = new byte[]{2};
                break;
            case 3:
                values = new byte[]{3};
                break;
            case 4:
                values = new byte[]{4};
                break;
            case 5:
                values = new byte[]{5};
                break;
            case 6:
                values = new byte[]{6};
                break;
            case 7:
                values = new byte[]{7};
                break;
        }
        connection.writeBytes("audioEqFreqSet", values);
    }

    public void selectEqFreq(int index) {
        // The cast keeps only the low eight bits, so 256 is sent as 0 and 255 as -1;
        // selectEqPreset does the same.
        byte[] value = new byte[]{(byte) index};
        connection.writeBytes("audioSelEqFreq", value);
    }

    public void selectEqPreset(int index) {
        byte[] value = new byte[]{(byte) index};
        connection.writeBytes("audioSelEqPreset", value);
    }
}
