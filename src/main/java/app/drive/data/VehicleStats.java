/*
 * Reads the latest signal values of one vehicle into plain fields. The constructor keeps only the
 * given VIN's signals and picks five keys. Odometer, fuel level and engine hours are converted
 * through GlobalProperties and rounded to whole numbers, while battery level is kept unrounded.
 */
package app.drive.data;

import app.model.CachedValue;
import app.prefs.GlobalProperties;
import app.storage.VehicleDatabase;

import io.realm.RealmList;

/**
 * Latest vehicle signal values of one VIN.
 */
public class VehicleStats {


    public int totalDistance;
    public int serviceDistance;
    public double batteryLevel;
    public int fuelLevel;
    public int engineHours;

    public VehicleStats(RealmList<CachedValue> latestSignals, String vin) {

        // Other keys are ignored, a field whose signal is absent stays 0, and when a key appears
        // twice the later signal wins.
        latestSignals = VehicleDatabase.filterSignals(latestSignals, vin);
        for (CachedValue signal : latestSignals) {

            switch (signal.getKey()) {

                case "VDHR.TotVehDistHr":
                    totalDistance = (int) Math.round(GlobalProperties.getOdometer(false,signal));
                    break;
                case "MuxInfo_L.BatVLev":
                    batteryLevel = signal.getValue();
                    break;
                case "DD1_21.FuelLev1":
                    fuelLevel = (int) Math.round(GlobalProperties.getFuelLevel(signal));
                    break;
                case "HOURS.EngTotHrOfOp":
                    engineHours = (int) Math.round(GlobalProperties.toEngineHours(signal));
                    break;
                case "SERV_21.ServDist":
                    serviceDistance = (int) Math.round(signal.getValue());
                    break;


            }
        }
    }
}
