/*
 * Supplies the display text shown for each timeline event in a cluster list.
 */
package app.dialog.cluster;

import app.timeline.map.TimelineEvent;

public interface LabelProvider {
    String getLabel(TimelineEvent processingItem);
}
