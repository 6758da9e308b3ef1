/*
 * Wraps Realm storage for Trip records (called vin containers here), user status flags, user
 * profiles and vehicle schedules. Two Realm configurations are built lazily and cached in static
 * fields: an encrypted one keyed by caller-supplied bytes, and an unencrypted one that can be made
 * Realm's default. Both run the same step-by-step migration up to schema version 9. Most data
 * methods open a Realm through AccountSession.openRealm, run one query or transaction and close it
 * again, returning copies so results stay readable afterwards. Every static method locks the class
 * object, so calls run one at a time.
 */
package app.storage;

import android.location.Location;

import androidx.annotation.Nullable;

import app.log.Logger;

import app.model.AccountSession;
import app.model.CachedValue;
import app.model.Trip;
import app.model.UserProfile;
import app.model.UserStatus;
import app.model.UserStatus.StatusFlag;

import app.prefs.GlobalProperties;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.sections.vehicle.VehicleSchedule;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmQuery;
import io.realm.RealmSchema;

import java.util.Date;
import java.util.List;

public class VehicleDatabase {

  /**
   * Cached encrypted configuration, set by the first getEncryptedRealm call and not reset here;
   * keys passed on later calls are therefore ignored.
   */
  private static RealmConfiguration encryptedRealm;

  /**
   * Cached unencrypted configuration, built once by openUnencryptedRealm.
   */
  private static RealmConfiguration unencryptedRealm;

  /**
   * Suffixes that createSignalList appends to a VIN, producing one cached-value key per entry, so
   * five values per list.
   */
  private static final String[] signalKeys = {"VDHR.TotVehDistHr",
      "DD1_21.FuelLev1", "HOURS.EngTotHrOfOp", "MuxInfo_L.BatVLev",
      "SERV_21.ServDist"};

  /**
   * Retrieve the encrypted database and open if necessary
   *
   * @param encryptionKey used for accessing vinContainer DB
   * @return Realm encrypted
   */
  public static synchronized Realm getEncryptedRealm(byte[] encryptionKey) {
    // The first call builds and caches the configuration with this key.
    if (encryptedRealm == null) {
      encryptedRealm = openEncryptedRealm(encryptionKey);
    }
    // Realm.getInstance hands out a reference-counted instance that the caller must close.
    return Realm.getInstance(encryptedRealm);
  }

  /**
   * Build the configuration of the encrypted vinContainer DB, with its migration
   *
   * @param encryptionKey used for accessing vinContainer DB
   * @return configuration of the encrypted Realm
   */
  private static synchronized RealmConfiguration openEncryptedRealm(byte[] encryptionKey) {
    // Repeats the null check, so a second call returns the same cached configuration.
    if (encryptedRealm == null) {
      RealmConfiguration.Builder vinContainerBuilder = new RealmConfiguration.Builder()
          .name("encrypted.realm")
          .schemaVersion(9L) // Must be bumped when the schema changes
          .migration(new VehicleMigration("encrypted"))
          .encryptionKey(encryptionKey); // Key used to access ecnrypted vinContainer
      encryptedRealm = vinContainerBuilder.build(); // Builds the configuration
    }
    return encryptedRealm;
  }

  /**
   * Delete all stored vinContainers
   */
  static synchronized void clearVinContainers() {
    // Deletes every Trip in the session's Realm in one transaction, then closes the Realm.
    Realm realm = AccountSession.openRealm();
    realm.beginTransaction();
    realm.where(Trip.class).findAll().deleteAllFromRealm();
    realm.commitTransaction();
    realm.close();
  }

  /**
   * Build the configuration of the unencrypted DB if necessary
   *
   * @return configuration of the unencrypted Realm
   */
  private static synchronized RealmConfiguration openUnencryptedRealm() {
    if (unencryptedRealm == null) {
      // Uses the same schema version and migration as the encrypted file, so both upgrade through
      // identical steps; the label is used only in log lines.
      RealmConfiguration.Builder unencVCBuilder = new RealmConfiguration.Builder()
          .name("unencrypted.realm")
          .schemaVersion(9L) // Must be bumped when the schema changes
          .migration(new VehicleMigration("unEncrypted"));
      unencryptedRealm = unencVCBuilder.build(); // Builds the configuration
    }
    return unencryptedRealm;
  }

