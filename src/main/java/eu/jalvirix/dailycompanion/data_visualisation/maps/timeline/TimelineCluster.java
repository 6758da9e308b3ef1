/*
 * Collects the timeline events that fall into one interval and marks the group as clustered once
 * it holds five or more, so callers can draw a single cluster icon instead.
 */
package eu.jalvirix.dailycompanion.data_visualisation.maps.timeline;

import app.timeline.map.TimelineEvent;

import java.util.LinkedList;
import java.util.List;

public class TimelineCluster {
    private List<TimelineEvent> markers;
    public boolean clustered = false;

    public TimelineCluster() {
        markers = new LinkedList<>();
    }

    public void addMarker(TimelineEvent marker) {
        markers.add(marker);
        clustered = markers.size() >= 5;
    }

    public int getMarkerCount() {
        return markers.size();
    }

    public List<TimelineEvent> getMarkers() {
        return markers;
    }
}
