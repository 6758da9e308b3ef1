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
        parcel.writeInt(firstFlag? 1 : 0);
        parcel.writeInt(secondFlag? 1 : 0);
        parcel.writeInt(thirdFlag? 1 : 0);
        parcel.writeInt(fourthFlag? 1 : 0);
        parcel.writeInt(firstValue);
        parcel.writeInt(secondValue);
        parcel.writeInt(thirdValue);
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
        firstFlag = parcel.readInt() == 1;
        secondFlag = parcel.readInt() == 1;
        thirdFlag = parcel.readInt() == 1;
        fourthFlag = parcel.readInt() == 1;
        firstValue = parcel.readInt();
        secondValue = parcel.readInt();
        thirdValue = parcel.readInt();
    }

    // unparceledFlag is not written to the parcel.
    public boolean firstFlag, secondFlag, thirdFlag, fourthFlag, unparceledFlag;
    public int firstValue, secondValue, thirdValue;
    public int typeCode;
}
