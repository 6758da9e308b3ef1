/*
 * Receives events from a MusicPicker: track changes, errors, play state, repeat and shuffle modes,
 * and progress ticks.
 */
package app.music.query;

import model.Message2;

public interface PickerCallback {
    void onTrackChanged(Message2 track);

    void onError(String err);

    void onStateChanged(boolean isPlaying);

    void onRepeatModeChanged(int repeatMode);

    void onShuffleModeChanged(int shuffleMode);

    void onProgressTick();
}
