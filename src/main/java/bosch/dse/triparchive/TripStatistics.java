/*
 * Holds one trip's statistics: several histograms, each a list indexed by the int constants of a
 * nested holder class and sized by its LEN, a two-dimensional fuel usage map with torque rows and
 * rpm columns, a few scalar averages and a fuel type. The no-argument constructor fills every slot
 * and scalar with -1 and sets the fuel type to UNKNOWN. Getters hand out unmodifiable views and
 * list setters store copies, so callers never share a list with this object; the copy constructor
 * relies on both to produce an independent copy.
 */
package bosch.dse.triparchive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TripStatistics {
  private List<Integer> ecoModeClass;
  private List<Integer> gearClass;
  private List<Integer> speedClass;
  private List<Integer> rpmClass;
  private List<Integer> fuelConsumptionClass;
  private List<Integer> engineStatusClass;
  private List<Integer> torqueClass;
  private List<Integer> gsiClass;
  private List<List<Integer>> fuelUsageMap;
  private double avgSpeed;
  private double estimFuel;
  private double averageFuelConsumption;
  private double avgRpm;
  private int numStop;
  private FuelType fuelType;

  public enum FuelType {
    UNKNOWN,
    DIESEL,
    CNG
  }

  /**
   * Index constants for ecoModeClass; LEN, here 2, is the number of slots the constructor
   * allocates.
   */
  public static class EcoMode {
    public static final int ON = 0, OFF = 1, LEN = 2;
  }

  public static class GearClass {
    public static final int REV = 0, NEUTRAL = 1, GEAR_1 = 2, GEAR_2 = 3, GEAR_3 = 4, GEAR_4 = 5, GEAR_5 = 6, GEAR_6 = 7,
            GEAR_7 = 8, GEAR_8 = 9, LEN = 10;
  }

  /**
   * LEN is one past the last index, so speedClass has 16 slots, indexes 0 to 15.
   */
  public static class VehicleSpeedClass {
    public static final int KMH_0_10 = 0, KMH_10_20 = 1, KMH_20_30 = 2, KMH_30_40 = 3, KMH_40_50 = 4, KMH_50_60 = 5,
            KMH_60_70 = 6, KMH_70_80 = 7, KMH_80_90 = 8, KMH_90_100 = 9, KMH_100_110 = 10, KMH_110_120 = 11, KMH_120_130 = 12,
            KMH_130_140 = 13, KMH_140_150 = 14, KMH_150_INF = 15, LEN = 16;
  }

  public static class RpmClass {
    public static final int RPM_0_500 = 0, RPM_500_750 = 1, RPM_750_1000 = 2, RPM_1000_1250 = 3, RPM_1250_1500 = 4, RPM_1500_1750 = 5,
            RPM_1750_2000 = 6, RPM_2000_2250 = 7, RPM_2250_2500 = 8, RPM_2500_2750 = 9, RPM_2750_3000 = 10, RPM_3000_3250 = 11, RPM_3250_3500 = 12,
            RPM_3500_3750 = 13, RPM_3750_4000 = 14, RPM_4000_INF = 15, LEN = 16;
  }

  public static class FuelConsumptionClass {
    public static final int KML_0_3 = 0, KML_3_4 = 1, KML_4_5 = 2, KML_5_6 = 3, KML_6_7 = 4, KML_7_8 = 5,
            KML_8_9 = 6, KML_9_10 = 7, KML_10_11 = 8, KML_11_12 = 9, KML_12_13 = 10, KML_13_14 = 11, KML_14_15 = 12, KML_15_16 = 13,
            KML_16_17 = 14, KML_17_18 = 15, KML_18_19 = 16, KML_19_20 = 17, KML_20_INF = 18, LEN = 19;
  }

  public static class EngineStatusClass {
    public static final int KEY_ON_ENGINE_OFF = 0, ENGINE_ON_STOP = 1,
            ENGINE_ON_COASTING = 2, ENGINE_ON_TOWING = 3, LEN = 4;
  }

  public static class TorqueClass {
    public static final int PERC_0_10 = 0, PERC_10_20 = 1, PERC_20_30 = 2, PERC_30_40 = 3, PERC_40_50 = 4,
            PERC_50_60 = 5, PERC_60_70 = 6, PERC_70_80 = 7, PERC_80_90 = 8, PERC_90_100 = 9, LEN = 10;
  }

  public static class GsiClass {
    // Step change of gear shift indication
    public static final int DOWNSHIFT = 0, NO_POPUP = 1, UPSHIFT = 2, LEN = 3;
  }

  /**
   * Index constants for fuelUsageMap: Torque gives the row (20 rows) and Rpm the column (12
   * columns). Rpm starts at RPM_1000_1250 = 0, whereas RpmClass gives that name index 3, so
   * indexes from one class must not be used with the other.
   */
  public static class FuelMapClass {
    public static class Torque {
      public static final int PERC_0_5 = 0, PERC_5_10 = 1, PERC_10_15 = 2,
              PERC_15_20 = 3, PERC_20_25 = 4, PERC_25_30 = 5, PERC_30_35 = 6,
              PERC_35_40 = 7, PERC_40_45 = 8, PERC_45_50 = 9, PERC_50_55 = 10,
              PERC_55_60 = 11, PERC_60_65 = 12, PERC_65_70 = 13,
              PERC_70_75 = 14, PERC_75_80 = 15, PERC_80_85 = 16,
              PERC_85_90 = 17, PERC_90_95 = 18, PERC_95_100 = 19, LEN = 20;
    }

    public static class Rpm {
      public static final int RPM_1000_1250 = 0, RPM_1250_1500 = 1,
              RPM_1500_1750 = 2, RPM_1750_2000 = 3, RPM_2000_2250 = 4,
              RPM_2250_2500 = 5, RPM_2500_2750 = 6, RPM_2750_3000 = 7,
              RPM_3000_3250 = 8, RPM_3250_3500 = 9, RPM_3500_3750 = 10, RPM_3750_4000 = 11, LEN = 12;
    }
  }

  /**
   * Returns a new mutable list of len entries, each -1; len 0 gives an empty list.
   */
  private List<Integer> emptyStatArray_(int len) {
    ArrayList<Integer> scoreList = new ArrayList<Integer>();

    for (int i = 0; i < len; i++) {
      scoreList.add(-1);
    }

    return scoreList;
  }

  /**
   * Builds height rows of width entries each; every row is a separate list, so writing one cell
   * never changes another row. For 20 by 12 that is 240 cells of -1.
   */
  private List<List<Integer>> emptyMap_(int height, int width) {
    List<List<Integer>> list = new ArrayList<List<Integer>>();

    for (int i = 0; i < height; i++) {
      list.add(emptyStatArray_(width));
    }

    return list;
  }

  /**
   * Sizes each histogram by its LEN so every index constant is in range for a fresh object, and
   * uses -1 as the unset marker for every slot and scalar.
   */
  public TripStatistics() {
    ecoModeClass = emptyStatArray_(EcoMode.LEN);
    gearClass = emptyStatArray_(GearClass.LEN);
    speedClass = emptyStatArray_(VehicleSpeedClass.LEN);
    rpmClass = emptyStatArray_(RpmClass.LEN);
    fuelConsumptionClass = emptyStatArray_(FuelConsumptionClass.LEN);
    engineStatusClass = emptyStatArray_(EngineStatusClass.LEN);
    torqueClass = emptyStatArray_(TorqueClass.LEN);
    gsiClass = emptyStatArray_(GsiClass.LEN);
    fuelUsageMap = emptyMap_(FuelMapClass.Torque.LEN, FuelMapClass.Rpm.LEN);
    avgSpeed = -1.0;
    estimFuel = -1.0;
    averageFuelConsumption = -1.0;
    avgRpm = -1.0;
    numStop = -1;
    fuelType = FuelType.UNKNOWN;
  }

  public double getAverageFuelConsumption() {
    return averageFuelConsumption;
  }

  public double getAvgRpm() {
    return avgRpm;
  }

  public double getAvgSpeed() {
    return avgSpeed;
  }

  /**
   * Returns a view rather than a copy; calling set or add on it throws
   * UnsupportedOperationException. The other list getters follow the same pattern.
   */
  public List<Integer> getEcoModeClassList() {
    return Collections.unmodifiableList(ecoModeClass);
  }

  public List<Integer> getEngineStatusList() {
    return Collections.unmodifiableList(engineStatusClass);
  }

  public double getEstimFuel() {
    return estimFuel;
  }

  public List<Integer> getFuelConsumptionClassList() {
    return Collections.unmodifiableList(fuelConsumptionClass);
  }

  public FuelType getFuelType() {
    return fuelType;
  }

  /**
   * Wraps each row and the outer list so neither can be changed through the result; reading
   * Torque.LEN rows stays in range because both the constructor and setFuelUsageMap leave exactly
   * 20 rows.
   */
  public List<List<Integer>> getFuelUsageMap() {
    List<List<Integer>> list = new ArrayList<List<Integer>>();

    for (int i = 0; i < FuelMapClass.Torque.LEN; i++) {
      list.add(Collections.unmodifiableList(fuelUsageMap.get(i)));
    }

    return Collections.unmodifiableList(list);
  }

  public List<Integer> getGearClassList() {
    return Collections.unmodifiableList(gearClass);
  }

  public List<Integer> getGsiClassList() {
    return Collections.unmodifiableList(gsiClass);
  }

  public int getNumStop() {
    return numStop;
  }

  public List<Integer> getRpmClassList() {
    return Collections.unmodifiableList(rpmClass);
  }

  public List<Integer> getSpeedClassList() {
    return Collections.unmodifiableList(speedClass);
  }

  public List<Integer> getTorqueClassList() {
    return Collections.unmodifiableList(torqueClass);
  }

  public void setAverageFuelConsumption(double averageFuelConsumption) {
    this.averageFuelConsumption = averageFuelConsumption;
  }

  public void setAvgRpm(double avgRpm) {
    this.avgRpm = avgRpm;
  }

  public void setAvgSpeed(double avgSpeed) {
    this.avgSpeed = avgSpeed;
  }

  /**
   * Copies the list, so the caller can change its own list afterwards; any length is accepted and
   * a null argument throws NullPointerException. The other list setters behave the same way.
   */
  public void setEcoModeClass(List<Integer> ecoModeClass) {
    this.ecoModeClass = new ArrayList<Integer>(ecoModeClass);
  }

  public void setEngineStatusClass(List<Integer> engineStatusClass) {
    this.engineStatusClass = new ArrayList<Integer>(engineStatusClass);
  }

  /**
   * Sets the value that getEstimFuel returns.
   */
  public void setEstimatedFuelConsumption(double estimFuel) {
    this.estimFuel = estimFuel;
  }

  public void setFuelConsumptionClass(List<Integer> fuelConsumptionClass) {
    this.fuelConsumptionClass = new ArrayList<Integer>(fuelConsumptionClass);
  }

  public void setFuelType(FuelType fuelType) {
    this.fuelType = fuelType;
  }

  /**
   * Checks the row count, then every row's length, and builds the copy in a temporary list that
   * replaces the field only after all 20 rows pass; a bad map, for example 20 rows of 11, throws
   * IllegalArgumentException and leaves the previous map intact.
   */
  public void setFuelUsageMap(List<List<Integer>> fuelUsageMap) {
    if (fuelUsageMap.size() != FuelMapClass.Torque.LEN) {
      throw new IllegalArgumentException("Map must have "
              + FuelMapClass.Torque.LEN + " rows");
    }

    List<List<Integer>> tmpMap = new ArrayList<List<Integer>>();

    for (int i = 0; i < FuelMapClass.Torque.LEN; i++) {
      List<Integer> tmpLi = fuelUsageMap.get(i);

      if (tmpLi.size() != FuelMapClass.Rpm.LEN) {
        throw new IllegalArgumentException("Map must have "
                + FuelMapClass.Rpm.LEN + " columns");
      }

      tmpMap.add(new ArrayList<Integer>(tmpLi));
    }

    this.fuelUsageMap = tmpMap;
  }

  public void setGearClass(List<Integer> gearClass) {
    this.gearClass = new ArrayList<Integer>(gearClass);
  }

  public void setGsiClass(List<Integer> gsiClass) {
    this.gsiClass = new ArrayList<Integer>(gsiClass);
  }

  public void setNumStop(int numStop) {
    this.numStop = numStop;
  }

  public void setRpmClass(List<Integer> rpmClass) {
    this.rpmClass = new ArrayList<Integer>(rpmClass);
  }

  public void setSpeedClass(List<Integer> speedClass) {
    this.speedClass = new ArrayList<Integer>(speedClass);
  }

  public void setTorqueClass(List<Integer> torqueClass) {
    this.torqueClass = new ArrayList<Integer>(torqueClass);
  }

  /**
   * Copies through other's getters and this object's setters, so every list and row is a fresh
   * ArrayList unlinked from other. The fuel map is validated again and passes, since every
   * TripStatistics holds a 20 by 12 map.
   */
  public TripStatistics(TripStatistics other) {
    setEcoModeClass(other.getEcoModeClassList());
    setGearClass(other.getGearClassList());
    setSpeedClass(other.getSpeedClassList());
    setRpmClass(other.getRpmClassList());
    setFuelConsumptionClass(other.getFuelConsumptionClassList());
    setEngineStatusClass(other.getEngineStatusList());
    setTorqueClass(other.getTorqueClassList());
    setGsiClass(other.getGsiClassList());
    setFuelUsageMap(other.getFuelUsageMap());
    avgSpeed = other.getAvgSpeed();
    estimFuel = other.getEstimFuel();
    averageFuelConsumption = other.getAverageFuelConsumption();
    avgRpm = other.getAvgRpm();
    numStop = other.getNumStop();
    fuelType = other.getFuelType();
  }
}
