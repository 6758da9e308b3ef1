/*
 * Declares playback control for a list of Message2 tracks: loading a list, moving between and
 * choosing positions, play and pause, and toggles for repeat and shuffle, with events reported
 * through PickerCallback.
 */
package app.music.query;

import java.util.List;

import model.Message2;

public interface MusicPicker {
    void setCallback(PickerCallback callback);


    void showTracks(final List<Message2> tracks, final int index, boolean playSong);

    void setTracks(List<Message2> tracks);

    void setInBackground(boolean release);

    int getPosition();

    int requestAudioFocus(boolean countRemaining);

    void pause();

    void previous();

    void next();

    void selectPosition(int position);

    int getRepeatMode();
    Message2 getCurrentTrack();

    void togglePlayPause();

    boolean isPrepared();

    boolean isPlaying();

    void play();

    void toggleRepeat();

    void toggleShuffle();
}
