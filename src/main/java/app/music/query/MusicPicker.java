package app.music.query;

import java.util.List;

import model.Message2;

/**
 * Playback queue of Message2 tracks; playback events go to the PickerCallback given to
 * setCallback.
 */
public interface MusicPicker {
    void setCallback(PickerCallback callback);


    void showTracks(final List<Message2> tracks, final int index, boolean shuffle);

    void setTracks(List<Message2> tracks);

    void setShuffle(boolean shuffle);

    int getPosition();

    int countItems(boolean countRemaining);

    void next();

    void previous();

    void play();

    void selectPosition(int position);

    int getIndex();
    Message2 getCurrentTrack();

    void pause();

    boolean isPlaying();

    boolean isShuffle();

    void stop();

    void release();

    void reset();
}
