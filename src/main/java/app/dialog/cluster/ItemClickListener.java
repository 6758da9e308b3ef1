/*
 * Callback that receives the timeline event a user picked from a cluster list.
 */
package app.dialog.cluster;

import app.timeline.map.TimelineEvent;

public interface ItemClickListener {
    void onPointSelected(TimelineEvent item);
}
