package dsemodule;

import bosch.dse.sim.TripDetailGenerator;
import bosch.dse.triparchive.TripDetail;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native method of bosch.dse.sim.TripDetailGenerator (libDseModule): a trip that
 * DseModule scores from a random drive.
 */
@Implements(value = TripDetailGenerator.class, isInAndroidSdk = false)
public class ShadowTripDetailGenerator {

    @Implementation
    protected static TripDetail getRandomTripDetail(int id) {
        return DseModule.randomTrip(id);
    }
}
