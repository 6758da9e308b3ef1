/*
 * Summarises one trip for the user: averages, estimated fuel, the fuel type and the class lists,
 * with the distance supplied separately. The summary goes into a Parcel through writeToParcel and
 * comes back through the package-private Parcel constructor, which reads the values in the same
 * fixed order. The has* methods test each class section for negative entries, which mark data as
 * unavailable. toTripStatistics turns a summary back into a TripStatistics.
 */
package app.drive.data;

import android.os.Parcel;

import bosch.dse.triparchive.TripStatistics;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class TripStatisticsSummary {

    public double averageSpeed = 0;
    public double averageFuelConsumption = 0;
    public double distance = 0;
    public double estimatedFuel = 0;
    /**
     * Both constructors overwrite the -1 default, so it only shows on a summary that neither
     * constructor built.
     */
    public int fuelTypeOrdinal = -1;

    /**
     * A negative entry anywhere in one of these lists makes that section's has* check return
     * false.
     */
    public List<Integer> engineStatusList;
    public List<Integer> torqueClassList;
    public List<Integer> fuelConsumptionClassList;
    public List<Integer> speedClassList;
    public List<Integer> gsiClassList;
    public List<Integer> ecoModeClassList;
    public List<Integer> gearClassList;
    public List<Integer> rpmClassList;
    /**
     * One inner list per row; hasFuelUsage checks each inner list the way allNonNegative checks a
     * single list.
     */
    public List<List<Integer>> fuelUsageMap;

    /**
     * Distance comes from the argument, not from the statistics, and is not written back by
     * toTripStatistics.
     */
    public TripStatisticsSummary(TripStatistics stats, double totalDistance) {
        averageSpeed = stats.getAvgSpeed();
        estimatedFuel = stats.getEstimFuel();
        averageFuelConsumption = stats.getAverageFuelConsumption();

        engineStatusList = stats.getEngineStatusList();
        torqueClassList = stats.getTorqueClassList();
        fuelConsumptionClassList = stats.getFuelConsumptionClassList();
        speedClassList = stats.getSpeedClassList();
        gsiClassList = stats.getGsiClassList();
        ecoModeClassList = stats.getEcoModeClassList();
        gearClassList = stats.getGearClassList();
        rpmClassList = stats.getRpmClassList();
        fuelUsageMap = stats.getFuelUsageMap();

        // Stores the fuel type ordinal, so it depends on the order of TripStatistics.FuelType;
        // toTripStatistics indexes values() with it.
        fuelTypeOrdinal = stats.getFuelType().ordinal();
        distance = totalDistance;
    }

    /**
     * Reads what writeToParcel wrote.
     */
    @SuppressWarnings("unchecked")
    TripStatisticsSummary(Parcel in) {
        // The reads must match writeToParcel: four doubles in the order speed, consumption,
        // distance, estimated fuel, then the fuel type int, then the nine lists. Reordering one
        // side without the other silently assigns values to the wrong fields.
        double[] values = in.createDoubleArray();
        averageSpeed = values[0];
        averageFuelConsumption = values[1];
        distance = values[2];
        estimatedFuel = values[3];
        fuelTypeOrdinal = in.readInt();
        // The class loader lets the Parcel rebuild the nested lists; indexes 0 to 8 follow the
        // Arrays.asList order used in writeToParcel.
        List<Object> lists = in.readArrayList(TripStatisticsSummary.class.getClassLoader());
        engineStatusList = (List<Integer>) lists.get(0);
        torqueClassList = (List<Integer>) lists.get(1);
        fuelConsumptionClassList = (List<Integer>) lists.get(2);
        speedClassList = (List<Integer>) lists.get(3);
        gsiClassList = (List<Integer>) lists.get(4);
        ecoModeClassList = (List<Integer>) lists.get(5);
        gearClassList = (List<Integer>) lists.get(6);
        rpmClassList = (List<Integer>) lists.get(7);
        fuelUsageMap = (List<List<Integer>>) lists.get(8);
    }

    void writeToParcel(Parcel dest) {
        dest.writeDoubleArray(new double[]{averageSpeed, averageFuelConsumption, distance, estimatedFuel});
        dest.writeInt(fuelTypeOrdinal);
        // The position of each list here becomes its index when the Parcel constructor reads it
        // back.
        dest.writeList(Arrays.asList(engineStatusList, torqueClassList, fuelConsumptionClassList, speedClassList,
                gsiClassList, ecoModeClassList, gearClassList, rpmClassList, fuelUsageMap));
    }

    public boolean isCng() {
        // Compares ordinals, so the result is correct only while fuelTypeOrdinal was taken from
        // the same FuelType order.
        return (fuelTypeOrdinal == TripStatistics.FuelType.CNG.ordinal());
    }

    /**
     * Zero or negative shows "---"; otherwise at most one decimal, e.g. 7.26 gives "7.3" and 12.0
     * gives "12", with the default locale's separator.
     */
    public String formatAverageFuelConsumption() {
        // A new format is built on each call; DecimalFormat rounds half-even, so 7.25 gives "7.2".
        DecimalFormat decimalFormat = new DecimalFormat("#" + "." + "#");
        return (averageFuelConsumption <= 0) ? "---" : decimalFormat.format(averageFuelConsumption);
    }

    /**
     * Negative values become 0 and zero stays 0, unlike the formatted text; otherwise rounds to
     * two decimals, e.g. 7.256 gives 7.26.
     */
    public double roundedAverageFuelConsumption() {
        return averageFuelConsumption < 0 ? 0 : (Math.round(averageFuelConsumption * 100) / 100d);
    }

    public double roundedAverageSpeed() {
        // Same rounding as consumption, e.g. 83.456 becomes 8345.6, rounds to 8346 and gives
        // 83.46; a negative speed gives 0.
        return averageSpeed < 0 ? 0 : (Math.round(averageSpeed * 100) / 100d);
    }

    public boolean hasEcoModeClass() {
        return allNonNegative(ecoModeClassList);
    }

    public boolean hasEngineStatus() {
        return allNonNegative(engineStatusList);
    }

    public boolean hasFuelConsumptionClass() {
        return allNonNegative(fuelConsumptionClassList);
    }

    /**
     * An empty usage map counts as present; a null map or inner list throws.
     */
    public boolean hasFuelUsage() {
        // Returns false at the first inner list that holds a negative entry, without checking the
        // rest.
        for (List<Integer> integerList : fuelUsageMap) {
            if (!allNonNegative(integerList)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasGearClass() {
        return allNonNegative(gearClassList);
    }

    public boolean hasGsiClass() {
        return allNonNegative(gsiClassList);
    }

    public boolean hasRpmClass() {
        return allNonNegative(rpmClassList);
    }

    public boolean hasSpeedClass() {
        return allNonNegative(speedClassList);
    }

    /**
     * True as soon as one section has no negative entry; an empty list also counts as present.
     */
    public boolean hasAnyClass() {
        // Evaluation stops at the first section that passes, so sections after it, including null
        // lists, are not reached.
        return hasSpeedClass() || hasEngineStatus() || hasTorqueClass() || hasFuelConsumptionClass() || hasEcoModeClass() || hasRpmClass() || hasGearClass() || hasGsiClass() || hasFuelUsage();
    }

    public boolean hasTorqueClass() {
        return allNonNegative(torqueClassList);
    }

    /**
     * Negative entries mark a section as unavailable. An empty list returns true; a null list or
     * null element throws on iteration or unboxing.
     */
    private boolean allNonNegative(List<Integer> integerList) {
        for (Integer integer : integerList) {
            // Unboxing happens here, which is where a null element throws.
            if (integer < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new TripStatistics on every call; distance is not carried over.
     */
    public static TripStatistics toTripStatistics(TripStatisticsSummary userFacingTripStatistics) {
        TripStatistics result = new TripStatistics();
        result.setAverageFuelConsumption(userFacingTripStatistics.averageFuelConsumption);
        result.setAvgSpeed(userFacingTripStatistics.averageSpeed);
        result.setEngineStatusClass(userFacingTripStatistics.engineStatusList);
        result.setFuelConsumptionClass(userFacingTripStatistics.fuelConsumptionClassList);
        result.setEstimatedFuelConsumption(userFacingTripStatistics.estimatedFuel);
        result.setSpeedClass(userFacingTripStatistics.speedClassList);
        result.setTorqueClass(userFacingTripStatistics.torqueClassList);
        result.setGsiClass(userFacingTripStatistics.gsiClassList);
        result.setEcoModeClass(userFacingTripStatistics.ecoModeClassList);
        result.setGearClass(userFacingTripStatistics.gearClassList);
        result.setRpmClass(userFacingTripStatistics.rpmClassList);
        result.setFuelUsageMap(userFacingTripStatistics.fuelUsageMap);
        // values()[ordinal] reverses the ordinal taken in the constructor; an ordinal outside the
        // enum's range, such as the -1 default, throws ArrayIndexOutOfBoundsException.
        result.setFuelType(TripStatistics.FuelType.values()[userFacingTripStatistics.fuelTypeOrdinal]);
        return result;
    }

}
