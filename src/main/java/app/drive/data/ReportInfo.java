/*
 * Holds a report entry's title, count, score and enabled flag, and lets it travel in a Parcel.
 * writeToParcel and the private Parcel constructor use the same field order, and CREATOR depends
 * on that order to rebuild entries.
 */
package app.drive.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportInfo implements Parcelable {

    public String title;
    public int count;
    public int score;
    public boolean enabled;



    /**
     * Overwrites all four fields in place, with the same effect as the public constructor.
     */
    public void update(String name, int count, int score, boolean enabled) {

        title = name;
        this.count = count;
        this.score = score;
        this.enabled = enabled;

    }




    public static final Creator<ReportInfo> CREATOR = new Creator<ReportInfo>() {
        @Override
        public ReportInfo createFromParcel(Parcel in) {
            return new ReportInfo(in);
        }

        @Override
        public ReportInfo[] newArray(int size) {
            return new ReportInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeInt(count);
        dest.writeInt(score);
        // The boolean is stored as 1 or 0, and reading treats only 1 as true.
        dest.writeInt(enabled ? 1:0);
    }

    public ReportInfo(String title, int count, int score, boolean enabled) {
        this.title = title;
        this.count = count;
        this.score = score;
        this.enabled = enabled;
    }

    /**
     * Reads in exactly the write order; reordering either side shifts every later value.
     */
    private ReportInfo(Parcel in) {
        title = in.readString();
        count = in.readInt();
        score = in.readInt();
        enabled = in.readInt() == 1;
    }

}
