/*
 * Java facade over a trip archive held in native code. Each call goes through the private
 * NativeProxy, whose methods are all native, and the facade only converts arguments or results.
 * Dates are cut to whole seconds before they reach native code. The export reads the current trip
 * list and passes it to TripExcelExporter. The deprecated id and nickname calls sit alongside the
 * driver-id and date based ones.
 */
package bosch.dse.triparchive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TripArchiveServer {
    private static final String TAG = "TripArchiveServerJava";

    private NativeProxy mNative;

    public TripArchiveServer() {
        mNative = new NativeProxy();
    }

    /**
     * Ignores its argument and always returns false; the driver id comes only from native code
     * through getDriverId.
     */
    @Deprecated
    public boolean setDriverNickname(final String driverId) {
        return false;
    }

    public String getDriverId() {
        return mNative.getDriverId();
    }

    @Deprecated
    public String getDriverNickname() {
        return getDriverId();
    }

    public boolean addTrip(final TripDetail tripDetail) {
        return mNative.addTrip(tripDetail);
    }

    @Deprecated
    public TripDetail getTripDetails(final int id) {
        return mNative.getTripDetailsById(id);
    }

    /**
     * Milliseconds are divided by 1000 with truncation, so any two Dates within the same second
     * reach native code as the same value. For example, 1500 ms and 1999 ms both become 1.
     */
    public TripDetail getTripDetails(final String driverId, final Date tripDate) {
        return mNative.getTripDetails(driverId, tripDate.getTime() / 1000);
    }

    @Deprecated
    public boolean removeTripById(final int id) {
        return mNative.removeTripById(id);
    }

    public boolean removeTrip(final String driverId, final Date tripDate) {
        return mNative.removeTrip(driverId, tripDate.getTime() / 1000);
    }

    /**
     * Returns true unconditionally, because the native reset gives no result to pass on.
     */
    public boolean resetTripArchive() {
        mNative.reset();
        return true;
    }

    public boolean exportTripArchive(final String filePath,
                                     final Map<ExportStringId, String> freeTextTranslations) {
        return TripExcelExporter.exportTrips(filePath, mNative.getTrips(), freeTextTranslations);
    }

    public TripStatistics getAggregateStatistics(final List<TripDetail> tripDetails) {
        return mNative.getAggregateStatistics(tripDetails);
    }

    public List<TripDetail> getAllTripDetails() {
        return mNative.getTrips();
    }
    /**
     * Converts each TripDetail with getTripInformation, keeping the order of the native list.
     */
    @Deprecated
    public List<TripInformation> getAllTrips() {
        List<TripDetail> tripDetails = mNative.getTrips();
        List<TripInformation> tripInfos = new ArrayList<TripInformation>();
        for (TripDetail tripDetail : tripDetails) {
            tripInfos.add(tripDetail.getTripInformation());
        }
        return tripInfos;
    }

    public int computeOverallScoreForTrips(final List<TripDetail> trips) {
        return mNative.computeOverallScore(trips);
    }

    public int getTripOverallScore() {
        return mNative.getOverallScore();
    }

    /**
     * Holds no state; every method on it is implemented natively.
     */
    private static class NativeProxy {
        public NativeProxy() {
        }

        public native String getDriverId();
        public native boolean addTrip(TripDetail tripDetail);
        public native TripDetail getTripDetailsById(int id);
        public native TripDetail getTripDetails(String driverId, long time);
        public native boolean removeTripById(int id);
        public native boolean removeTrip(String driverId, long time);
        public native void reset();
        public native TripStatistics getAggregateStatistics(List<TripDetail> tripDetails);
        public native List<TripDetail> getTrips();
        public native int computeOverallScore(List<TripDetail> trips);
        public native int getOverallScore();
    }
}
