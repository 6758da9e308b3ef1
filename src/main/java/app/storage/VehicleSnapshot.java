/*
 * Keeps a shared, lazily created snapshot of one vehicle. loadFromDatabase copies identity and
 * position from the stored trip, derives odometer, fuel, battery and engine hours through
 * VehicleStats, and logs them. Readings are held as text, with "---" standing in for zero or
 * negative values. clearInstance drops the shared object, so the next getInstance builds a fresh
 * one.
 */
package app.storage;

import androidx.annotation.Nullable;

import app.drive.data.VehicleStats;
import app.log.Logger;
import app.model.Trip;

import java.util.ArrayList;

public class VehicleSnapshot {

  private static VehicleSnapshot ourInstance;
  private String vin;
  private String vehicleName;
  private String vehiclePlate;
  private long timestamp;

  @Nullable
  private String latitude;
  @Nullable
  private String longitude;
  private String fuel;
  private String engineHour;
  private String battery;
  private String odometer;

  public static VehicleSnapshot getInstance() {
    if (ourInstance == null) {
      ourInstance = new VehicleSnapshot();
    }
    return ourInstance;
  }

  public VehicleSnapshot() {
    new ArrayList<>();
  }

  /**
   * Requires a stored trip for this VIN: if there is none, findVinContainerByVin returns null and
   * the first getter throws NullPointerException.
   */
  public void loadFromDatabase(String vin) {
    Logger.logSilent("VehicleSnapshotInfo", "************** Populating SnapshotInstance from DB **************");
    Trip vehicleData = VehicleDatabase.findVinContainerByVin(vin);
    this.vin = vehicleData.getRemoteId();
    this.vehicleName = vehicleData.getTitle();
    this.vehiclePlate = vehicleData.getSubtitle();
    this.timestamp = vehicleData.getSortOrder();
    this.latitude = vehicleData.getCode();
    this.longitude = vehicleData.getLongitude();
    new ArrayList<>();

    // The stats are derived from the trip's flags and external key.
    VehicleStats stats = new VehicleStats(vehicleData.getFlags(),
        vehicleData.getExternalKey());

    setOdometer(stats.totalDistance);
    setFuel(stats.fuelLevel);
    setBattery(stats.batteryLevel);
    setEngineHour(stats.engineHours);

    String serviceDistance = String.valueOf(stats.serviceDistance);

    Logger.logSilent("VehicleSnapshot", "VIN --> " + this.vin);
    Logger.logSilent("VehicleSnapshot", "Vehicle name --> " + vehicleName);
    Logger.logSilent("VehicleSnapshot", "Vehicle plate --> " + vehiclePlate);
    Logger.logSilent("VehicleSnapshot", "Timestamp --> " + timestamp);
    Logger.logSilent("VehicleSnapshot", "Latitude --> " + latitude);
    Logger.logSilent("VehicleSnapshot", "Longitude --> " + longitude);
    Logger.logSilent("VehicleSnapshot", "Odometer --> " + odometer);
    Logger.logSilent("VehicleSnapshot", "Fuel --> " + fuel);
    Logger.logSilent("VehicleSnapshot", "Battery --> " + battery);
    Logger.logSilent("VehicleSnapshot", "EngineHour --> " + engineHour);
    Logger.logSilent("VehicleSnapshot", " *******************************************");
  }

  /**
   * Clears only the static reference; objects that callers already hold keep their values.
   */
  public void clearInstance() {
    ourInstance = null;
  }

  public void setFuel(int fuel) {
    // For example, 0 or -5 give "---" and 42 gives "42".
    this.fuel = (fuel <= 0) ? "---" : String.valueOf(fuel);
  }

  public void setEngineHour(int engineHour) {
    this.engineHour = (engineHour <= 0) ? "---" : String.valueOf(engineHour);
  }

  public void setBattery(double battery) {
    // battery is a double, so 12.5 becomes "12.5" and 12 becomes "12.0".
    this.battery = (battery <= 0) ? "---" : String.valueOf(battery);
  }

  public void setOdometer(int odometer) {
    this.odometer = (odometer <= 0) ? "---" : String.valueOf(odometer);
  }
}
