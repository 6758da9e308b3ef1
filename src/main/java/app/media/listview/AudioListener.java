package app.media.listview;

/**
 * Callbacks for received radio data
 */

public interface AudioListener {

    void onBalanceChanged(int valx);

    void onLoudnessChanged(Boolean onFlag);

    void onEqFreqGainChanged(byte[] output);

    void onEqPresetChanged(Double preset);

    void onTunerInfoReceived(String tunerType, String tunerName, String width, String stId,
                             String level, String quality);

    void onEqGainsChanged(byte[] output);

    void onSoftwareInfoReceived(String configName, String boardName, String major, String minor,
                                String minor1, String buildTime, String buildDate, String commit,
                                String branch);

    void onIntegerValue(Integer valuex);

    void onVolumeChanged(Double newValue);

    void onVolumeTextChanged(Double value, String text);

    void onBalanceLevelChanged(Double newValue);

    void onBassChanged(Double newValue);

    void onBassTextChanged(Double value, String text);

    void onTrebleChanged(Double newValue);

    void onEqFreqSelected(int index, String text);

    void onIntegerUpdate(Integer value);

    void onMuteChanged(Boolean newValue);

    void onUpdate();

    void onReset();

    void onPause();

    void onStop();

    void onClear();

    void onStringValue(String valuex);

    void onTextUpdate(String text);

    void onLabelChanged(String text);

}
