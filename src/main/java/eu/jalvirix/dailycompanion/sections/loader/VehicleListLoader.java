/*
 * Loads, off the main thread, the trip list and figures shown for vehicles. It reads the stored
 * vehicle containers and every trip from the manager, and keeps only trips whose VIN is in the
 * filter when a filter is given. It returns the summaries, the overall score, the unfiltered trip
 * count and whether there are no real vehicles.
 */
package eu.jalvirix.dailycompanion.sections.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.drive.data.TripSummary;
import app.log.Logger;
import app.model.Trip;
import app.storage.Quadruple;
import app.storage.VehicleDatabase;

import bosch.dse.triparchive.TripDetail;

import eu.jalvirix.dailycompanion.sections.drivingstyle.maneuver.DseManager;

import java.util.List;
import java.util.Set;

public class VehicleListLoader extends AsyncTaskLoader<Quadruple<TripSummary[], Integer, Integer, Boolean>> {

    private static final String TAG = "a";
    private DseManager source;
    private Set<String> vinFilter;

    public VehicleListLoader(Context context, DseManager manager, Set<String> filter) {
        super(context);

        source = manager;
        vinFilter = filter;
    }

    @Override
    public Quadruple<TripSummary[], Integer, Integer, Boolean> loadInBackground() {
        Logger.logSilent(TAG, "loadInBackground: before RealUtils.getVehicleList()");
        // The vehicle list is used only to decide the empty-vehicles flag.
        List<Trip> vehicles = VehicleDatabase.getAllVinContainers();
        Logger.logSilent(TAG,"loadInBackground: after RealUtils.getVehicleList()");

        List<TripDetail> allTrips = source.getAllTrips();

        // Counted before filtering, so it includes every trip even when the filter removes some.
        int totalTripCount = allTrips.size();

        // A null filter keeps all trips.
        if(vinFilter != null)
            allTrips = TripSummary.filterByVin(allTrips, vinFilter);
        boolean isEmptyVehicles = vehicles.size() == 0;
        // A single placeholder vehicle counts as having no vehicles.
        if(vehicles.size() == 1 && vehicles.get(0).getRemoteId().equals("___PLACE_HOLDER_VALUE_000000000000_VIN___f69c85e4-ef16-426a-ba74-257d44964066"))
            isEmptyVehicles = true;
        // The score covers only the trips left after filtering.
        int overallScore = source.computeOverallScore(allTrips);

        return new Quadruple<>(TripSummary.fromDetails(allTrips), overallScore, totalTripCount, isEmptyVehicles);
    }
}
