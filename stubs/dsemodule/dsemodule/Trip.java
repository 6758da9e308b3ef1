package dsemodule;

import bosch.dse.realtime.NotificationTextId;
import bosch.dse.realtime.ScoreType;
import bosch.dse.triparchive.TripDetail;
import bosch.dse.triparchive.TripEvent;
import bosch.dse.triparchive.TripStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native DSE engine (libDseModule), part 2 of 3: one trip being scored, second
 * by second, from the latest CAN values (physical units, as the radio SDK delivers them: km/h,
 * rpm, % of pedal and torque, litres, metres, km/l, l/h). See DseModule.
 */
final class Trip {
    static final String SPEED = "CCVS1.WhBasedVehSpeed", RPM = "EEC1.EngSpeed", PEDAL = "EEC2.AccPedPos1",
            TORQUE = "EEC1.ActEngPcTrq", BRAKE = "CCVS1.BrkSw", GEAR = "ETC2.TransmCurGear",
            SHIFT_INDICATOR = "StsEcm2_C.GearShiftInd", ECO_MODE = "StsEcm2_C.EngEcoMode",
            ODOMETER = "VDHR.TotVehDistHr", FUEL_USED = "LFC1.EngTotFuelUsed", FUEL_RATE = "LFE1.EngFuelRate",
            FUEL_ECONOMY = "LFE1.EngInstFuelEcon", COOLANT = "ET1.EngCoolTemp", ENGINE_TYPE = "CarCfg3.EngTypeVar4";
    static final String[] SIGNALS = {SPEED, RPM, PEDAL, TORQUE, BRAKE, GEAR, SHIFT_INDICATOR, ECO_MODE, ODOMETER,
            FUEL_USED, FUEL_RATE, FUEL_ECONOMY, COOLANT, ENGINE_TYPE};
    /** Gear shift indicator values: 1 asks for an upshift, 2 for a downshift. */
    private static final int UPSHIFT = 1, DOWNSHIFT = 2;
    private static final double MANEUVER_ACCELERATION = 0.3, PANIC_DECELERATION = 5, STOPPED_KMH = 3;

    final long startMs = System.currentTimeMillis();
    final String vin;
    private final int[] good, bad;
    private final double odometerStart, fuelUsedStart;
    int seconds;
    private double meters, litres, speedSum, rpmSum;
    private int stops;
    private final double[] scoreSum = new double[ScoreType.values().length];
    private final int[] scoreCount = new int[ScoreType.values().length];
    // the maneuver under way: 1 accelerating, -1 decelerating, 0 none
    private int maneuver, maneuverCount;
    private double maneuverSum, maneuverPeak;
    private boolean gasAndBrake, overrevving, speeding;
    private int rpmHighSeconds, shiftDirection, shiftSeconds, shiftFromGear;
    private double previousSpeed = Double.NaN, previousEco = Double.NaN;
    private final int[] ecoMode = new int[TripStatistics.EcoMode.LEN], gear = new int[TripStatistics.GearClass.LEN],
            speed = new int[TripStatistics.VehicleSpeedClass.LEN], rpm = new int[TripStatistics.RpmClass.LEN],
            fuel = new int[TripStatistics.FuelConsumptionClass.LEN], engineStatus = new int[TripStatistics.EngineStatusClass.LEN],
            torque = new int[TripStatistics.TorqueClass.LEN], shift = new int[TripStatistics.GsiClass.LEN];
    private final double[][] fuelMap = new double[TripStatistics.FuelMapClass.Torque.LEN][TripStatistics.FuelMapClass.Rpm.LEN];
    private final Map<NotificationTextId, Integer> eventCounter = new HashMap<>();
    private final List<TripEvent> events = new ArrayList<>();

    Trip(String vin, Map<String, Double> values, int[] good, int[] bad) {
        this.vin = vin;
        this.good = good;
        this.bad = bad;
        odometerStart = raw(values, ODOMETER);
        fuelUsedStart = raw(values, FUEL_USED);
    }

    private static double raw(Map<String, Double> values, String name) {
        Double value = values.get(name);
        return value == null ? Double.NaN : value;
    }

    private static double value(Map<String, Double> values, String name) {
        Double value = values.get(name);
        return value == null ? 0 : value;
    }

    private static double clamp(double score) {
        return Math.max(0, Math.min(100, score));
    }

