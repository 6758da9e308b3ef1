/*
 * Shows a trip on a Google map together with a horizontal timeline of its events. Events arrive as
 * a parcelable list in the arguments, and onCreateView binds the timeline. Every onResume asks for
 * the map, and onMapReady then clears and rebuilds the markers, clusters and route polylines.
 * Ordinary events are clustered, start and finish flags become plain markers, and the route runs
 * point to point, dashed where coordinates are missing. Clicks on map items, clusters and timeline
 * entries all end in moveCameraTo and scrollToEvent, and the latitude, longitude and zoom fields
 * carry the camera across pause and recreation.
 */
package app.timeline.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.cluster.ItemClickListener;
import app.dialog.cluster.LabelProvider;
import app.dialog.cluster.MapClusterDialog;
import app.drive.data.TripRecord;
import app.log.Logger;
import app.storage.Coordinates;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.data_visualisation.maps.timeline.TimelineHistory;
import eu.jalvirix.dailycompanion.data_visualisation.maps.timeline.TimelineView;
import eu.jalvirix.dailycompanion.sections.dialogs.BonusMalusDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acting as ClusterDialogHost lets the cluster dialog reuse this fragment's item click listener
 * and label provider.
 */
public class TimelineMapFragment extends Fragment implements OnMapReadyCallback, MapClusterDialog.ClusterDialogHost {
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Set from the arguments in onCreateView; onMapReady reads its size, so it must be set before
     * the map is ready.
     */
    private ArrayList<TimelineEvent> events;
    /**
     * Holds one entry per event in event order, invalid coordinates included, so drawRoute can see
     * the gaps between valid points.
     */
    private ArrayList<Coordinates> routePoints = new ArrayList<>();
    /**
     * Holds the segments drawn by drawRoute; each onMapReady removes and empties them so a rebuild
     * does not stack duplicates.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();

    private ClusterManager<TimelineClusterItem> clusterManager;
    private OnPointSelectedListener timelineClusterClickListener;
    /**
     * The default label for cluster dialog and timeline entries is the event's timestamp text.
     */
    private LabelProvider clusterClickTextFormatter = event -> event.timestamp.toString();
    private ItemClickListener mapPointClickListener;
    private PolylineStyle polylineStyle = new PolylineStyle();
    private TimelineView timelineView;
    private HorizontalScrollView timelineScrollView;
    private double latitude;
    private double longitude;
    /**
     * Zero in a new fragment, so moveCameraToBounds fits the events until a camera has been
     * stored.
     */
    private float zoom;
    private View startFlagContainer;

    /**
     * Method references bound to this fragment send map marker clicks to handleEventClick and
     * timeline cluster clicks to onPointClicked. setMapPointClickListener can replace the first
     * before onCreateView passes it on.
     */
    public TimelineMapFragment() {
        TimelineMapFragment f = this;
        setMapPointClickListener(f::handleEventClick);
        setTimelineClusterClickedListener(f::onPointClicked);
    }

