package dsemodule;

import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripStatistics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the native DSE engine (libDseModule), part 3 of 3: the trip archive, kept as one
 * JSON file in the engine's dsePath. The driver id is the name of that folder. See DseModule.
 */
final class TripArchive {
    static final String FILE_NAME = "triparchive.json";
    private static final Gson GSON = new Gson();

    final String driverId;
    private final File file;
    private final List<TripDetail> trips = new ArrayList<>();

    TripArchive(File dsePath) {
        dsePath.mkdirs();
        driverId = dsePath.getName();
        file = new File(dsePath, FILE_NAME);
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                List<TripDetail> stored = GSON.fromJson(reader, new TypeToken<List<TripDetail>>() { }.getType());
                if (stored != null) {
                    trips.addAll(stored);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Trip archive unreadable: " + file, e);
            }
        }
    }

    private void save() {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(trips, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Trip archive not writable: " + file, e);
        }
    }

    /** Stores a copy; a trip without an id, or with one in use, gets the next free id. */
    @SuppressWarnings("deprecation")
    boolean add(TripDetail trip) {
        TripDetail copy = new TripDetail(trip);
        if (copy.getId() <= 0 || byId(copy.getId()) != null) {
            copy.setId(trips.stream().mapToInt(TripDetail::getId).max().orElse(0) + 1);
        }
        if (copy.getDriverId() == null) {
            copy.setDriverName(driverId);
        }
        trips.add(copy);
        save();
        return true;
    }

    @SuppressWarnings("deprecation")
    TripDetail byId(int id) {
        for (TripDetail trip : trips) {
            if (trip.getId() == id) {
                return trip;
            }
        }
        return null;
    }

    /** The trip of the driver that started in the given second. */
    TripDetail byDriverAndStart(String driverId, long startSeconds) {
        for (TripDetail trip : trips) {
            if (trip.getDateTimeStartUnixTs() / 1000 == startSeconds && driverId != null
                    && driverId.equals(trip.getDriverId())) {
                return trip;
            }
        }
        return null;
    }

    boolean remove(TripDetail trip) {
        boolean removed = trip != null && trips.remove(trip);
        if (removed) {
            save();
        }
        return removed;
    }

    void clear() {
        trips.clear();
        save();
    }

    /** Copies of all trips, newest first (the history shows the first ten as the last ten, and its date search reverses them). */
    List<TripDetail> all() {
        List<TripDetail> copies = new ArrayList<>();
        for (TripDetail trip : trips) {
            copies.add(new TripDetail(trip));
        }
        copies.sort(Comparator.comparingLong(TripDetail::getDateTimeStartUnixTs).reversed());
        return copies;
    }

    private static List<Integer> sum(List<TripStatistics> statistics, Function<TripStatistics, List<Integer>> classes) {
        List<Integer> total = new ArrayList<>(classes.apply(new TripStatistics()));
        for (int i = 0; i < total.size(); i++) {
            int seconds = 0;
            for (TripStatistics trip : statistics) {
                seconds += Math.max(0, classes.apply(trip).get(i));
            }
            total.set(i, seconds);
        }
        return total;
    }

    /**
     * The statistics of the trips together: class times, fuel map, fuel and stops added up,
     * averages weighted by each trip's evaluated time (speed, rpm) or distance (consumption).
     */
    static TripStatistics aggregate(List<TripDetail> trips) {
        TripStatistics total = new TripStatistics();
        if (trips == null || trips.isEmpty()) {
            return total;
        }
        List<TripStatistics> statistics = new ArrayList<>();
        for (TripDetail trip : trips) {
            statistics.add(trip.getTripStatistics());
        }
        total.setEcoModeClass(sum(statistics, TripStatistics::getEcoModeClassList));
        total.setGearClass(sum(statistics, TripStatistics::getGearClassList));
        total.setSpeedClass(sum(statistics, TripStatistics::getSpeedClassList));
        total.setRpmClass(sum(statistics, TripStatistics::getRpmClassList));
        total.setFuelConsumptionClass(sum(statistics, TripStatistics::getFuelConsumptionClassList));
        total.setEngineStatusClass(sum(statistics, TripStatistics::getEngineStatusList));
        total.setTorqueClass(sum(statistics, TripStatistics::getTorqueClassList));
        total.setGsiClass(sum(statistics, TripStatistics::getGsiClassList));
        List<List<Integer>> map = new ArrayList<>();
        for (int row = 0; row < TripStatistics.FuelMapClass.Torque.LEN; row++) {
            final int torqueClass = row;
            map.add(sum(statistics, trip -> trip.getFuelUsageMap().get(torqueClass)));
        }
        total.setFuelUsageMap(map);
        double seconds = 0, speed = 0, rpmSeconds = 0, rpm = 0, km = 0, consumption = 0, fuel = 0;
        int stops = 0;
        TripStatistics.FuelType fuelType = statistics.get(0).getFuelType();
        for (int i = 0; i < trips.size(); i++) {
            TripStatistics trip = statistics.get(i);
            double tripSeconds = trips.get(i).getEvaluatedSeconds(), tripKm = trips.get(i).getEvaluatedM() / 1000.0;
            // each average counts where the trip has it (the app hands back statistics without rpm)
            if (trip.getAvgSpeed() >= 0) {
                seconds += tripSeconds;
                speed += trip.getAvgSpeed() * tripSeconds;
            }
            if (trip.getAvgRpm() >= 0) {
                rpmSeconds += tripSeconds;
                rpm += trip.getAvgRpm() * tripSeconds;
            }
            if (trip.getAverageFuelConsumption() >= 0) {
                km += tripKm;
                consumption += trip.getAverageFuelConsumption() * tripKm;
            }
            fuel += Math.max(0, trip.getEstimFuel());
            stops += Math.max(0, trip.getNumStop());
            if (trip.getFuelType() != fuelType) {
                fuelType = TripStatistics.FuelType.UNKNOWN;
            }
        }
        total.setAvgSpeed(seconds > 0 ? speed / seconds : -1);
        total.setAvgRpm(rpmSeconds > 0 ? rpm / rpmSeconds : -1);
        total.setAverageFuelConsumption(km > 0 ? consumption / km : -1);
        total.setEstimatedFuelConsumption(fuel);
        total.setNumStop(stops);
        total.setFuelType(fuelType);
        return total;
    }

    /** The eco score of the trips, weighted by their evaluated time; -1 when no trip has one. */
    static int overallScore(List<TripDetail> trips) {
        double sum = 0, weight = 0;
        for (TripDetail trip : trips == null ? new ArrayList<TripDetail>() : trips) {
            if (trip.getEcoScore() >= 0) {
                double seconds = Math.max(1, trip.getEvaluatedSeconds());
                sum += trip.getEcoScore() * seconds;
                weight += seconds;
            }
        }
        return weight > 0 ? (int) Math.round(sum / weight) : -1;
    }

    static boolean delete(File dsePath) {
        File archive = new File(dsePath, FILE_NAME);
        return !archive.exists() || archive.delete();
    }
}