  /**
   * copyFromRealm detaches the results, so the list stays usable after close; an empty table gives
   * an empty list.
   */
  public static synchronized List<Trip> getAllVinContainers() {
    Realm realm = AccountSession.openRealm();
    List<Trip> containers = realm.copyFromRealm(realm.where(Trip.class).findAll());
    realm.close();
    return containers;
  }

  /**
   * Only delegates to AccountSession.ensureVinContainer.
   */
  public static synchronized void resetDatabase() {
    AccountSession.ensureVinContainer();
  }

  /**
   * After this call, Realm.getDefaultInstance opens unencrypted.realm; the configuration is built
   * first if needed.
   */
  public static synchronized void setUnencryptedDefault() {
    if (unencryptedRealm == null) {
      unencryptedRealm = openUnencryptedRealm();
    }
    Realm.setDefaultConfiguration(unencryptedRealm);
  }

  static synchronized void clearRecords() {
    // Deletes every UserProfile row in one transaction.
    Realm realm = AccountSession.openRealm();
    realm.beginTransaction();
    realm.where(UserProfile.class).findAll().deleteAllFromRealm();
    realm.commitTransaction();
    realm.close();
  }

  static synchronized void clearUserFlags() {
    // Deletes every UserStatus row, which drops all values stored by setUserFlag.
    Realm realm = AccountSession.openRealm();
    realm.beginTransaction();
    realm.where(UserStatus.class).findAll().deleteAllFromRealm();
    realm.commitTransaction();
    realm.close();
  }

  @Nullable
  public static synchronized Trip findVinContainerByVin(String neededVin) {
    // Matches remoteId against the VIN and takes the first hit; null means no match.
    Realm realm = AccountSession.openRealm();
    RealmQuery<Trip> vinContainerRealmQuery = realm.where(Trip.class);
    vinContainerRealmQuery.equalTo("remoteId", neededVin);
    Trip result = vinContainerRealmQuery.findFirst();
    // The result is copied while the Realm is open, because a managed object can't be read after
    // realm.close().
    if (result != null) {
      result = Trip.copy(result);
    }
    realm.close();
    return result;
  }

  public static synchronized String getVinByExternalKey(String externalKey) {
    // Same externalKey lookup as findVinContainerByKey, but reads only the remoteId before close;
    // a missing trip gives the text "---", not null.
    Realm realm = AccountSession.openRealm();
    RealmQuery<Trip> vinContainerRealmQuery = realm.where(Trip.class);
    vinContainerRealmQuery.equalTo("externalKey", externalKey);
    Trip result = vinContainerRealmQuery.findFirst();
    String returnString;
    if (result != null) {
      returnString = result.getRemoteId();
    } else {
      returnString = "---";
    }
    realm.close();
    return returnString;
  }

  /**
   * Same lookup as getVinByExternalKey, but returns a copy of the whole Trip, or null.
   */
  public static synchronized Trip findVinContainerByKey(
      String externalKey) {
    Realm realm = AccountSession.openRealm();
    RealmQuery<Trip> vinContainerRealmQuery = realm.where(Trip.class);
    vinContainerRealmQuery.equalTo("externalKey", externalKey);
    Trip result = vinContainerRealmQuery.findFirst();
    // Copied before close, as in findVinContainerByVin.
    if (result != null) {
      result = Trip.copy(result);
    }
    realm.close();
    return result;
  }

  static synchronized void clearVehicleSchedules() {
    // Deletes every VehicleSchedule row in one transaction.
    Realm realm = AccountSession.openRealm();
    realm.beginTransaction();
    realm.where(VehicleSchedule.class)
        .findAll().deleteAllFromRealm();
    realm.commitTransaction();
    realm.close();
  }