    /** Key on, engine off: counted in the engine status statistics only. */
    void keyOnEngineOff(int dt) {
        engineStatus[TripStatistics.EngineStatusClass.KEY_ON_ENGINE_OFF] += dt;
    }

    /** Scores dt seconds with the engine running; returns the maneuver notifications they raise. */
    List<NotificationTextId> evaluate(Map<String, Double> values, int dt) {
        List<NotificationTextId> notifications = new ArrayList<>();
        double kmh = value(values, SPEED), engineSpeed = value(values, RPM), pedal = value(values, PEDAL);
        double torquePercent = Math.max(0, value(values, TORQUE)), fuelRate = value(values, FUEL_RATE);
        double eco = value(values, ECO_MODE);
        int gearNow = (int) Math.round(value(values, GEAR)), indicator = (int) Math.round(value(values, SHIFT_INDICATOR));
        seconds += dt;
        meters += kmh / 3.6 * dt;
        litres += fuelRate * dt / 3600;
        speedSum += kmh * dt;
        rpmSum += engineSpeed * dt;
        count(values, kmh, engineSpeed, pedal, torquePercent, fuelRate, eco, gearNow, indicator, dt);

        double acceleration = Double.isNaN(previousSpeed) ? 0 : (kmh - previousSpeed) / 3.6 / dt;
        previousSpeed = kmh;
        int kind = acceleration > MANEUVER_ACCELERATION ? 1 : acceleration < -MANEUVER_ACCELERATION ? -1 : 0;
        if (kind != maneuver) {
            endManeuver(kmh, notifications);
            maneuver = kind;
        }
        if (kind == 1) {
            addManeuverSample(ScoreType.ACCELERATION, 100 - 60 * Math.max(0, acceleration - 0.8) - Math.max(0, pedal - 60), acceleration);
        } else if (kind == -1) {
            addManeuverSample(ScoreType.DECELERATION, 100 - 45 * Math.max(0, -acceleration - 1.2), -acceleration);
            if (value(values, BRAKE) > 0 && pedal > 10 && !gasAndBrake) {
                gasAndBrake = true;
                notifications.add(NotificationTextId.BAD_GASBRAKE);
            }
        }
        // engine use: high revs, idling and driving without eco mode cost points
        addSample(ScoreType.ENGINEUSE, 100 - 0.06 * Math.max(0, engineSpeed - 2200) - (kmh < 1 ? 20 : 0) - (eco == 1 ? 0 : 10));

        if (engineSpeed > 4000 && !overrevving) {
            notifications.add(NotificationTextId.BAD_OVERREVVING);
        }
        overrevving = engineSpeed > 3800 && (overrevving || engineSpeed > 4000);
        int highBefore = rpmHighSeconds;
        rpmHighSeconds = engineSpeed > 3000 ? rpmHighSeconds + dt : 0;
        if (highBefore < 3 && rpmHighSeconds >= 3) {
            notifications.add(NotificationTextId.BAD_RPM_HIGH);
        }
        if (shiftDirection != 0) {
            if ((gearNow - shiftFromGear) * shiftDirection > 0) {
                notifications.add(NotificationTextId.GOOD_SHIFT);
                shiftDirection = 0;
            } else if (indicator != UPSHIFT && indicator != DOWNSHIFT) {
                shiftDirection = 0;
            } else if ((shiftSeconds += dt) >= 5) {
                notifications.add(NotificationTextId.BAD_SHIFT);
                shiftDirection = 0;
            }
        } else if (indicator == UPSHIFT || indicator == DOWNSHIFT) {
            shiftDirection = indicator == UPSHIFT ? 1 : -1;
            shiftFromGear = gearNow;
            shiftSeconds = 0;
        }
        if (!Double.isNaN(previousEco) && eco != previousEco) {
            notifications.add(eco == 1 ? NotificationTextId.GOOD_ECOSWITCH : NotificationTextId.BAD_ECOSWITCH);
        }
        previousEco = eco;
        if (kmh > 130 && !speeding) {
            notifications.add(NotificationTextId.BAD_SPEED);
        }
        speeding = kmh > 120 && (speeding || kmh > 130);
        return notifications;
    }

