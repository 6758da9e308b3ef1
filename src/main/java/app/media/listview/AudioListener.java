/*
 * Callback interface for audio, tuner, media and list changes coming from the radio.
 * AudioController calls four of these methods from onPropertyUpdate, inside its synchronized block
 * and on the thread that delivers the update.
 */
package app.media.listview;

/**
 * Callbacks for received radio data
 */

public interface AudioListener {

    /**
     * Receives either the balance number truncated to int or, when that number exceeds 9, the
     * signed second raw byte.
     */
    void onBalanceChanged(int valx);

    /**
     * Receives true only when the loudness property is exactly 1.0.
     */
    void onLoudnessChanged(Boolean onFlag);

    void onEqFreqGainChanged(byte[] output);

    void onEqPresetChanged(Double preset);

    void onMediaMetadataChanged(String tunerType, String tunerName, String width, String stId,
                             String level, String quality);

    void onBandRangeChanged(byte[] output);

    void onDabStationInfoChanged(String configName, String boardName, String major, String minor,
                                String minor1, String buildTime, String buildDate, String commit,
                                String branch);

    void onUsbPlugChanged(Integer valuex);

    void onAudioSourceChanged(Double newValue);

    void onCurrentPresetChanged(Double value, String text);

    void onFrequencyChanged(Double newValue);

    void onBandChanged(Double newValue);

    void onCurrentPresetSetChanged(Double value, String text);

    void onPlaybackChanged(Double newValue);

    void onTotalItemsChanged(int index, String text);

    void onRepeatChanged(Integer value);

    void onShuffleChanged(Boolean newValue);

    void onMediaListChanged();

    void onFmListChanged();

    void onDabListChanged();

    void onAuxPlugChanged();

    void onAmListChanged();

    void onMediaTrackTimeChanged(String valuex);

    void onMediaTotalTrackTimeChanged(String text);

    void onRdsChanged(String text);

}