  /**
   * Finds the UserStatus row whose type is the flag's enum name, or creates a new object if there
   * is none. It then sets the value and stores it with insertOrUpdate. The value must be a Boolean
   * for the blocked, banned and expired flags and a Long for PHONE_TURNED_ON_MILLIS; any other
   * type makes the cast throw ClassCastException.
   */
  public static <T> void setUserFlag(StatusFlag userFlag, T value) {
    // An explicit block on the class object: the same lock that the static synchronized methods
    // hold.
    synchronized (VehicleDatabase.class) {
      Realm realm = AccountSession.openRealm();
      // Each case repeats the same query, create, set and upsert sequence, and differs only in its
      // setter and type string; unlisted flags hit default and nothing is written.
      switch (userFlag) {
        case IS_USER_BLOCKED:
          // The transaction starts before the lookup because changing a found managed row's fields
          // outside a transaction throws.
          realm.beginTransaction();
          RealmQuery<UserStatus> userFlagIsBlockedRealmQuery = realm.where(UserStatus.class);
          userFlagIsBlockedRealmQuery.equalTo("type", StatusFlag.IS_USER_BLOCKED.name());
          UserStatus result = userFlagIsBlockedRealmQuery.findFirst();
          result = (result != null) ? result : new UserStatus();
          result.setBlocked((Boolean) value);
          result.setType(StatusFlag.IS_USER_BLOCKED.name());
          realm.insertOrUpdate(result);
          realm.commitTransaction();
          break;
        case IS_USER_BANNED:
          realm.beginTransaction();
          RealmQuery<UserStatus> userFlagIsBannedRealmQuery = realm.where(UserStatus.class);
          userFlagIsBannedRealmQuery.equalTo("type", StatusFlag.IS_USER_BANNED.name());
          result = userFlagIsBannedRealmQuery.findFirst();
          result = (result != null) ? result : new UserStatus();
          // The banned and expired flags reuse the blocked field; only the type string tells their
          // rows apart.
          result.setBlocked((Boolean) value);
          result.setType(StatusFlag.IS_USER_BANNED.name());
          realm.insertOrUpdate(result);
          realm.commitTransaction();
          break;
        case IS_USER_EXPIRED:
          realm.beginTransaction();
          RealmQuery<UserStatus> userFlagIsExpiredRealmQuery = realm.where(UserStatus.class);
          userFlagIsExpiredRealmQuery.equalTo("type", StatusFlag.IS_USER_EXPIRED.name());
          result = userFlagIsExpiredRealmQuery.findFirst();
          result = (result != null) ? result : new UserStatus();
          result.setBlocked((Boolean) value);
          result.setType(StatusFlag.IS_USER_EXPIRED.name());
          realm.insertOrUpdate(result);
          realm.commitTransaction();
          break;
        case PHONE_TURNED_ON_MILLIS:
          realm.beginTransaction();
          RealmQuery<UserStatus> phoneTurnedOnMillisRealmQuery = realm.where(UserStatus.class);
          phoneTurnedOnMillisRealmQuery.equalTo("type", StatusFlag.PHONE_TURNED_ON_MILLIS.name());
          result = phoneTurnedOnMillisRealmQuery.findFirst();
          result = (result != null) ? result : new UserStatus();
          // This flag stores its Long in lastSeenMillis rather than in the blocked field.
          result.setLastSeenMillis((Long) value);
          result.setType(StatusFlag.PHONE_TURNED_ON_MILLIS.name());
          realm.insertOrUpdate(result);
          realm.commitTransaction();
          break;
        default:
          break;
      }
      // Closed after the switch, so the default branch also releases the Realm.
      realm.close();
    }
  }

  public static synchronized void setVehicleName(Trip vehicleData, String value) {
    // The name is kept in the trip's subtitle. saveVinContainer is synchronized too; Java monitors
    // are reentrant, so the nested call doesn't block.
    vehicleData.setSubtitle(value);
    saveVinContainer(vehicleData);
  }

  public static synchronized void setRegister(Trip vehicleData, String value) {
    // The register value is kept in the trip's category field before the whole trip is saved.
    vehicleData.setCategory(value);
    saveVinContainer(vehicleData);
  }

  public static synchronized String getExternalKeyByVin(String neededVin) {
    // Reverse of getVinByExternalKey; a missing trip gives null here, not "---".
    Realm realm = AccountSession.openRealm();
    RealmQuery<Trip> vinContainerRealmQuery = realm.where(Trip.class);
    vinContainerRealmQuery.equalTo("remoteId", neededVin);
    Trip result = vinContainerRealmQuery.findFirst();
    String returnString = null;
    if (result != null) {
      returnString = result.getExternalKey();
    }
    realm.close();
    return returnString;
  }