    private void count(Map<String, Double> values, double kmh, double engineSpeed, double pedal, double torquePercent,
                       double fuelRate, double eco, int gearNow, int indicator, int dt) {
        ecoMode[eco == 1 ? TripStatistics.EcoMode.ON : TripStatistics.EcoMode.OFF] += dt;
        gear[gearNow < 0 ? TripStatistics.GearClass.REV : Math.min(gearNow + 1, TripStatistics.GearClass.GEAR_8)] += dt;
        speed[Math.min((int) (kmh / 10), TripStatistics.VehicleSpeedClass.LEN - 1)] += dt;
        rpm[engineSpeed < 500 ? 0 : Math.min(1 + (int) ((engineSpeed - 500) / 250), TripStatistics.RpmClass.LEN - 1)] += dt;
        double kmPerLitre = value(values, FUEL_ECONOMY);
        fuel[kmPerLitre < 3 ? 0 : Math.min((int) kmPerLitre - 2, TripStatistics.FuelConsumptionClass.LEN - 1)] += dt;
        engineStatus[kmh < 1 ? TripStatistics.EngineStatusClass.ENGINE_ON_STOP : torquePercent > 0 && pedal > 0
                ? TripStatistics.EngineStatusClass.ENGINE_ON_TOWING : TripStatistics.EngineStatusClass.ENGINE_ON_COASTING] += dt;
        torque[Math.min((int) (torquePercent / 10), TripStatistics.TorqueClass.LEN - 1)] += dt;
        shift[indicator == UPSHIFT ? TripStatistics.GsiClass.UPSHIFT : indicator == DOWNSHIFT
                ? TripStatistics.GsiClass.DOWNSHIFT : TripStatistics.GsiClass.NO_POPUP] += dt;
        if (engineSpeed >= 1000 && engineSpeed < 4000) {
            // millilitres of fuel burnt in each torque and rpm cell
            fuelMap[Math.min((int) (torquePercent / 5), TripStatistics.FuelMapClass.Torque.LEN - 1)][(int) ((engineSpeed - 1000) / 250)]
                    += fuelRate * dt / 3.6;
        }
    }

    private void addSample(ScoreType type, double score) {
        scoreSum[type.ordinal()] += clamp(score);
        scoreCount[type.ordinal()]++;
    }

    private void addManeuverSample(ScoreType type, double score, double magnitude) {
        addSample(type, score);
        maneuverSum += clamp(score);
        maneuverCount++;
        maneuverPeak = Math.max(maneuverPeak, magnitude);
    }

    /** Rates the maneuver that just ended against the good and bad thresholds of its score. */
    private void endManeuver(double kmh, List<NotificationTextId> notifications) {
        if (maneuverCount > 0) {
            double mean = maneuverSum / maneuverCount;
            if (maneuver == 1) {
                int type = ScoreType.ACCELERATION.ordinal();
                if (mean >= good[type]) {
                    notifications.add(NotificationTextId.GOOD_ACCELERATION);
                } else if (mean <= bad[type]) {
                    notifications.add(NotificationTextId.BAD_ACCELERATION);
                }
            } else if (kmh < STOPPED_KMH) {
                int type = ScoreType.DECELERATION.ordinal();
                stops++;
                if (maneuverPeak >= PANIC_DECELERATION) {
                    notifications.add(NotificationTextId.PANIC_STOP);
                } else if (mean >= good[type]) {
                    notifications.add(NotificationTextId.GOOD_STOP);
                } else if (mean <= bad[type]) {
                    notifications.add(NotificationTextId.BAD_STOP);
                }
            }
        }
        maneuverCount = 0;
        maneuverSum = 0;
        maneuverPeak = 0;
        gasAndBrake = false;
    }

    /** The trip's score of the type, -1 while there is nothing to score it on. */
    int score(ScoreType type) {
        if (type == ScoreType.GLOBALECO) {
            double sum = 0;
            int scores = 0;
            for (ScoreType part : new ScoreType[]{ScoreType.ACCELERATION, ScoreType.DECELERATION, ScoreType.ENGINEUSE}) {
                if (score(part) >= 0) {
                    sum += score(part);
                    scores++;
                }
            }
            return scores == 0 ? -1 : (int) Math.round(sum / scores);
        }
        int count = scoreCount[type.ordinal()];
        return count == 0 ? -1 : (int) Math.round(scoreSum[type.ordinal()] / count);
    }

