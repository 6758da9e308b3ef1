/*
 * Native method that returns a TripDetail for the given integer id.
 */
package bosch.dse.sim;

import bosch.dse.triparchive.TripDetail;

public class TripDetailGenerator {
    public static native TripDetail getRandomTripDetail(int id);
}
