/*
 * Holds playback and audio-focus state in public fields and carries it through a Parcel.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, with
 * booleans stored as int 1 or 0.
 */
package eu.jalvirix.dailycompanion.sections.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchFilter implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(lastFocusChange);
        // Each boolean is written as 1 or 0, and the reader treats only 1 as true.
        parcel.writeInt(audioFocusGranted? 1 : 0);
        parcel.writeInt(playing? 1 : 0);
        parcel.writeInt(playerInitialized? 1 : 0);
        parcel.writeInt(wasPlayingBeforeFocusLoss? 1 : 0);
        parcel.writeInt(savedSongIndex);
        parcel.writeInt(valueK);
        parcel.writeInt(valueL);
    }
    public static final Parcelable.Creator<SearchFilter> CREATOR = new Parcelable.Creator<SearchFilter>() {
        @Override
        public SearchFilter createFromParcel(Parcel in) {
            return new SearchFilter(in);
        }

        @Override
        public SearchFilter[] newArray(int size) {
            return new SearchFilter[size];
        }
    };

    /**
     * Leaves every field at its default value, false or 0.
     */
    public SearchFilter() {

    }

    /**
     * Reads in the exact order of writeToParcel, so adding a field means changing both methods
     * together.
     */
    private SearchFilter(Parcel parcel) {
        lastFocusChange = parcel.readInt();
        audioFocusGranted = parcel.readInt() == 1;
        playing = parcel.readInt() == 1;
        playerInitialized = parcel.readInt() == 1;
        wasPlayingBeforeFocusLoss = parcel.readInt() == 1;
        savedSongIndex = parcel.readInt();
        valueK = parcel.readInt();
        valueL = parcel.readInt();
    }

    // restorePending is not written to the parcel.
    public boolean audioFocusGranted, playing, playerInitialized, wasPlayingBeforeFocusLoss, restorePending;
    public int savedSongIndex, valueK, valueL;
    public int lastFocusChange;
}
