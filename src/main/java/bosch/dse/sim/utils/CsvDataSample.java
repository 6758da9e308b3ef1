/*
 * Parses one semicolon-separated CSV line into a list of named signal samples and a GPS Location.
 * The constructor does all the work. It checks the column count and the flag in column 0. It then
 * walks SIGNAL_NAMES in order, pairing each name with the next numeric column from column 7 and
 * stamping every sample with the column-5 timestamp. Finally it reads four GPS columns, and the
 * getters hand out what the constructor built.
 */
package bosch.dse.sim.utils;

import android.location.Location;

import bosch.dse.sim.generators.AbstractDdcPropertyGenerator;

import java.util.ArrayList;
import java.util.List;

public class CsvDataSample {
    private static final String TAG = "CsvDataSample";

    /**
     * Order matters here: the n-th name is read from column 7 + n, so the 31 names fill columns 7
     * through 37, right before the GPS block at 38. Inserting or reordering a name shifts every
     * later column.
     */
    private static List<String> SIGNAL_NAMES = new ArrayList<String>();
    static {
        SIGNAL_NAMES.add("EEC1.EngSpeed");
        SIGNAL_NAMES.add("CCVS1.WhBasedVehSpeed");
        SIGNAL_NAMES.add("CCVS1.CltSw");
        SIGNAL_NAMES.add("CCVS1.BrkSw");
        SIGNAL_NAMES.add("EEC2.AccPedPos1");
        SIGNAL_NAMES.add("CCVS1.CcActv");
        SIGNAL_NAMES.add("CCVS1.CcSetSpeed");
        SIGNAL_NAMES.add("EEC1.ActEngPcTrq");
        SIGNAL_NAMES.add("StsEcm2_C.GearShiftInd");
        SIGNAL_NAMES.add("StsEcm2_C.EngEcoMode");
        SIGNAL_NAMES.add("StsEcm2_C.EassEngSts");
        SIGNAL_NAMES.add("StsEcm2_C.EassFunctSts");
        SIGNAL_NAMES.add("SSI_0B.PitchAngle");
        SIGNAL_NAMES.add("StsBcan2.EassMngReq");
        SIGNAL_NAMES.add("CVW_EBC.Gcvw");
        SIGNAL_NAMES.add("EBC1.BrkPedPos");
        SIGNAL_NAMES.add("ETC7.TransmMode5Ind");
        SIGNAL_NAMES.add("VDHR.TotVehDistHr");
        SIGNAL_NAMES.add("CarCfg3.EngTypeVar4");
        SIGNAL_NAMES.add("CarCfg.GbxTypeVar2");
        SIGNAL_NAMES.add("LFC1.EngTotFuelUsed");
        SIGNAL_NAMES.add("MuxInfo_L.RevGear");
        SIGNAL_NAMES.add("ETC7.TransmMode1Ind");
        SIGNAL_NAMES.add("CarCfg.WhBase2");
        SIGNAL_NAMES.add("MuxInfo_L.KeySts");
        SIGNAL_NAMES.add("CarCfg3.RaRatio");
        SIGNAL_NAMES.add("DEBUG_LEVEL");
        SIGNAL_NAMES.add("ET1.EngCoolTemp");
        SIGNAL_NAMES.add("LFE1.EngFuelRate");
        SIGNAL_NAMES.add("LFE1.EngInstFuelEcon");
        SIGNAL_NAMES.add("ETC2.TransmCurGear");
    }

    private static final int COLUMN_ID_SAMPLE_TIMESTAMP = 5;

    public static class CanDataMissingException extends Exception {
    }
    private static final int CAN_DATA_AVAILABLE_INDEX = 0;
    private static final int EXPECTED_COLUMNS_COUNT = 72;
    private static final int INPUT_COLUMN_OFFSET_GPS_DATA = 38;
    private static final int INPUT_COLUMN_OFFSET = 7;

    private Location gpsLocation = new Location("CsvStory");

    private List<AbstractDdcPropertyGenerator.MyDdcData> mDataList;
    public CsvDataSample(String csvRawLine) throws CanDataMissingException {
        String[] parts = csvRawLine.split(";");
        int inputColumnCounter = INPUT_COLUMN_OFFSET;

        mDataList = new ArrayList<>();

        // A line with fewer than EXPECTED_COLUMNS_COUNT columns raises nothing: the list stays
        // empty and the location keeps its defaults.
        if (parts.length >= EXPECTED_COLUMNS_COUNT) {
            // Column 0 must parse as an integer, or parseInt's NumberFormatException leaves the
            // constructor. A zero rejects the whole line before any signal is read.
            if (Integer.parseInt(parts[CAN_DATA_AVAILABLE_INDEX]) == 0) {
                throw new CanDataMissingException();
            }
            for (String sensorName : SIGNAL_NAMES) {
                try {
                    AbstractDdcPropertyGenerator.MyDdcData ddcData = new AbstractDdcPropertyGenerator.MyDdcData(sensorName,
                            Double.parseDouble(parts[inputColumnCounter]), "",
                            (Long.parseLong(parts[COLUMN_ID_SAMPLE_TIMESTAMP])));
                    inputColumnCounter++;
                    mDataList.add(ddcData);
                } catch (NumberFormatException e) {
                    mDataList.clear();
                    break;
                }
            }
            // The GPS fields are set one at a time, so a bad value stops at that field. If the
            // accuracy column fails, latitude and longitude are already set while accuracy and
            // time keep their defaults.
            try {
                gpsLocation.setLatitude(Double.parseDouble(parts[INPUT_COLUMN_OFFSET_GPS_DATA]));
                gpsLocation.setLongitude(Double.parseDouble(parts[INPUT_COLUMN_OFFSET_GPS_DATA + 1]));
                gpsLocation.setAccuracy(Float.parseFloat(parts[INPUT_COLUMN_OFFSET_GPS_DATA + 2]));
                gpsLocation.setTime(Long.parseLong(parts[INPUT_COLUMN_OFFSET_GPS_DATA + 3]));
            } catch (NumberFormatException ne) {
                // Leave as is
            }
        } else {
            String.format("Incorrect number of columns in CSV. Expected %d, Got %d. Line: %s",
                    EXPECTED_COLUMNS_COUNT, parts.length, csvRawLine);
        }
    }

    public List<AbstractDdcPropertyGenerator.MyDdcData> getDataList() {
        return mDataList;
    }

    public Location getLocation() {
        return gpsLocation;
    }
}