  public static synchronized void setPathToPhoto(Trip vinContainer, String value) {
    // The photo path is kept in the trip's title field.
    vinContainer.setTitle(value);
    saveVinContainer(vinContainer);
  }

  /**
   * Writes the latest location into the session's cached trip and saves it, but only when that
   * trip's remoteId equals GlobalProperties.getRadioId(). Otherwise the trip, possibly null, is
   * returned unsaved.
   */
  public static synchronized Trip updateLocation(Location lastPosition) {
    Logger.logSilent("VehicleSnapshotInfo", "************** Populating DB with location values **************");
    Logger.logSilent("VehicleSnapshotInfo", "************** Location --> " + lastPosition);
    Trip vehicleData = AccountSession.bindCachedValues();
    if (vehicleData != null
        && vehicleData.getRemoteId().equals(GlobalProperties.getRadioId())) {
      if (lastPosition != null) {
        // Latitude, longitude and accuracy are stored as text in the code, tag and description
        // fields; endDate takes the fix's own time.
        vehicleData.setCode(String.valueOf(lastPosition.getLatitude()));
        vehicleData.setTag(String.valueOf(lastPosition.getLongitude()));
        vehicleData.setDescription(String.valueOf(lastPosition.getAccuracy()));
        vehicleData.setEndDate(new Date(lastPosition.getTime()));
      } else {
        // Without a fix, the three position fields are cleared and endDate is set to the current
        // time.
        vehicleData.setCode(null);
        vehicleData.setTag(null);
        vehicleData.setDescription(null);
        vehicleData.setEndDate(new Date());
      }
      Logger.logSilent("VehicleSnapshot",
          "VIN  --> " + vehicleData.getRemoteId());
      Logger.logSilent("VehicleSnapshot",
          "Vehicle name --> " + vehicleData.getTitle());
      Logger.logSilent("VehicleSnapshot",
          "Vehicle plate --> " + vehicleData.getSubtitle());
      Logger.logSilent("VehicleSnapshot",
          "Timestamp --> " + vehicleData.getSortOrder());
      Logger.logSilent("VehicleSnapshot",
          "Latitude --> " + vehicleData.getCode());
      Logger.logSilent("VehicleSnapshot",
          "Longitude --> " + vehicleData.getLongitude());
      Logger.logSilent("VehicleSnapshot", " *******************************************");
      // The save also replaces AccountSession.currentVinContainer when the remoteIds match.
      saveVinContainer(vehicleData);
    }
    return vehicleData;
  }

  /**
   * Builds one empty CachedValue per signal suffix, keyed as VIN plus suffix, e.g. VIN "ABC" gives
   * "ABCVDHR.TotVehDistHr" first; the list is unmanaged.
   */
  public static synchronized RealmList<CachedValue> createSignalList(
      String vinNumber) {
    RealmList<CachedValue> signalList = new RealmList<>();
    for (String key : signalKeys) {
      CachedValue value = new CachedValue();
      value.setKey(vinNumber + key);
      signalList.add(value);
    }
    return signalList;
  }

  /**
   * Strips stored keys down to short ones. It skips any key containing "radioID", splits the rest
   * on separator (a regex, as with String.split) and keeps piece 1 as the new key while copying
   * the other fields. For example, with "#" the key "ABC#Fuel#x" becomes "Fuel". Keys without the
   * separator split into one piece and are dropped.
   */
  public static synchronized RealmList<CachedValue> filterSignals(
      RealmList<CachedValue> cachedValues, String separator) {
    RealmList<CachedValue> filteredValues = new RealmList<>();
    for (CachedValue value : cachedValues) {
      if (!value.getKey().contains("radioID")) {
        String[] vector = value.getKey().split(separator);
        if (vector.length > 1) {
          filteredValues.add(
              new CachedValue(vector[1], value.isValid(), value.getName(), value.getData(),
                  value.getValue()));
        }
      }
    }
    return filteredValues;
  }

