/*
 * One point of a trip: coordinates, a time and optional event info. It is parcelable so that lists
 * of points can travel in fragment arguments, and its natural ordering is by timestamp.
 */
package app.timeline.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class TimelineEvent implements Comparable<TimelineEvent>, Parcelable {
    public double latitude;
    public double longitude;

    public Date timestamp;
    public TimelineEventInfo eventInfo;

    public TimelineEvent(double latitude, double longitude, Date timestamp, TimelineEventInfo eventInfo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.eventInfo = eventInfo;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Delegates to eventInfo, so it needs a non-null eventInfo; the fragment tests for null before
     * calling it or isStart.
     */
    public boolean isFinish() {
        return eventInfo.isFinish();
    }

    public boolean isStart() {
        return eventInfo.isStart();
    }

    @Override
    public String toString() {
        // Handles missing event info, but timestamp must be non-null here, in writeToParcel and in
        // compareTo.
        return eventInfo != null ?
                "(" + latitude + "," + longitude + "," + timestamp.toString() + "," + eventInfo.toString() + ")" :
                "(" + latitude + "," + longitude + "," + timestamp.toString() + ", NoEvent)";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor: latitude, longitude, time in
        // milliseconds, then event info, and a null eventInfo round-trips as null.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeLong(this.timestamp.getTime());
        dest.writeParcelable(this.eventInfo, flags);
    }

    @Override
    public int compareTo(TimelineEvent o) {
        return this.timestamp.compareTo(o.timestamp);
    }

    protected TimelineEvent(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // Reads in the order writeToParcel wrote; the class loader lets the nested
        // TimelineEventInfo be recreated.
        this.timestamp = new Date(in.readLong());
        this.eventInfo = in.readParcelable(TimelineEventInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<TimelineEvent> CREATOR = new Parcelable.Creator<TimelineEvent>() {
        @Override
        public TimelineEvent createFromParcel(Parcel source) {
            return new TimelineEvent(source);
        }

        @Override
        public TimelineEvent[] newArray(int size) {
            return new TimelineEvent[size];
        }
    };
}
