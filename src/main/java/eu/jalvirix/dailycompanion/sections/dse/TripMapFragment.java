/*
 * Shows a single trip's route in a child TimelineMapFragment and offers a button that opens
 * TripDetailsFragment for the same trip, which arrives as the "trip" Parcelable argument. setupMap
 * builds route points from the trip and shows the map only when at least two have valid
 * coordinates, recording this in hasMap. When a map is shown, each onResume rechecks Google Play
 * Services. It moves the stats button down by a multiple of its icon height when the services
 * become unavailable, and back to the default padding when they return. playServicesAvailable
 * holds the previous check so each move happens once per change.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.drive.data.TripRecord;
import app.drive.data.TripSummary;
import app.storage.DateFormatType;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import app.model.Trip;
import app.timeline.map.PolylineStyle;
import app.timeline.map.TimelineEvent;
import app.timeline.map.TimelineEventInfo;
import app.timeline.map.TimelineMapFragment;
import app.dialog.cluster.LabelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dorvera.businessup.R;

import eu.jalvirix.dailycompanion.sections.PermissionFragment;

import java.util.ArrayList;
import java.util.Collections;

public class TripMapFragment extends PermissionFragment {

    private TripSummary trip;
    /**
     * True only when setupMap added or found a map; otherwise onResume skips the button handling.
     */
    private boolean hasMap;
    private ImageButton statsButton;
    /**
     * Result of the last check; onCreateView resets it to true, so the first onResume moves the
     * button if the services are unavailable at that point.
     */
    private boolean playServicesAvailable = true;

    /**
     * Any status other than ConnectionResult.SUCCESS counts as unavailable.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            apiAvailability.isUserResolvableError(resultCode);
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.trip = getArguments().getParcelable("trip");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dse_trip_map_container, container, false);
        // setupMap reads trip, which onCreate has already loaded from the arguments.
        hasMap = setupMap(root);
        playServicesAvailable = true;

        statsButton = (ImageButton) root.findViewById(R.id.stats_btn);
        statsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same trip on under the "trip" key that TripDetailsFragment reads.
                BroadcastSender.openSection(getActivity(), TripDetailsFragment.class, TripDetailsFragment.createArguments(trip));
            }
        });

        Trip item = VehicleDatabase.findVinContainerByVin(trip.getVin());

        String date = trip.startTime == null ? null : BroadcastSender.formatDate(trip.startTime, "dd MMM") + " " + BroadcastSender.formatDate(trip.startTime, "HH:mm");

        if (item != null) {
            showMessage(BroadcastSender.formatVehicleTitle(item.getTitle(), item.getRemoteId(), date));
        } else {
            showMessage(BroadcastSender.formatVehicleTitle("???", "---", date));
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasMap) {
            return;
        }

        boolean previousPlayServicesAvailability = playServicesAvailable;
        playServicesAvailable = checkPlayServices();
        Resources resources = getResources();

        if (!playServicesAvailable) {
            // Play Services unavailable: move the button down by a multiple of its height
            double factor = 2.2;
            boolean landscapeMode = resources.getBoolean(R.bool.landscape);
            if (landscapeMode) {
                factor = 1.9;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) statsButton.getLayoutParams();
            int leftM = params.leftMargin;
            int topM = params.topMargin;
            // Example: a 40 px icon gives 40 × 2.2 = 88 px added to the top margin in portrait, or
            // 76 px with 1.9 in landscape, truncated by the int cast.
            double offsetV = statsButton.getDrawable().getIntrinsicHeight() * factor;
            // Only a change from available to unavailable moves the button, so repeated resumes
            // while unavailable do not push it further down.
            if (previousPlayServicesAvailability) {
                params.setMargins(leftM, (int) (topM + offsetV), 0, 0);
            }
        } else if (!previousPlayServicesAvailability) {
            // Play Services available again: restore the default margin
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) statsButton.getLayoutParams();

            // getDimension already returns the value in px
            float padding = resources.getDimension(R.dimen.general_padding);
            // Adding 0.5 before the int cast rounds to the nearest pixel, so 15.6 becomes 16, and
            // it is applied to both the left and top margins.
            int margin = (int) (padding + 0.5f);
            params.setMargins(margin, margin, 0, 0);
        }

    }

    @Override
    public void onReset() {

    }

    private boolean setupMap(View root) {
        ArrayList<TimelineEvent> routePoints = TripRecord.buildRoutePoints(trip);
        int geolocated = 0;
        for (TimelineEvent event : routePoints) {
            if (TripRecord.isValidCoordinate(event.latitude, event.longitude)) {
                geolocated += 1;
            }
        }

        // With at most one valid point the method returns before touching the layout, so both
        // containers keep their layout-defined visibility.
        if (geolocated <= 1) {
            return false;
        }

        LinearLayout warningContainer = (LinearLayout) root.findViewById(R.id.placeholder_missing_map_points);
        FrameLayout mapContainer = (FrameLayout) root.findViewById(R.id.fragment_map_container);

        warningContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        FragmentManager manager = getChildFragmentManager();
        // A map already attached under this container id is reused as it is; only a newly created
        // one receives the sorted points and the fake end point.
        TimelineMapFragment mapFragment = (TimelineMapFragment) manager.findFragmentById(R.id.fragment_map_container);
        if (mapFragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            mapFragment = new TimelineMapFragment();
            Bundle arguments = new Bundle();
            // Sorting by the events' natural order must come before addFakeEndPoint, which
            // inspects the last element.
            Collections.sort(routePoints);
            addFakeEndPoint(routePoints);
            arguments.putParcelableArrayList("BUNDLE_DATA_SET", routePoints);
            mapFragment.setArguments(arguments);

            transaction.replace(R.id.fragment_map_container, mapFragment, mapFragment.getTag());
            transaction.commit();
        }
        // The label formatter and polyline style are set on the fragment object whether it was
        // just created or reused.
        mapFragment.setClusterClickTextFormatter(new LabelProvider() {

            @Override
            public String getLabel(TimelineEvent event) {
                return BroadcastSender.formatDate(event.timestamp, DateFormatType.FORMATTER_2);
            }
        });
        mapFragment.setPolylineStyle(PolylineStyle.createStyle(12F, R.color.dse_history_orange_bg));
        return true;
    }

    // appends a fictional end point after the last trip point, unless that point
    // is invalid or already marked as a finish event
    private void addFakeEndPoint(ArrayList<TimelineEvent> routePoints) {
        // Null or empty lists are left unchanged.
        if (routePoints == null || routePoints.isEmpty()) {
            return;
        }
        TimelineEvent markedAsFinishEvent = routePoints.get(routePoints.size() - 1);
        // isFinish is consulted only when eventInfo is non-null.
        if (!TripRecord.isValidCoordinate(markedAsFinishEvent.latitude, markedAsFinishEvent.longitude)
            || (markedAsFinishEvent.eventInfo != null && markedAsFinishEvent.isFinish())) {
            // the last point is invalid or it is already marked as a finish event
            return;
        }
        // The added point carries the last point's timestamp and finish event info; its
        // coordinates of -1000 lie outside the ±90 latitude and ±180 longitude ranges.
        TimelineEvent fakeEndPoint = new TimelineEvent(-1000.0, -1000.0, markedAsFinishEvent.timestamp, TimelineEventInfo.createFinishEvent(999));
        routePoints.add(fakeEndPoint);
        Logger.logSilent("MAP_POINTS", "Added a fake end point!!!!!");
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSectionClosing() {

    }
}