  /**
   * Upserts the trip in one transaction; a null trip is logged and ignored.
   */
  public static synchronized void saveVinContainer(Trip vinContainer) {
    if (vinContainer == null) {
      Logger.logSilent("VehicleSchedules",
          "updateVinContainer failed: vin container is null");
      return;
    }
    Realm realm = AccountSession.openRealm();
    realm.beginTransaction();
    realm.insertOrUpdate(vinContainer);
    realm.commitTransaction();
    realm.close();
    // Keeps the in-memory current trip in step with what was stored.
    // AccountSession.currentVinContainer and both remoteIds must be non-null here, or
    // NullPointerException is thrown.
    if (vinContainer.getRemoteId().equals(AccountSession.currentVinContainer.getRemoteId())) {
      AccountSession.currentVinContainer = vinContainer;
    }
  }

  /**
   * Upgrades a schema one version at a time. The step numbered N runs only when the tracked
   * version equals N, and then increments it. For example, a file at version 5 runs steps 5, 6, 7,
   * 8 and 9 in that order.
   */
  private static class VehicleMigration implements RealmMigration {

    /**
     * Version the schema is at during migrate; each step that runs moves it up by one.
     */
    private long currentVersion;
    /**
     * Target version, used only in log messages.
     */
    private long newVersion;
    /**
     * Database label that appears in log messages.
     */
    private String dbName;

    VehicleMigration(String vinContainerName) {
      this.dbName = vinContainerName;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
      // Both fields are overwritten on each call, so a reused instance starts from the new
      // oldVersion.
      this.currentVersion = oldVersion;
      this.newVersion = newVersion;
      runAllSteps(realm);
    }

    private interface MigrationStep {
      void run();
    }

    /**
     * Calls must come in ascending version order: the counter only rises by one after a match, so
     * an out-of-order call would leave later steps unrun.
     */
    private void runMigrationStep(String stepName, long stepVersion, MigrationStep migrationStep) {
      if (currentVersion == stepVersion) {
        Logger.logSilent(this,
            "Databse (" + dbName + ") / Migration(" + stepName + ") from " + currentVersion
                + " to " + newVersion);
        migrationStep.run();
        Logger.logSilent(this,
            "Databse (" + dbName + ") / Migration(" + stepName + ") completed!");
        currentVersion++;
      }
    }

