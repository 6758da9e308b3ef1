package eu.jalvirix.dailycompanion.sections.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filter that survives a Parcel, with three flags and three values beyond the type code.
 */
public class SearchFilter implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes must stay in the constructor's read order. Flags go as 1 or 0.
        parcel.writeInt(typeCode);
        parcel.writeInt(flagE? 1 : 0);
        parcel.writeInt(flagF? 1 : 0);
        parcel.writeInt(flagG? 1 : 0);
        parcel.writeInt(flagH? 1 : 0);
        parcel.writeInt(valueJ);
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

    public SearchFilter() {

    }

    private SearchFilter(Parcel parcel) {
        typeCode = parcel.readInt();
        // Any value other than 1 is read as false.
        flagE = parcel.readInt() == 1;
        flagF = parcel.readInt() == 1;
        flagG = parcel.readInt() == 1;
        flagH = parcel.readInt() == 1;
        valueJ = parcel.readInt();
        valueK = parcel.readInt();
        valueL = parcel.readInt();
    }

    // flagI is not written to the parcel.
    public boolean flagE, flagF, flagG, flagH, flagI;
    public int valueJ, valueK, valueL;
    public int typeCode;
}
