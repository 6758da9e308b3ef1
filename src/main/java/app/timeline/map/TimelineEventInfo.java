/*
 * Describes the event attached to a timeline point: an event id, a text id, and an icon resource
 * that also decides the event's kind. Titles and descriptions are looked up by text id through the
 * application's DseManager. The icon resource marks start and finish flags and picks the maneuver
 * category shown in the detail dialog.
 */
package app.timeline.map;

import android.os.Parcel;
import android.os.Parcelable;

import bosch.dse.realtime.NotificationTextId;

import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

public class TimelineEventInfo implements Parcelable {
    public int eventId;
    public int textId;
    public int iconResId;

    public TimelineEventInfo(int eventId, int id, int iconResId) {
        this.eventId = eventId;
        this.textId = id;
        this.iconResId = iconResId;
    }

    /**
     * The given id becomes the event id, the text is the trip-end notification text, and the
     * finish flag icon makes isFinish true.
     */
    public static TimelineEventInfo createFinishEvent(int id) {
        return new TimelineEventInfo(id, NotificationTextId.INFO_TRIP_END.ordinal(), R.drawable.ic_flag_finish);
    }

    public String getTitle() {
        DseManager dse = DseManager.getInstance(DailyApplication.getInstance());
        return dse.getLongText(textId);
    }

    public String getDescription() {
        DseManager dse = DseManager.getInstance(DailyApplication.getInstance());
        return dse.getShortText(textId);
    }

    public String getCategoryName() {
        int categoryId = -1;

        // Bonus and malus icons of one kind share a category. Any other icon, including the flags,
        // leaves categoryId at -1, and the method then returns "?".
        switch (iconResId) {
            case R.drawable.marker_acceleration_bonus:
            case R.drawable.marker_acceleration_malus:
                categoryId = R.string.dse_maneuver_category_acceleration;
                break;
            case R.drawable.marker_engine_bonus:
            case R.drawable.marker_engine_malus:
                categoryId = R.string.dse_maneuver_category_engine;
                break;
            case R.drawable.marker_inertia_bonus:
            case R.drawable.marker_inertia_malus:
                categoryId = R.string.dse_maneuver_category_inertia;
                break;
        }

        return categoryId != -1 ? DailyApplication.getInstance().getResources().getString(categoryId) : "?";
    }

    public boolean isFinish() {
        return iconResId == R.drawable.ic_flag_finish;
    }

    public boolean isStart() {
        return iconResId == R.drawable.ic_flag_start;
    }

    @Override
    public String toString() {
        return "Event: " + eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as eventId, iconResId, textId, which differs from the constructor's argument
        // order; the Parcel constructor must read in this same order.
        dest.writeInt(this.eventId);
        dest.writeInt(this.iconResId);
        dest.writeInt(this.textId);
    }

    protected TimelineEventInfo(Parcel in) {
        this.eventId = in.readInt();
        this.iconResId = in.readInt();
        this.textId = in.readInt();
    }

    public static final Parcelable.Creator<TimelineEventInfo> CREATOR = new Parcelable.Creator<TimelineEventInfo>() {
        @Override
        public TimelineEventInfo createFromParcel(Parcel source) {
            return new TimelineEventInfo(source);
        }

        @Override
        public TimelineEventInfo[] newArray(int size) {
            return new TimelineEventInfo[size];
        }
    };
}