    /**
     * Start and finish flags have no details to show. For other events, the dialog title is the
     * maneuver category and the body is the long text, a line separator and the short text. Any
     * exception while building or showing the dialog is printed, and no dialog appears.
     */
    private void showBonusMalusDialog(TimelineEvent item) {
        if (item.isFinish() || item.isStart()) {
            return;
        }

        BonusMalusDialogFragment bonusMalusDialog = new BonusMalusDialogFragment();

        try {
            final Bundle args = new Bundle();

            String title = item.eventInfo.getTitle();
            String desc = item.eventInfo.getDescription();
            String both = title + System.getProperty("line.separator") + desc;

            args.putString("BUNDLE_TITLE", item.eventInfo.getCategoryName());
            args.putString("BUNDLE_DESCRIPTION", both);
            bonusMalusDialog.setArguments(args);

            bonusMalusDialog.show(getChildFragmentManager(), "bonus_malus_dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs events, timelineView and the listeners set, so it runs at the end of onCreateView; the
     * timeline gets the same listeners and label provider as the map, so its clicks behave like
     * map clicks.
     */
    private void setupTimeline() {
        final TimelineHistory timelineHistory = new TimelineHistory(events);
        timelineView.setTimelineHistory(timelineHistory);
        timelineView.setFragmentManager(getChildFragmentManager());
        timelineView.setOnMapPointClickListener(mapPointClickListener);
        timelineView.setOnMapClusterClickTextFormatter(clusterClickTextFormatter);
        timelineView.setOnTimelineClusterClickedListener(timelineClusterClickListener);
    }

    public void setPolylineStyle(PolylineStyle polylineStyle) {
        this.polylineStyle = polylineStyle;
    }

    @Override
    public ItemClickListener getClickListener() {
        return this.mapPointClickListener;
    }

    @Override
    public LabelProvider getLabelProvider() {
        return this.clusterClickTextFormatter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing keys default to -1. moveCameraToBounds uses the saved camera only when the zoom
        // is positive.
        if (savedInstanceState != null) {
            //restore latitude, longitude and zoom
            latitude = savedInstanceState.getDouble("lat", -1);
            longitude = savedInstanceState.getDouble("long", -1);
            zoom = savedInstanceState.getFloat("zoom", -1);
        }

        View layout = inflater.inflate(R.layout.map_layout, container, false);
        // Without arguments, events stays null.
        if (getArguments() != null)
            events = getArguments().getParcelableArrayList("BUNDLE_DATA_SET");

        mapView = layout.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded to it; onCreate comes first and gets
        // the same saved state.
        mapView.onCreate(savedInstanceState);

        startFlagContainer = layout.findViewById(R.id.start_flag_container);
        // The timeline history's first marker is used only if it has info, is a start flag and has
        // a valid position; otherwise the click does nothing.
        startFlagContainer.setOnClickListener(view1 -> {
            final TimelineEvent start = timelineView.getTimelineHistory().getFirstMarker();
            if (start.eventInfo == null || !start.isStart() || !TripRecord.isValidCoordinate(start.latitude, start.longitude))
                return;
            moveCameraTo(start.getLatLng());
        });

        View finishFlagContainer = layout.findViewById(R.id.finish_flag_container);
        // Applies the same checks as the start flag, to the last marker and the finish icon.
        finishFlagContainer.setOnClickListener(view1 -> {
            final TimelineEvent finish = timelineView.getTimelineHistory().getLastMarker();
            if (finish.eventInfo == null || !finish.isFinish() || !TripRecord.isValidCoordinate(finish.latitude, finish.longitude))
                return;
            moveCameraTo(finish.getLatLng());
        });

        // The click handlers above read timelineView only when clicked, so it can be looked up
        // after them; setupTimeline needs it and timelineScrollView set first.
        timelineView = layout.findViewById(R.id.drawing_of_timeline);
        timelineScrollView = layout.findViewById(R.id.timelineScrollView);
        setupTimeline();
        return layout;
    }

    /**
     * Destroys the map view and drops the cached route data and cluster items; a later onMapReady
     * rebuilds them from events.
     */
    @Override
    public void onDestroyView() {

        if (mapView != null)
            mapView.onDestroy();

        if (routePoints != null)
            routePoints.clear();

        if (polylines != null)
            polylines.clear();

        if (clusterManager != null)
            clusterManager.clearItems();

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        if (googleMap != null) {
            // Keep the current view so onMapReady restores it when the fragment resumes.
            latitude = googleMap.getCameraPosition().target.latitude;
            longitude = googleMap.getCameraPosition().target.longitude;
            zoom = googleMap.getCameraPosition().zoom;
        }
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // Requesting the map on every resume makes onMapReady run again, which rebuilds the whole
        // map and reapplies the stored camera.
        mapView.getMapAsync(this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logSilent("ROTATE", "onSaveInstanceState");

        //save to bundle latitude, longitude and zoom
        if (googleMap != null) {
            // The keys match those read back in onCreateView. With no map yet nothing is saved,
            // and the restore falls back to -1, so the camera fits the events.
            outState.putDouble("lat", googleMap.getCameraPosition().target.latitude);
            outState.putDouble("long", googleMap.getCameraPosition().target.longitude);
            outState.putFloat("zoom", googleMap.getCameraPosition().zoom);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The camera moves only for a valid position, but the detail dialog (skipped for flags) and
     * the timeline scroll run for every click.
     */
    private void handleEventClick(TimelineEvent item) {
        if (TripRecord.isValidCoordinate(item.latitude, item.longitude))
            moveCameraTo(item.getLatLng());

        showBonusMalusDialog(item);
        scrollToEvent(item);
    }

    public void setClusterClickTextFormatter(LabelProvider clusterClickTextFormatter) {
        this.clusterClickTextFormatter = clusterClickTextFormatter;
    }

    public void setMapPointClickListener(ItemClickListener itemClickListener) {
        this.mapPointClickListener = itemClickListener;
    }

    private void setTimelineClusterClickedListener(OnPointSelectedListener timelineClusterClickedListener) {
        this.timelineClusterClickListener = timelineClusterClickedListener;
    }

    private void configureMapControls(GoogleMap map) {
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
    }

    /**
     * Lists every event of the clicked cluster in a dialog, then centers on the cluster and
     * scrolls the timeline to the first event listed.
     */
    private void showClusterEvents(Cluster<TimelineClusterItem> cluster) {
        List<TimelineEvent> clusterEvents = new LinkedList<>();
        for (TimelineClusterItem item : cluster.getItems())
            clusterEvents.add(item.getEntry());

        MapClusterDialog dialog = MapClusterDialog.newInstance(clusterEvents);
        // The dialog is shown only while getFragmentManager returns a manager, that is, while the
        // fragment is attached.
        if (getFragmentManager() != null)
            dialog.show(getChildFragmentManager(), dialog.getTag());

        if (!clusterEvents.isEmpty())
            onPointClicked(cluster.getPosition(), clusterEvents.get(0));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // With no events the map is left as it is. On a first call googleMap stays unset, so
        // onPause stores nothing and moveCameraTo does nothing.
        if (events.size() == 0)
            return;

        googleMap = map;
        // Clears everything from an earlier run, since onMapReady follows every onResume.
        googleMap.clear();
        routePoints.clear();

        for (Polyline polyline : polylines)
            polyline.remove();

        polylines.clear();
        // A new manager is made for each run; the old one and its items go with the cleared map.
        clusterManager = new ClusterManager<>(getActivity(), googleMap);
        configureMapControls(googleMap);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Camera placement comes before the markers are added; in the fitting case it waits for
        // the map to finish loading anyway.
        moveCameraToBounds(map, getResources().getConfiguration().orientation, events);
        setupClusters(clusterManager, getActivity(), googleMap, events);
    }

    private void addClusterItem(TimelineEvent entry) {
        TimelineClusterItem timelineClusterItem = new TimelineClusterItem(entry);
        clusterManager.addItem(timelineClusterItem);
    }

    private void moveCameraToBounds(GoogleMap map, int orientation, List<TimelineEvent> events) {

        // The saved camera wins only when zoom is greater than 0. The -1 default falls through to
        // fitting the events.
        if (zoom > 0) {
            LatLng latLng = new LatLng(latitude, longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        } else {
            // Bounds are built only after the map has loaded, because newLatLngBounds with padding
            // needs the map's size.
            map.setOnMapLoadedCallback((GoogleMap.OnMapLoadedCallback) () -> {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean foundValidCoords = false;

                for (TimelineEvent entry : events) {
                    // Invalid positions are left out so they cannot stretch the bounds; if no
                    // position is valid, the camera is not moved.
                    if (TripRecord.isValidCoordinate(entry.latitude, entry.longitude)) {
                        foundValidCoords = true;
                        builder.include(entry.getLatLng());
                    }

                }

                if (foundValidCoords) {
                    // 70 is the padding in pixels between the bounds and the map edges.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 70);
                    map.animateCamera(cu);
                }
            });
        }
    }

    /**
     * Keeps the current zoom but never goes below 15: at zoom 10 the camera animates to 15, and at
     * 17 it stays at 17. Before the map is ready the call does nothing.
     */
    private void moveCameraTo(LatLng coords) {
        if (googleMap != null) {
            float DEFAULT_ZOOM = 15f;
            float zoomLevel = googleMap.getCameraPosition().zoom;
            if (zoomLevel < DEFAULT_ZOOM)
                zoomLevel = DEFAULT_ZOOM;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coords, zoomLevel));
        }
    }

    private void setupClusters(ClusterManager<TimelineClusterItem> clusterManager, Context context, GoogleMap map, List<TimelineEvent> events) {

        // The cluster manager must receive camera idle and marker click events, so that it
        // re-clusters after each camera move and routes clicks to its listeners.
        map.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
        map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);

        for (TimelineEvent entry : events) {
            if (TripRecord.isValidCoordinate(entry.latitude, entry.longitude)) {
                // Only ordinary events with info are clustered. Start and finish flags become
                // plain markers with their own icon, and events without info get no marker at all.
                if (entry.eventInfo != null && !entry.isFinish() && !entry.isStart()) {
                    addClusterItem(entry);
                }

                if (entry.eventInfo != null && (entry.isFinish() || entry.isStart())) {
                    map.addMarker(new MarkerOptions().position(entry.getLatLng())
                            .icon((BitmapDescriptorFactory.fromResource(entry.eventInfo.iconResId))));
                }
            }
            // Every event adds a route point, valid or not, which keeps the order drawRoute relies
            // on.
            routePoints.add(new Coordinates(entry.latitude, entry.longitude));
        }

        // EventClusterRenderer supplies the per-item icons and the marker_cluster icon for
        // clusters.
        DefaultClusterRenderer<TimelineClusterItem> clusterRenderer = new EventClusterRenderer(context, map, clusterManager, R.drawable.marker_cluster);
        clusterRenderer.setMinClusterSize(1);
        clusterManager.setRenderer(clusterRenderer);

        // Items with event id -1 are ignored; returning true marks the click as handled, so the
        // map's default marker behaviour does not run.
        clusterManager.setOnClusterItemClickListener((ClusterManager.OnClusterItemClickListener<TimelineClusterItem>) item -> {
            Logger.logSilent("timeline", "onClusterItemClick " + item);
            if (item.getEventId() != -1)
                handleEventClick(item.getEntry());
            return true;
        });

        clusterManager.setOnClusterClickListener((ClusterManager.OnClusterClickListener<TimelineClusterItem>) cluster -> {
            showClusterEvents(cluster);
            return true;
        });

        // The route is drawn last, once routePoints holds every event.
        drawRoute(map, routePoints);
    }

    /**
     * Validity is checked on the event, but the camera goes to the given position, which for a
     * cluster is the cluster center.
     */
    private void onPointClicked(LatLng latLng, TimelineEvent item) {
        if (TripRecord.isValidCoordinate(item.latitude, item.longitude))
            moveCameraTo(latLng);

        scrollToEvent(item);
    }

    /**
     * onPointClicked matches this shape, and the constructor installs it as the timeline's cluster
     * click handler.
     */
    public interface OnPointSelectedListener {
        void onPointSelected(LatLng position, TimelineEvent relatedEvent);
    }


    // Draws the route between valid points; segments that skip invalid points are dashed.
    private void drawRoute(GoogleMap map, List<Coordinates> routePoints) {
        // The start index of the current segment; after each step it moves to that segment's end,
        // so segments join end to end.
        int ind = 0;
        // x and y are the indexes of the last drawn segment whose two points differ, since a
        // heading cannot be taken from identical points; (-1, -1) means none yet and disables the
        // trailing extension.
        Point lastValidRoutePointIndexes = new Point(-1, -1);
        // startBad means the first point was invalid, endBad that the search ran past the end, and
        // outOfBound that invalid points were skipped between ind and j.
        boolean startBad = false;
        boolean endBad = false;
        boolean outOfBound = false;

        // Worked example with points [bad, A, B, bad, C]. The leading bad point sets startBad, so
        // a dashed lead-in ending at A is drawn, then a solid A to B. From B the bad point is
        // skipped, giving a dashed B to C, and at C no next point exists, so the loop ends. For
        // [A, B, bad], the solid A to B is followed by a dashed 125 m extension beyond B on the A
        // to B heading.
        while (ind < routePoints.size()) {
            //find the first valid point of the segment
            while (!TripRecord.isValidCoordinate(routePoints.get(ind).lat, routePoints.get(ind).lng)) {
                if (ind == 0) startBad = true;
                ind++;
                if (ind >= routePoints.size()) {
                    endBad = true;
                    break;
                }
            }
            int j = ind + 1;
            // A valid point with no point after it starts no segment, so a single valid point
            // draws nothing.
            if (j >= routePoints.size())
                break;

            //find the next valid point; skipping invalid points makes the segment offline
            while (!TripRecord.isValidCoordinate(routePoints.get(j).lat, routePoints.get(j).lng)) {
                j++;
                if (j >= routePoints.size()) {
                    outOfBound = true;
                    endBad = true;
                    break;
                }
                // Set whenever at least one invalid point was passed, whether or not a valid point
                // follows.
                outOfBound = true;
            }

            // Reached when the first point was invalid and no valid point follows the first valid
            // one, for example [bad, A, bad].
            if (startBad && endBad) {
                Logger.logSilent("MAP_POINTS", "No valid points have been found");
                break;
            } else {
                if (endBad && !startBad) {
                    //draw a line from latitude,longitude of the last valid point of the trace until some meters
                    //in the direction of the previous visible points
                    Logger.logSilent("MAP_POINTS", "the final ending point is unknown");

                    //Draw the offline line
                    if (!lastValidRoutePointIndexes.equals(-1, -1)) {
                        // Extends the route past its last good segment: computeArcPoint continues
                        // 125 m beyond point y along the heading from point x to point y.
                        Point offsetPoint = lastValidRoutePointIndexes;
                        LatLng lastValidRouteCoord = new LatLng(routePoints.get(offsetPoint.x).lat, routePoints.get(offsetPoint.x).lng);
                        LatLng currentRoutePosition = new LatLng(routePoints.get(offsetPoint.y).lat, routePoints.get(offsetPoint.y).lng);
                        LatLng finalPoint = computeArcPoint(false,
                                lastValidRouteCoord,
                                currentRoutePosition);

                        polylines.add(drawRouteSegment(currentRoutePosition, finalPoint, map, true));
                    }
                    // Reset before ind jumps to the end, which ends the loop.
                    endBad = false;
                    outOfBound = false;
                } else {
                    // Before the first valid segment, a dashed 125 m lead-in ending at point ind
                    // is drawn on the heading from point ind to point j; clearing startBad makes
                    // it appear once.
                    if (startBad) {
                        Logger.logSilent("MAP_POINTS", "the first starting point is unknown");
                        //draw a line from some meters before the acquired visible point, the first one.
                        LatLng beforeCurrPoint = computeArcPoint(true,
                                new LatLng(routePoints.get(ind).lat, routePoints.get(ind).lng),
                                new LatLng(routePoints.get(j).lat, routePoints.get(j).lng));

                        polylines.add(drawRouteSegment(beforeCurrPoint, new LatLng(routePoints.get(ind).lat, routePoints.get(ind).lng), map, true));
                        startBad = false;
                    }

                    // outOfBound is cleared after use so the next segment is judged only on its
                    // own skipped points.
                    if (outOfBound) {
                        //invalid points were skipped between the two valid ones: draw a dashed line
                        polylines.add(drawRouteSegment(new LatLng(routePoints.get(ind).lat, routePoints.get(ind).lng),
                                new LatLng(routePoints.get(j).lat, routePoints.get(j).lng),
                                map, true));

                        outOfBound = false;
                    } else
                        polylines.add(drawRouteSegment(new LatLng(routePoints.get(ind).lat, routePoints.get(ind).lng),
                                new LatLng(routePoints.get(j).lat, routePoints.get(j).lng),
                                map, false));

                    //check if the new valid point's coordinates are different from the previous one
                    if (SphericalUtil.computeDistanceBetween(new LatLng(routePoints.get(ind).lat, routePoints.get(ind).lng),
                            new LatLng(routePoints.get(j).lat, routePoints.get(j).lng)) > 0)
                        //update the last valid point of the route
                        lastValidRoutePointIndexes.set(ind, j);
                }
            }
            ind = j;
        }
    }

    private Polyline drawRouteSegment(LatLng currCoordinate, LatLng nextCoordinate, GoogleMap map, boolean isOfflinePolyline) {

        // Offline segments use the offline color and a pattern of dots separated by 5-pixel gaps;
        // every other setting comes from polylineStyle for both kinds of segment.
        List<PatternItem> dashedPattern = Arrays.asList(new Dot(), new Gap(5));
        int color = isOfflinePolyline ? polylineStyle.offlineColorRes : polylineStyle.colorRes;
        Polyline polyline = map.addPolyline(new PolylineOptions()
                .add(currCoordinate, nextCoordinate)
                .width(polylineStyle.width)
                .color(ContextCompat.getColor(getActivity(), color))
                .geodesic(polylineStyle.geodesic)
                .visible(polylineStyle.visible)
                .zIndex(polylineStyle.zIndex)
        );
        polyline.setJointType(JointType.ROUND);
        if (isOfflinePolyline)
            polyline.setPattern(dashedPattern);
        return polyline;
    }

    /**
     * Gives a point 125 m from the segment on its own heading. With isStart, it is the point from
     * which travelling 125 m on that heading reaches the current point; otherwise, it is the point
     * 125 m past the next point.
     */
    private LatLng computeArcPoint(boolean isStart, LatLng latlngCurrentPoint, LatLng latlngNextPoint) {
        double cachedAngle = SphericalUtil.computeHeading(latlngCurrentPoint, latlngNextPoint);
        double arcPointDistance = 125;
        return isStart ?
                SphericalUtil.computeOffsetOrigin(latlngCurrentPoint, arcPointDistance, cachedAngle)
                :
                SphericalUtil.computeOffset(latlngNextPoint, arcPointDistance, cachedAngle);
    }

    /**
     * Start flags scroll to 0, and finish flags to the full width of the timeline's icon layout.
     * Other events center their marker: a marker at left 300 and 40 wide, with a 100-wide start
     * flag and a 600-wide scroll view, gives 300 + 100 + 20 − 300 = 120. The scroll view clamps
     * out-of-range values.
     */
    public void scrollToEvent(TimelineEvent item) {
        int scrollX = 0;

        // Requires event info, and for ordinary events a marker view registered under the event
        // id; the flags are told apart by their icon resource.
        final TimelineEventInfo eventInfo = item.eventInfo;
        switch (eventInfo.iconResId) {
            case R.drawable.ic_flag_start:
                break;
            case R.drawable.ic_flag_finish:
                final View container = timelineView.getIconsLayout();
                scrollX = container.getWidth();
                break;
            default:
                final View marker = timelineView.getMarkerView(eventInfo.eventId);
                scrollX = marker.getLeft() + startFlagContainer.getWidth() + (marker.getWidth() / 2);
                scrollX -= timelineScrollView.getWidth() / 2;
                break;
        }

        timelineScrollView.smoothScrollTo(scrollX, 0);
    }
}