    /** Records a notification (or, with NO_TEXT, a point of the route) as an event of the trip. */
    void record(NotificationTextId text, Map<String, Double> values, double[] gps) {
        if (text != NotificationTextId.NO_TEXT) {
            eventCounter.merge(text, 1, Integer::sum);
        }
        TripEvent event = new TripEvent();
        event.setId(events.size());
        event.setDeviceTimestampS(System.currentTimeMillis() / 1000);
        if (gps != null) {
            event.setLatitude(gps[0]);
            event.setLongitude(gps[1]);
            event.setAccuracy(gps[2]);
            event.setGpsTimestampMs((long) gps[3]);
        }
        event.setAccelerationScore(score(ScoreType.ACCELERATION));
        event.setDecelerationScore(score(ScoreType.DECELERATION));
        event.setEngineUseScore(score(ScoreType.ENGINEUSE));
        event.setEcoScore(score(ScoreType.GLOBALECO));
        event.setNotificationTextId(text);
        event.setVehicleSpeed(value(values, SPEED));
        event.setRpm((int) value(values, RPM));
        event.setEngineTemperature((int) value(values, COOLANT));
        event.setTorque((int) value(values, TORQUE));
        events.add(event);
    }

    private static List<Integer> list(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /** The archived form of the trip. Odometer start and end are in km, fuel in litres. */
    @SuppressWarnings("deprecation")
    TripDetail toDetail(String driverId, long endMs, Map<String, Double> values) {
        double odometerEnd = raw(values, ODOMETER), fuelUsedEnd = raw(values, FUEL_USED);
        double distance = odometerEnd > odometerStart ? odometerEnd - odometerStart : meters;
        double used = fuelUsedEnd > fuelUsedStart ? fuelUsedEnd - fuelUsedStart : litres;
        double litresPer100Km = distance > 0 ? used / (distance / 1000) * 100 : -1;
        TripDetail detail = new TripDetail();
        detail.setDriverName(driverId);
        detail.setVin(vin);
        detail.setDateTimeStartUnixTs(startMs);
        detail.setDateTimeEndUnixTs(endMs);
        detail.setEvaluatedSeconds(seconds);
        detail.setEvaluatedM((int) Math.round(distance));
        detail.setOdometerStart(Double.isNaN(odometerStart) ? -1 : (int) (odometerStart / 1000));
        detail.setOdometerEnd(Double.isNaN(odometerEnd) ? -1 : (int) (odometerEnd / 1000));
        detail.setTotalFuelStart(Double.isNaN(fuelUsedStart) ? -1 : (int) fuelUsedStart);
        detail.setTotalFuelEnd(Double.isNaN(fuelUsedEnd) ? -1 : (int) fuelUsedEnd);
        detail.setAverageFuelConsumption((float) litresPer100Km);
        detail.setEcoScore(score(ScoreType.GLOBALECO));
        detail.setAccelerationScore(score(ScoreType.ACCELERATION));
        detail.setDecelerationScore(score(ScoreType.DECELERATION));
        detail.setEngineUseScore(score(ScoreType.ENGINEUSE));
        detail.setEventCounter(eventCounter);
        detail.setTripEvents(events);
        TripStatistics statistics = new TripStatistics();
        statistics.setEcoModeClass(list(ecoMode));
        statistics.setGearClass(list(gear));
        statistics.setSpeedClass(list(speed));
        statistics.setRpmClass(list(rpm));
        statistics.setFuelConsumptionClass(list(fuel));
        statistics.setEngineStatusClass(list(engineStatus));
        statistics.setTorqueClass(list(torque));
        statistics.setGsiClass(list(shift));
        List<List<Integer>> map = new ArrayList<>();
        for (double[] row : fuelMap) {
            map.add(list(Arrays.stream(row).mapToInt(millilitres -> (int) Math.round(millilitres)).toArray()));
        }
        statistics.setFuelUsageMap(map);
        statistics.setAvgSpeed(seconds > 0 ? speedSum / seconds : -1);
        statistics.setAvgRpm(seconds > 0 ? rpmSum / seconds : -1);
        statistics.setEstimatedFuelConsumption(litres);
        statistics.setAverageFuelConsumption(litresPer100Km);
        statistics.setNumStop(stops);
        // engine type variant 2 is the diesel, 3 the natural gas engine
        int engineType = (int) value(values, ENGINE_TYPE);
        statistics.setFuelType(engineType == 2 ? TripStatistics.FuelType.DIESEL
                : engineType == 3 ? TripStatistics.FuelType.CNG : TripStatistics.FuelType.UNKNOWN);
        detail.setTripStatistics(statistics);
        return detail;
    }
}
