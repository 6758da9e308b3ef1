/*
 * Customizes how the clustering library draws timeline markers. A single item shows an icon that
 * MarkerIconFactory builds from the item's icon resource, or its marker is hidden when that
 * resource is -1. A cluster gets the fixed cluster icon. Before each cluster is drawn, the shared
 * static list clusterEvents is refilled with that cluster's items that carry an event id.
 */
package app.timeline.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.log.Logger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.LinkedList;
import java.util.List;

public class EventClusterRenderer extends DefaultClusterRenderer<TimelineClusterItem> {

    private Context context;
    /**
     * Static, so every renderer instance shares it; after each cluster render it holds only the
     * items of the most recently rendered cluster whose event id is not -1.
     */
    public static List<TimelineClusterItem> clusterEvents = new LinkedList<>();
    /**
     * At -1 the icon set by the library's default cluster rendering is kept.
     */
    private int clusterIconResId = -1;

    public EventClusterRenderer(Context context, GoogleMap map, ClusterManager<TimelineClusterItem> clusterManager, int clusterIconResId) {
        super(context, map, clusterManager);
        this.context = context;
        this.clusterIconResId = clusterIconResId;
    }

    @Override
    protected void onBeforeClusterItemRendered(TimelineClusterItem item, MarkerOptions markerOptions) {
        if (item.getIconResId() != -1) {
            Bitmap icon = MarkerIconFactory.createIcon(context, item.getIconResId());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        } else {
            // Items whose event has no info get icon -1 from TimelineClusterItem, so their marker
            // is created invisible.
            markerOptions.visible(false);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<TimelineClusterItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        Logger.logSilent("timeline", "onBeforeClusterRendered");
        clusterEvents.clear();

        for (TimelineClusterItem item : cluster.getItems())
            if (item.getEventId() != -1)
                clusterEvents.add(item);
        
        if (clusterIconResId != -1) {
            Bitmap icon = MarkerIconFactory.createIcon(context, clusterIconResId);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }
    }
}
