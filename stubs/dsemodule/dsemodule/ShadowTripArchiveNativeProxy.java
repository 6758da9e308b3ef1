package dsemodule;

import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripStatistics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native methods of bosch.dse.triparchive.TripArchiveServer's NativeProxy
 * (libDseModule): they reach the archive of DseModule, which exists while the engine runs.
 */
@Implements(className = "bosch.dse.triparchive.TripArchiveServer$NativeProxy", isInAndroidSdk = false)
public class ShadowTripArchiveNativeProxy {

    private static TripArchive archive() {
        return DseModule.ENGINE.archive();
    }

    private static TripDetail copy(TripDetail trip) {
        return trip == null ? null : new TripDetail(trip);
    }

    @Implementation
    protected String getDriverId() {
        return archive() == null ? null : archive().driverId;
    }

    @Implementation
    protected boolean addTrip(TripDetail tripDetail) {
        return archive() != null && tripDetail != null && archive().add(tripDetail);
    }

    @Implementation
    protected TripDetail getTripDetailsById(int id) {
        return archive() == null ? null : copy(archive().byId(id));
    }

    @Implementation
    protected TripDetail getTripDetails(String driverId, long time) {
        return archive() == null ? null : copy(archive().byDriverAndStart(driverId, time));
    }

    @Implementation
    protected boolean removeTripById(int id) {
        return archive() != null && archive().remove(archive().byId(id));
    }

    @Implementation
    protected boolean removeTrip(String driverId, long time) {
        return archive() != null && archive().remove(archive().byDriverAndStart(driverId, time));
    }

    @Implementation
    protected void reset() {
        if (archive() != null) {
            archive().clear();
        }
    }

    @Implementation
    protected TripStatistics getAggregateStatistics(List<TripDetail> tripDetails) {
        return TripArchive.aggregate(tripDetails);
    }

    @Implementation
    protected List<TripDetail> getTrips() {
        return archive() == null ? new ArrayList<TripDetail>() : archive().all();
    }

    @Implementation
    protected int computeOverallScore(List<TripDetail> trips) {
        return TripArchive.overallScore(trips);
    }

    @Implementation
    protected int getOverallScore() {
        return TripArchive.overallScore(getTrips());
    }
}
