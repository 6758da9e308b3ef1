/*
 * Holds the settings the map fragment applies to each route segment, with a separate color
 * resource for dashed offline segments.
 */
package app.timeline.map;

import com.dorvera.businessup.R;

public class PolylineStyle {

    public float width = 1;
    public int colorRes = R.color.black;
    public int offlineColorRes = R.color.dse_map_offline;
    public boolean geodesic = false;
    /**
     * A default-constructed style draws invisible segments; createStyle or the full constructor is
     * needed to show the route.
     */
    public boolean visible = false;
    public float zIndex = 0;

    /**
     * Keeps the default offline color, with geodesic false, the route visible and zIndex 0.
     */
    public static PolylineStyle createStyle(float width, int color) {
        return new PolylineStyle(width, color, false, true, 0);
    }

    public PolylineStyle(float width, int colorRes, boolean geodesic, boolean visible, float zIndex) {
        this.width = width;
        this.colorRes = colorRes;
        this.geodesic = geodesic;
        this.visible = visible;
        this.zIndex = zIndex;
    }

    public PolylineStyle() {
    }
}
