/*
 * RecordParcel is a Parcelable snapshot of a Trip for passing between Android components. The Trip
 * constructor copies selected fields under other names, and writeToParcel and the Parcel
 * constructor write and read the same six values in the same order. The image path is resolved
 * through ImageUtils both when built from a Trip and again after unparcelling.
 */
package app.storage;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Trip;

import java.util.ArrayList;
import java.util.List;

public class RecordParcel implements Parcelable {

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RecordParcel> CREATOR =
            new Parcelable.Creator<RecordParcel>() {

                @Override
                public RecordParcel createFromParcel(Parcel in) {
                    return new RecordParcel(in);
                }

                @Override
                public RecordParcel[] newArray(int size) {
                    return new RecordParcel[size];
                }
            };

    private String title;
    private String subtitle;
    private String description;
    private long createdAt;
    private String imagePath;
    private long updatedAt;

    /**
     * Reads must follow the write order in writeToParcel exactly (string, string, string, long,
     * string, long), or values land in the wrong fields.
     */
    public RecordParcel(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        createdAt = in.readLong();
        imagePath = ImageUtils
                .resolveImagePath(in.readString(), title);
        updatedAt = in.readLong();
    }

    /**
     * Field mapping: remoteId becomes title, title becomes subtitle, subtitle becomes description,
     * sortOrder becomes createdAt and category is resolved into imagePath.
     */
    public RecordParcel(Trip trip) {
        this.title = trip.getRemoteId();
        this.subtitle = trip.getTitle();
        this.description = trip.getSubtitle();
        this.createdAt = trip.getSortOrder();
        this.imagePath = ImageUtils.resolveImagePath(trip.getCategory(), trip.getRemoteId());
        this.updatedAt = trip.getUpdatedMillis();
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeLong(createdAt);
        dest.writeString(imagePath);
        dest.writeLong(updatedAt);
    }

    /**
     * Makes one RecordParcel per Trip in list order; an empty list gives an empty result.
     */
    public static ArrayList<RecordParcel> fromTrips(List<Trip> trips) {
        ArrayList<RecordParcel> result = new ArrayList<>();
        for (Trip trip : trips) {
            result.add(new RecordParcel(trip));
        }
        return result;
    }

}
