/*
 * Shows one trip's details as swipeable pages. The trip arrives as a Parcelable under the "trip"
 * argument, written by createArguments and read in onCreate. onCreateView builds the trip's event
 * lists, hands the trip to a TripDetailPagerAdapter, links a CirclePageIndicator to the pager and
 * sets a title from the vehicle and start time.
 */
package eu.jalvirix.dailycompanion.sections.dse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.drive.data.TripSummary;
import app.storage.BroadcastSender;
import app.storage.VehicleDatabase;
import app.model.Trip;

import com.dorvera.businessup.R;
import com.viewpagerindicator.CirclePageIndicator;

import eu.jalvirix.dailycompanion.sections.PermissionFragment;
import eu.jalvirix.dailycompanion.sections.tripscore.TripDetailPagerAdapter;
import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

public class TripDetailsFragment extends PermissionFragment {

    private TripSummary trip;

    /**
     * The "trip" key must match the one read in onCreate; TripMapFragment opens this section
     * through this method.
     */
    public static Bundle createArguments(TripSummary trip) {
        Bundle args = new Bundle();
        args.putParcelable("trip", trip);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.trip = getArguments().getParcelable("trip");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dse_trip_details_pager, container, false);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.slidePagerDSE);

        // Event lists are built before the adapter is created from the trip; a null trip skips
        // this step.
        if (trip != null) trip.buildEventLists(DseManager.getInstance(getActivity()), getActivity());
        TripDetailPagerAdapter pagerAdapter = new TripDetailPagerAdapter(getActivity(),trip);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page change sends a local "ON_HELP_LAYOUT_CHANGED" broadcast without
                // extras.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ON_HELP_LAYOUT_CHANGED"));
            }
        });

        CirclePageIndicator titlePageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        titlePageIndicator.setViewPager(viewPager);
        BroadcastSender.styleIndicator(getActivity(), titlePageIndicator, false);

        Trip item = VehicleDatabase.findVinContainerByVin(trip.getVin());

        // Joins the "dd MMM" and "HH:mm" renderings of the start time with a space; a null start
        // time passes a null date to the title.
        String date = trip.startTime == null ? null : BroadcastSender.formatDate(trip.startTime, "dd MMM") + " " + BroadcastSender.formatDate(trip.startTime, "HH:mm");

        // A VIN missing from VehicleDatabase gets placeholder title parts.
        if (item != null) {
            showMessage(BroadcastSender.formatVehicleTitle(item.getTitle(), item.getRemoteId(), date));
        } else {
            showMessage(BroadcastSender.formatVehicleTitle("???", "---", date));
        }
        return v;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onSectionClosing() {

    }

    @Override
    public void onReset() {

    }
}
