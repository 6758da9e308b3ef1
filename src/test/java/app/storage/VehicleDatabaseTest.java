/*
 * Checks VehicleDatabase and AccountSession together. It covers vehicle containers created for
 * each VIN stored as radioID, with their edited fields and location, and which vehicle is current.
 * It also covers signal values cached under a vehicle's key and read into VehicleStats, and the
 * user's profile and status flags. Tests that store anything call signIn first. Some set
 * AccountSession.currentUser to null before reading the user again through getCurrentUser.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import app.drive.data.VehicleStats;
import app.model.AccountSession;
import app.model.CachedValue;
import app.model.Trip;
import app.model.UserProfile;
import app.model.UserStatus;
import app.model.UserStatus.StatusFlag;
import app.prefs.PropertyRegistry;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under DailyApplication, whose onCreate opens the database as the app does at start.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleDatabaseTest {

    /**
     * Resets the stored vehicle containers, records and user flags, and the session's static
     * current vehicle and user, which would otherwise stay set after the test.
     */
    @After
    public void forgetStoredData() {
        VehicleDatabase.clearVinContainers();
        VehicleDatabase.clearRecords();
        VehicleDatabase.clearUserFlags();
        AccountSession.currentVinContainer = null;
        AccountSession.currentUser = null;
    }

    /**
     * Creates a user and makes it the session's current user; the vehicle and flag tests need it
     * before storing anything.
     */
    private static void signIn() {
        AccountSession.setCurrentUser(AccountSession.createUser("Ann", "Lee", "ann@example.com", "IT", "it",
                "Daily", "van", "unit", "S1", 1));
    }

    @Test
    public void startOpensTheDatabaseWithACurrentVehicleContainer() {
        List<Trip> vehicles = VehicleDatabase.getAllVinContainers();

        assertEquals(1, vehicles.size());
        // The one vehicle present at start is also the current one.
        assertEquals(vehicles.get(0).getExternalKey(), AccountSession.getCurrentVinKey());
    }

    @Test
    public void vehicleIsAddedByVinFoundEditedAndMadeCurrent() {
        signIn();
        // Storing a radioID value adds a vehicle for that VIN; after two values the later one,
        // VIN0002, is the current vehicle, as checked further down.
        PropertyRegistry.storeValue("radioID", "VIN0001");
        PropertyRegistry.storeValue("radioID", "VIN0002");
        String key = VehicleDatabase.getExternalKeyByVin("VIN0002");

        // as the vehicle screens call them: name in title, plate in subtitle, photo in category
        VehicleDatabase.setPathToPhoto(VehicleDatabase.findVinContainerByVin("VIN0002"), "Van");
        VehicleDatabase.setVehicleName(VehicleDatabase.findVinContainerByKey(key), "AB123CD");
        VehicleDatabase.setRegister(VehicleDatabase.findVinContainerByKey(key), "/photo.png");
        Location position = new Location("gps");
        position.setLatitude(45.07);
        position.setLongitude(7.68);
        VehicleDatabase.updateLocation(position);

        Trip vehicle = VehicleDatabase.findVinContainerByKey(key);
        // The location is kept on the vehicle itself: latitude 45.07 comes back as text through
        // getCode, and longitude 7.68 through getLongitude.
        assertEquals(Arrays.asList("VIN0002", "Van", "AB123CD", "/photo.png", "45.07", "7.68"), Arrays.asList(
                vehicle.getRemoteId(), vehicle.getTitle(), vehicle.getSubtitle(), vehicle.getCategory(),
                vehicle.getCode(), vehicle.getLongitude()));
        assertEquals(key, AccountSession.getCurrentVinKey());
        assertEquals(2, VehicleDatabase.getAllVinContainers().size());
        // the user's stored profile holds the vehicle
        AccountSession.currentUser = null;
        assertTrue(AccountSession.getCurrentUser().getVinContainers().stream().anyMatch(c -> key.equals(c.getExternalKey())));
    }

    @Test
    public void cachedSignalsAreStoredWithTheVehicleAndReadBackIntoStats() {
        signIn();
        PropertyRegistry.storeValue("radioID", "VIN0003");
        String key = AccountSession.getCurrentVinKey();
        // Each cached value's key is the vehicle key followed by the signal name, which ties it to
        // this vehicle.
        PropertyRegistry.cacheValues(Arrays.asList(
                new CachedValue(key + "MuxInfo_L.BatVLev", true, "battery", null, 12.5),
                new CachedValue(key + "SERV_21.ServDist", true, "service", null, 1499.6)));

        // After binding, the vehicle's getFlags carry the values that VehicleStats reads below.
        AccountSession.bindCachedValues();

        Trip vehicle = VehicleDatabase.findVinContainerByVin("VIN0003");
        VehicleStats stats = new VehicleStats(vehicle.getFlags(), vehicle.getExternalKey());
        assertEquals(12.5, stats.batteryLevel, 0);
        // Service distance 1499.6 is read as 1500, so the stats round to the nearest whole number
        // rather than drop the fraction.
        assertEquals(1500, stats.serviceDistance);
    }

    @Test
    public void userProfileAndStatusFlagsAreStoredAndRead() {
        signIn();
        VehicleDatabase.setUserFlag(StatusFlag.IS_USER_BLOCKED, true);
        // Setting the same flag again replaces its value: three writes over two flag types leave
        // two rows, counted below.
        VehicleDatabase.setUserFlag(StatusFlag.IS_USER_BLOCKED, false);
        VehicleDatabase.setUserFlag(StatusFlag.PHONE_TURNED_ON_MILLIS, 1234L);
        // With the in-memory user dropped, getCurrentUser below must still yield the email and
        // model given at signIn.
        AccountSession.currentUser = null;

        UserProfile user = AccountSession.getCurrentUser();
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("Daily", user.getModel());
        assertFalse(user.getVinContainers().isEmpty());
        Realm realm = AccountSession.openRealm();
        UserStatus blocked = realm.where(UserStatus.class).equalTo("type", "IS_USER_BLOCKED").findFirst();
        UserStatus phoneOn = realm.where(UserStatus.class).equalTo("type", "PHONE_TURNED_ON_MILLIS").findFirst();
        int rows = realm.where(UserStatus.class).findAll().size();
        realm.close();
        assertFalse(blocked.r());
        assertEquals(1234L, phoneOn.D());
        assertEquals(2, rows);
    }
}
