package app.media.listview;

import com.dralelix.sdk.core.e0;
import com.belvanor.radiosdk.DDCConnectionListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AudioController implements
        com.belvanor.radiosdk.o, DDCConnectionListener {

    AudioListener listener = null;
    int balance = 0;
    Boolean mute = false;
    com.belvanor.radiosdk.i connection = null;
    HashMap<String, Double> values = null;

    public AudioController(com.belvanor.radiosdk.i connection, AudioListener listener) {
        this.connection = connection;
        this.listener = listener;
        connection.a((DDCConnectionListener) this);
        values = new HashMap<>();
        values.put("audioVolume", 0.0);
        values.put("audioBalance", 0.0);
        if (connection.b())
            connection.a((com.belvanor.radiosdk.o) this);
    }

    public void balanceDown() {
        connection.a("audioGetBalance", true);
        connection.a("audioBalanceDown", true);
    }

    public void balanceUp() {
        connection.a("audioGetBalance", true);
        connection.a("audioBalanceUp", true);
    }

    public void toggleLoudness() {
        connection.a("audioTogLoudness", true);
    }

    public void toggleMute() {
        connection.a("audioToggleMute", true);
        connection.a("audioGetMuteState", 1.0);
    }

    public void volumeDown() {
        connection.a("audioVolumeDown", true);
    }

    public void volumeUp() {
        connection.a("audioVolumeUp", true);
        connection.a("audioGetVolume", true);
    }


    @Override
    public com.belvanor.radiosdk.p getReadType() {
        return com.belvanor.radiosdk.p.onChange;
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
    public void onBufferedPropertyUpdate(List<com.belvanor.radiosdk.l> value) {
    }

    @Override
    public void onConnection() {
        connection.a((com.belvanor.radiosdk.o) this);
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
    public void onPropertyUpdate(List<com.belvanor.radiosdk.l> value) {
        String propertyName = null;
        synchronized (this) {
            for (com.belvanor.radiosdk.l tval : value) {
                if (tval == null || tval.g() == null || tval.g().a() == null)
                    continue;
                propertyName = tval.g().a();
                if (values.containsKey(propertyName)) {
                    values.put(propertyName, tval.b());
                    if (propertyName.equals("audioBalance")) {
                        byte[] b = tval.c();
                        balance = (int)tval.b();
                        if(balance > 9 && b != null && b.length > 1)
                            balance = b[1];
                        listener.onBalanceChanged(balance);
                    }
                } else if (propertyName.equals("audioMute")) {
                    if (tval.b() == 0) {
                        mute = false;
                    } else {
                        mute = true;
                    }
                } else if (propertyName.equals("audioEqFreqGain")) {
                    listener.onEqFreqGainChanged(tval.c());
                } else if (propertyName.equals("audioLoudness")) {
                    if (tval.b() == 1.0) {
                        listener.onLoudnessChanged(true);
                    } else {
                        listener.onLoudnessChanged(false);
                    }
                } else if (propertyName.equals("audioEqPreset")) {
                    listener.onEqPresetChanged(tval.b());
                }
            }
        }
    }

    @Override
    public void onError(e0 error) {

    }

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
        connection.a("audioEqFreqSet", values);
    }

    public void selectEqFreq(int index) {
        byte[] value = new byte[]{(byte) index};
        connection.a("audioSelEqFreq", value);
    }

    public void selectEqPreset(int index) {
        byte[] value = new byte[]{(byte) index};
        connection.a("audioSelEqPreset", value);
    }
}
