/*
 * Adapts a TimelineEvent to the clustering library, fixing its position, icon and event id when
 * the item is constructed, so later changes to the event are not reflected.
 */
package app.timeline.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class TimelineClusterItem implements ClusterItem {

    private TimelineEvent entry;
    private LatLng position;
    private int iconResId;
    private int eventId;

    public TimelineClusterItem(TimelineEvent entry) {
        this.entry = entry;
        position = new LatLng(entry.latitude, entry.longitude);
        // Events without info get -1 for both values; the renderer hides such markers and leaves
        // them out of its cluster list.
        iconResId = entry.eventInfo != null ? entry.eventInfo.iconResId : -1;
        eventId = entry.eventInfo != null ? entry.eventInfo.eventId : -1;
    }

    public int getEventId() {
        return eventId;
    }

    public TimelineEvent getEntry() {
        return entry;
    }

    public int getIconResId() {
        return iconResId;
    }


    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public String toString() {
        return "(" + getEventId() + "," + getPosition().toString() + ")";
    }
}
