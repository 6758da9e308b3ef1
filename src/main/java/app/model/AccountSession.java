/*
 * Keeps the current user and current vehicle container (Trip) in static fields and mirrors them
 * into an encrypted Realm and private SharedPreferences. openRealm gets the database key from a
 * random 64-byte key kept in preferences. Each method that opens a Realm closes it before
 * returning, so the static fields only ever hold unmanaged copies. setCurrentVin is the main path:
 * it picks or creates the container for a VIN, links it to the stored user, saves its external
 * key, loads its stored flags into PropertyRegistry's cache and broadcasts the change. A VIN that
 * arrives before any user exists is held until createUser replays it.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;
import app.prefs.PropertyRegistry;
import app.storage.VehicleDatabase;

import eu.jalvirix.dailycompanion.application.DailyApplication;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

public class AccountSession {

    /**
     * Unmanaged copy of the selected container; getCurrentVinContainer fills it lazily, and
     * setCurrentVin and createPlaceholderVinContainer replace it.
     */
    public static Trip currentVinContainer;
    /**
     * Cached copy of the signed-in user; getCurrentUser refreshes it from the database whenever
     * the stored row differs.
     */
    public static UserProfile currentUser;
    /**
     * VIN received by setCurrentVin while no user existed; createUser clears it and replays it
     * once.
     */
    private static String pendingVin;


    /**
     * Base64 text of the key last returned by getStoredKey; it is compared on each call so
     * preferences are rewritten only when the stored value differs.
     */
    private static String storedKey = "";

    /**
     * Returns the database key bytes. A fresh random key is made on every call, but it only serves
     * as the preference default, so it is kept only when STORED_KEY is absent; after that the same
     * stored key comes back each time.
     */
    private static byte[] getStoredKey() {

        String extKey = "STORED_KEY_SALT_PLACEHOLDER";

        SharedPreferences sp = getPreferences();

        String key1 = encodeBytes(generateRandomKey());

        // The preference holds Base64 of the key text followed by the encoded extKey; decoding and
        // then removing that encoded suffix leaves the key's Base64 text.
        String key = decodeText(sp.getString("STORED_KEY", encodeText(key1 + encodeText(extKey)))).replace(encodeText(extKey), "");


        // On the first call storedKey still has its initial value, so the key is written back once
        // and cached.
        if (!storedKey.equals(key)) {

            sp.edit().putString("STORED_KEY", encodeText(key + encodeText(extKey))).commit();
            storedKey = key;
        }


        return decodeBytes(storedKey);
    }

    private static String decodeText(String input) {
        byte[] ecod = Base64.decode(input, Base64.DEFAULT);
        return new String(ecod, StandardCharsets.UTF_8);
    }

    private static String encodeText(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }


    /**
     * Null when no container could be loaded or created.
     */
    public static  String getCurrentVinKey() {

        Trip vinContainer = getCurrentVinContainer();

        return vinContainer != null ? vinContainer.getExternalKey() : null;
    }

    /**
     * Callers own the returned Realm and must close it; each call reads the key again through
     * getStoredKey.
     */
    public static Realm openRealm() {

        return VehicleDatabase.getEncryptedRealm(getStoredKey());
    }

    private static SharedPreferences getPreferences() {

        return DailyApplication.getInstance().getSharedPreferences("APPLICATION_SHARED_SECURE", Context.MODE_PRIVATE);
    }

    /**
     * Creates a container only when no Trip row exists at all; the placeholder also becomes
     * current and its key is saved.
     */
    public static void ensureVinContainer() {

        Realm instance = openRealm();

        if (instance.where(Trip.class).findAll().size() == 0) {

            createPlaceholderVinContainer(instance);
        }

        instance.close();
    }

    private static byte[] generateRandomKey() {

        byte[] data = new byte[64];
        SecureRandom secureRandom = new SecureRandom();

        secureRandom.nextBytes(data);

        return data;
    }

    /**
     * Precondition: currentVinContainer is set; its external key is what loadCurrentVinContainer
     * looks up on the next start.
     */
    private static void saveCurrentVinKey() {


        SharedPreferences sp = getPreferences();

        sp.edit().putString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", currentVinContainer.getExternalKey()).commit();
    }

    /**
     * Loads the flags stored with the current container into PropertyRegistry's cache. The
     * container and each flag are copied before the Realm is closed, because objects read from a
     * closed Realm can no longer be used. With no matching row an empty list is passed and the
     * cache is left unchanged.
     */
    public static synchronized void syncCachedValues() {

        List<CachedValue> cachedValues = new LinkedList<>();
        Realm instance = openRealm();
        String key = getCurrentVinKey();

        RealmQuery<Trip> q = instance.where(Trip.class);
        q.equalTo("externalKey", key);
        Trip vinContainer = q.findFirst();

        if (vinContainer != null) {

            vinContainer = Trip.copy(vinContainer);

            for (CachedValue cachedValue : vinContainer.getFlags()) {

                cachedValues.add(CachedValue.copy(cachedValue));
            }
        }

        instance.close();


        PropertyRegistry.cacheValues(cachedValues);

        return;
    }

    /**
     * Reverse of syncCachedValues: the registry's cached values whose key contains the current
     * container's key become that container's flags and are saved through VehicleDatabase.
     * Requires a current container.
     */
    public static synchronized Trip bindCachedValues() {
        Trip tempSave = getCurrentVinContainer();

        tempSave.setFlags(PropertyRegistry.getCachedValues());
        VehicleDatabase.saveVinContainer(tempSave);

        return tempSave;
    }

    /**
     * With no saved key a placeholder container is created and becomes current. With a key that
     * matches no row, currentVinContainer keeps its previous value, which may be null.
     */
    public static void loadCurrentVinContainer() {

        Realm instance = openRealm();

        Logger.logSilent("VinContainer", "CurrentVinContainer external key ---> " + getPreferences().getString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", null));

        String key = getPreferences().getString("CURRENT_VIN_CONTAINER_EXTERNAL_KEY", null);

        if (key == null) {

            createPlaceholderVinContainer(instance);
        } else {

            RealmQuery<Trip> q = instance.where(Trip.class);
            q.equalTo("externalKey", key);
            Trip vinContainer = q.findFirst();

            if (vinContainer != null) {

                currentVinContainer = Trip.copy(vinContainer);
            }
        }

        instance.close();
    }

    /**
     * A null user stores nothing and clears currentUser, since copy returns null for null. A
     * different user is saved under its email, which is UserProfile's primary key, and its
     * containers are merged into any stored ones without duplicates.
     */
    public static void setCurrentUser(UserProfile user) {

        if (user == null) {

        } else if (!user.equals(currentUser)) {

            getPreferences().edit().putString("CURRENT_USER_PRIMARY_KEY", user.getEmail()).apply();

            Realm instance = openRealm();

            instance.beginTransaction();

            UserProfile prevUser = findUserByEmail(instance, user.getEmail());

            if (prevUser == null) {

                prevUser = new UserProfile();
                prevUser.setVinContainers(new RealmList<>());
            }

            prevUser.setEmail(user.getEmail());
            prevUser.setModel(user.getModel());
            prevUser.setType(user.getType());
            prevUser.setUnit(user.getUnit());
            prevUser.setSerial(user.getSerial());
            prevUser.setUnitCode(user.getUnitCode());
            prevUser.setBrandCode(user.getBrandCode());

            RealmList<Trip> vinContainers = prevUser.getVinContainers();
            for (Trip trip : user.getVinContainers()) {
                if (!vinContainers.contains(trip)) {
                    vinContainers.add(trip);
                }
            }

            // Committed before persist because persist starts its own transaction, and Realm does
            // not allow one to begin while another is open.
            instance.commitTransaction();

            // Needed for a new profile, which is not yet in the database; insertOrUpdate merges by
            // email.
            persist(instance, prevUser);

            instance.close();
        }

        currentUser = UserProfile.copy(user);
    }

    public static Trip getCurrentVinContainer() {

        if (currentVinContainer == null) {

            loadCurrentVinContainer();
        }

        return currentVinContainer;
    }


    /**
     * Chooses the container for vin. The placeholder container is claimed by the first VIN, a
     * different VIN switches to its stored container or a new one, and the same VIN keeps the
     * current one. The choice is then saved, linked to the user, and its flags are loaded into the
     * registry cache.
     */
    public static synchronized void setCurrentVin(String vin) {

        if (getCurrentUser() == null) {

            pendingVin = vin;
            return;
        }
        //get last used vin container
        Trip vinContainer = getCurrentVinContainer();

        Realm instance = openRealm();

        // Here vinContainer is the same object as currentVinContainer, so the flags set below
        // apply to the container being updated.
        if (vinContainer.getRemoteId().equals("___PLACE_HOLDER_VALUE_000000000000_VIN___f69c85e4-ef16-426a-ba74-257d44964066")) {

            //assign new vin value here

            vinContainer.setRemoteId(vin);

            if (vinContainer.getFlags() != null) {
                currentVinContainer.setFlags(new RealmList<>());
                RealmList<CachedValue> cachedValues = VehicleDatabase.createSignalList(currentVinContainer.getExternalKey());
                currentVinContainer.setFlags(cachedValues);
            }
        } else if (!vinContainer.getRemoteId().equals(vin)) {

            // Looks the container up by remoteId, which holds the VIN, rather than by external
            // key.
            RealmQuery<Trip> q = instance.where(Trip.class);
            q.equalTo("remoteId", vin);

            Trip storedContainer = q.findFirst();

            if (storedContainer != null) {

                vinContainer = Trip.copy(storedContainer);
            } else {

                vinContainer = new Trip(vin);

                if (vinContainer.getFlags() == null) {
                    vinContainer.setFlags(new RealmList<>());
                    RealmList<CachedValue> cachedValues = VehicleDatabase.createSignalList(vinContainer.getExternalKey());
                    vinContainer.setFlags(cachedValues);
                }
            }
        }

        // Set before persist and syncCachedValues, which read the current key from this field.
        currentVinContainer = vinContainer;

        // Saved before syncCachedValues so that its lookup by external key finds this row.
        persist(instance, vinContainer);

        instance.beginTransaction();

        boolean vinContainerNeedsBinding = true;
        UserProfile storedUser = findUserByEmail(instance, getCurrentUser().getEmail());
        // The stored user's list is managed, so changes made inside this transaction are saved;
        // without a stored user, the list of the copy returned by getCurrentUser is used.
        RealmList<Trip> currentVinContainers = storedUser != null ? storedUser.getVinContainers() : getCurrentUser().getVinContainers();

        for (Trip vc : currentVinContainers) {

            // Matched by external key, so a container that is already linked keeps its place and
            // only its remoteId is refreshed.
            if (vc.getExternalKey().equals(vinContainer.getExternalKey())) {

                vinContainerNeedsBinding = false;

                vc.setRemoteId(vinContainer.getRemoteId());
                break;
            }
        }

        if (vinContainerNeedsBinding) {

            currentVinContainers.add(vinContainer);
        }
        instance.commitTransaction();

        instance.close();

        // Stored so loadCurrentVinContainer selects this container on the next start.
        saveCurrentVinKey();

        syncCachedValues();

        // Listeners are told only after the cache has been filled for the new container.
        LocalBroadcastManager.getInstance(
                DailyApplication.getInstance().getApplicationContext()
        ).sendBroadcast(new Intent("eu.jalvirix.dailycompanion.ON_NEW_VIN_READ"));
    }

    private static String encodeBytes(byte[] input) {

        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    private static byte[] decodeBytes(String input) {

        byte[] ecod = Base64.decode(input, Base64.DEFAULT);
        return ecod;
    }

    /**
     * Wraps a single insertOrUpdate in its own transaction; it must not be called while the Realm
     * is already in a transaction.
     */
    private static void persist(Realm instance, RealmObject element) {

        instance.beginTransaction();

        instance.insertOrUpdate(element);

        instance.commitTransaction();
    }


    /**
     * Creates a container with the placeholder remote id that setCurrentVin later claims for the
     * first VIN, stores it and its key, then keeps a fresh copy as current.
     */
    private static void createPlaceholderVinContainer(Realm instance) {

        currentVinContainer = new Trip("___PLACE_HOLDER_VALUE_000000000000_VIN___f69c85e4-ef16-426a-ba74-257d44964066");

        persist(instance, currentVinContainer);

        saveCurrentVinKey();

        currentVinContainer = Trip.copy(currentVinContainer);
    }

    /**
     * The new user starts with the current container and unit code 0. When setCurrentVin held back
     * a VIN, pendingVin is cleared before the replay. setCurrentUser runs first because
     * setCurrentVin returns early while getCurrentUser is null.
     */
    public static synchronized UserProfile createUser(String name, String surname, String email, String region, String locale, String model, String type, String unit, String serial, int brandCode) {

        RealmList<Trip> vinContainers = new RealmList<>();

        vinContainers.add(getCurrentVinContainer());

        UserProfile newUser = new UserProfile(name, surname, email, region, locale, model, type, vinContainers, unit, serial, 0, brandCode);

        Realm instance = openRealm();

        persist(instance, newUser);

        instance.close();

        if (pendingVin != null) {

            String vin = pendingVin;
            pendingVin = null;

            setCurrentUser(newUser);
            setCurrentVin(vin);
        }

        return newUser;
    }

    /**
     * Reads the user's email from preferences (empty when unset) and refreshes currentUser from
     * the matching row; without a matching row the cached user is kept. Each call returns a new
     * copy, so changing it does not change currentUser.
     */
    @Nullable
    public static UserProfile getCurrentUser() {

        SharedPreferences sp = getPreferences();

        String email = sp.getString("CURRENT_USER_PRIMARY_KEY", "");

        Realm instance = openRealm();

        UserProfile u = findUserByEmail(instance, email);

        if (u != null && !u.equals(currentUser)) {

            currentUser = UserProfile.copy(u);
            sp.edit().putString("CURRENT_USER_PRIMARY_KEY", u.getEmail()).apply();
        }

        u = currentUser != null ? UserProfile.copy(currentUser) : null;

        instance.close();

        return u;
    }

    private static UserProfile findUserByEmail(Realm instance, String email) {
        RealmQuery<UserProfile> q = instance.where(UserProfile.class);
        q.equalTo("email", email);

        return q.findFirst();
    }

    /**
     * Returns the email up to its first '/', so "abc/2" gives "abc"; an email without '/' comes
     * back whole.
     */
    @Nullable
    public static String getEmailSegment(@Nullable UserProfile vinContainer) {
        return vinContainer != null ? vinContainer.getEmail().split("/")[0] : null;
    }
}