    private void runAllSteps(final DynamicRealm realm) {
      // Every step closes over this one schema and runs only when runMigrationStep reaches its
      // version.
      final RealmSchema schema = realm.getSchema();

      MigrationStep migrateFrom0 = new MigrationStep() {
        @Override
        public void run() {
          // Besides changing the schema, this step sets the application's foreground flag.
          DailyApplication.appInForeground = true;
          // RealmSchema.get returns null for an absent class, so each step requires the classes it
          // edits to exist at that version.
          schema.get("DailyUser").
              addField("lastSentMissionID", Integer.TYPE);
          // externalKey becomes the primary key and user is indexed; fields marked REQUIRED can't
          // hold null.
          schema.create("LUMobject").
              addField("externalKey", String.class,
                  FieldAttribute.PRIMARY_KEY).
              addField("user", String.class,
                  FieldAttribute.INDEXED).
              addField("VIN", String.class).
              addField("language", String.class).
              addField("vcb", String.class).
              addField("pubNumber", String.class).
              addField("version", String.class).
              addField("pubDate", Long.class,
                  FieldAttribute.REQUIRED).
              addField("size", Long.class,
                  FieldAttribute.REQUIRED).
              addField("url", String.class).
              addField("userOccurencies", String.class).
              addField("selected", Boolean.class,
                  FieldAttribute.REQUIRED);
        }
      };
      // No schema change at version 1; the step exists so the counter moves on to 2.
      MigrationStep migrateTo1 = new MigrationStep() {
        @Override
        public void run() {
        }
      };
      MigrationStep migrateTo2 = new MigrationStep() {
        @Override
        public void run() {
          // Boolean.TYPE is primitive boolean, which Realm stores as non-nullable.
          schema.get("VehicleSchedule").addField("isIgnored", Boolean.TYPE);
        }
      };
      MigrationStep migrateTo3 = new MigrationStep() {
        @Override
        public void run() {
          // valueBoolean and valueInt are primitives and valueLong is a required Long, so none of
          // the three can be null.
          schema.create("Setting")
              .addField("externalKey", String.class,
                  FieldAttribute.PRIMARY_KEY)
              .addField("valueString", String.class)
              .addField("valueBoolean", Boolean.TYPE,
                  FieldAttribute.REQUIRED)
              .addField("valueInt", Integer.TYPE,
                  FieldAttribute.REQUIRED)
              .addField("valueLong", Long.class,
                  FieldAttribute.REQUIRED)
              .addField("type", String.class);
        }
      };

      MigrationStep migrateTo4 = new MigrationStep() {
        @Override
        public void run() {
          // Adds a primitive read flag.
          schema.get("IvecoNotification").addField("read", Boolean.TYPE);
        }
      };

      MigrationStep migrateTo5 = new MigrationStep() {
        @Override
        public void run() {
          // Adds thirteen fields; the five Double.TYPE metrics are removed again by step 6.
          schema.get("VINContainer")
              .addField("vehicleName", String.class)
              .addField("register", String.class)
              .addField("pathToPhoto", String.class)
              .addField("latitude", String.class)
              .addField("longitude", String.class)
              .addField("lastReceivedDate", Date.class)
              .addField("gpsTimestamp", Date.class)
              .addField("accuracy", String.class)
              .addField("odometer", Double.TYPE)
              .addField("fuel", Double.TYPE)
              .addField("engineHour", Double.TYPE)
              .addField("battery", Double.TYPE)
              .addField("serviceDistance", Double.TYPE);
          // id is the primary key; eventType, timestamp and priority are required.
          schema.create("Request")
              .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
              .addField("eventType", Integer.TYPE, FieldAttribute.REQUIRED)
              .addField("userEmail", String.class)
              .addField("timestamp", Long.class, FieldAttribute.REQUIRED)
              .addField("body", String.class)
              .addField("priority", Integer.TYPE, FieldAttribute.REQUIRED);
        }
      };

      MigrationStep migrateTo6 = new MigrationStep() {
        @Override
        public void run() {
          // pairingTimestamp is required, so it can't be null; the five metrics added in step 5
          // are dropped.
          schema.get("VINContainer")
              .addField("pairingTimestamp", Long.class, FieldAttribute.REQUIRED)
              .removeField("odometer")
              .removeField("fuel")
              .removeField("engineHour")
              .removeField("battery")
              .removeField("serviceDistance");
          // serverID is a nullable String.
          schema.get("VehicleSchedule")
              .addField("serverID", String.class);
        }
      };

      MigrationStep migrateTo7 = new MigrationStep() {
        @Override
        public void run() {
          // timestampPhoto is a required Long.
          schema.get("VINContainer")
              .addField("timestampPhoto", Long.class, FieldAttribute.REQUIRED);
        }
      };

      MigrationStep migrateTo8 = new MigrationStep() {
        @Override
        public void run() {
          // Adds required name and surname strings and removes two stored fields.
          schema.get("DailyUser")
              .addField("name", String.class, FieldAttribute.REQUIRED)
              .addField("surname", String.class, FieldAttribute.REQUIRED)
              .removeField("refreshToken")
              .removeField("loginPassword");
        }
      };

      // Empty step, reached from version 8 once step 8 has advanced the counter; it only moves the
      // counter.
      MigrationStep migrateTo9 = new MigrationStep() {
        @Override
        public void run() {
        }
      };

      // Each call sees the counter left by the one before it, and each name is built just before
      // its call, so a step that runs logs the version it starts from. For example, from 3 the
      // step for 3 logs 3 and the step for 4 logs 4.
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 0, migrateFrom0);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 1, migrateTo1);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 2, migrateTo2);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 3, migrateTo3);
      runMigrationStep("MigrateFrom_Ver" + currentVersion, 4, migrateTo4);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 5, migrateTo5);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 6, migrateTo6);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 7, migrateTo7);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 8, migrateTo8);
      runMigrationStep("MigrateFrom_Ver:" + currentVersion, 9, migrateTo9);
    }
  }

}
