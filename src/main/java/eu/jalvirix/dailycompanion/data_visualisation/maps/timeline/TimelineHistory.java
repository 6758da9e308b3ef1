/*
 * Groups timeline events into equal time intervals, one TimelineCluster per interval. The
 * constructor copies the event list and picks an interval length from the span between the first
 * and last entries. It then creates that many empty clusters and places each remaining event by
 * its offset from the first timestamp. The list needs at least one event, since the span reads its
 * first and last entries. clear() empties everything and resets the counts to -1.
 */
package eu.jalvirix.dailycompanion.data_visualisation.maps.timeline;

import app.timeline.map.TimelineEvent;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TimelineHistory {

    private int intervalCount = -1;
    private int intervalSeconds = -1;

    private List<TimelineCluster> clusters;
    private List<TimelineEvent> markers;

    public TimelineHistory(List<TimelineEvent> markers) {
        this.markers = new LinkedList<>(markers);
        clusters = new LinkedList<>();
        buildClusters();
    }

    // Floors to a multiple of interval, also for negative values
    private int alignToInterval(int v, int interval) {
        // For example, with an interval of 10, 25 becomes 20 and -5 becomes (-5 - 9) / 10 * 10 =
        // -10.
        return (int) ((v < 0 ? v - interval + 1 : v) / interval) * interval;
    }

    private int toIntervalIndex(int v) {
        // Needs intervalSeconds from computeIntervalSize; applied to an aligned value, the
        // division is exact.
        return v / intervalSeconds;
    }

    private int secondsFromStart(Date date) {
        // Milliseconds are cut to whole seconds before the first event's seconds are subtracted.
        return (int) Math.floor((date.getTime() / 1000) - getFirstTimeSeconds());
    }

    private long getDurationSeconds() {
        Date lastLocationRecordDate = markers.get(markers.size() - 1).timestamp;
        Date firstLocationRecordDate = markers.get(0).timestamp;

        return (long) Math.floor((lastLocationRecordDate.getTime() - firstLocationRecordDate.getTime()) / 1000);
    }

    /**
     * Always yields at least one interval, even for a zero span. A 400-second span uses 60-second
     * intervals and needs ceil(400 / 60) = 7 of them.
     */
    private void computeIntervalSize() {
        long duration = getDurationSeconds();

        // Use smaller slices
        if (duration < 180) { // If overall duration is less than 3 minutes, show intervals of 10 seconds
            intervalSeconds = 10;
        } else if (duration < 900) { // If overall duration is less than 15 minutes, show intervals of 1 minute
            intervalSeconds = 60;
        } else { // Use intervals of 5 minutes
            intervalSeconds = 300;
        }

        // Intervals
        intervalCount = Math.max(1, (int) (Math.ceil(duration / (double) intervalSeconds)));
    }

    private void buildClusters() {

        computeIntervalSize();

        for (int i = 0; i < intervalCount; i++) {
            clusters.add(new TimelineCluster());
        }

        for (int i = 0, S = markers.size(); i < S; i++) {
            TimelineEvent marker = markers.get(i);

            // Skip markers without event info as well as start and finish markers
            if (marker.eventInfo == null || marker.isStart() || marker.isFinish()) {
                continue;
            }

            int seconds = secondsFromStart(marker.timestamp);
            // Align to interval
            seconds = alignToInterval(seconds, intervalSeconds);
            // Convert into interval index
            int intervalIndex = toIntervalIndex(seconds);

            // Truncate index
            if (intervalIndex >= clusters.size()) {
                // An event at the very end of the span can land one past the last cluster. A
                // 420-second span has 7 one-minute intervals, and an event at 420 seconds gives
                // index 7, which is clamped to 6.
                intervalIndex = clusters.size() - 1;
            }

            clusters.get(intervalIndex).addMarker(marker);
        }
    }

    public void clear() {
        if (clusters != null) {
            clusters.clear();
        }
        if (markers != null) {
            markers.clear();
        }
        intervalCount = -1;
        intervalSeconds = -1;
    }

    public TimelineEvent getFirstMarker() {
        return markers.get(0);
    }

    public long getFirstTimeSeconds() {
        return getFirstMarker().timestamp.getTime() / 1000;
    }

    public TimelineEvent getLastMarker() {
        return markers.get(markers.size() - 1);
    }

    public int getIntervalCount() {
        return intervalCount;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    public List<TimelineCluster> getClusters() {
        return clusters;
    }

}
