/*
 * Reads a semicolon-separated trip CSV once, in the constructor. Every line after the first is
 * turned into a TripDetail by parseCsvLine. Each trip that parses is added to the given
 * TripArchiveServer, and every result, including null for a rejected line, is kept in the list
 * that getTrips returns.
 */
package bosch.dse.sim;

import bosch.dse.realtime.NotificationTextId;
import bosch.dse.triparchive.TripArchiveServer;
import bosch.dse.triparchive.TripDetail;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class TripArchiveLoader {
    private final static String TAG = "TripArchiveLoader";

    /**
     * This pattern matches the text of Date.toString(), such as "Mon Jan 5 14:03:07 GMT 2015".
     * Locale.UK makes day and month names parse in English whatever the device locale is.
     */
    private static final DateFormat df = new SimpleDateFormat("EEE MMM d H:m:s zzz yyyy", Locale.UK);
    private List<TripDetail> mTrips;

    public TripArchiveLoader(TripArchiveServer tripArchiveServer, InputStream csvFile) {
        mTrips = new ArrayList<>();
        // The first line is always taken as a header and never parsed. A stream with only a
        // header, or an empty one, yields no trips.
        boolean header = true;

        Scanner scanner = new Scanner(csvFile);
        while (scanner.hasNextLine()) {
            if (header) {
                // Skip Header
                scanner.nextLine();
                header = false;
            } else {
                String line = scanner.nextLine();

                TripDetail trip = parseCsvLine(line);
                // Null results are stored as well, so index i of getTrips is data line i. Only
                // non-null trips reach the server.
                mTrips.add(trip);
                if (trip != null) {
                    tripArchiveServer.addTrip(trip);
                }
            }
        }
        // Closing the Scanner also closes the InputStream that was passed in.
        scanner.close();
    }

    /**
     * Columns 0 to 14 are trip fields and columns 15 to 36 are 22 event counters.
     */
    private final static int EXPECTED_COLUMNS_COUNT = 37;

    private static TripDetail parseCsvLine(String line) {
        TripDetail trip = new TripDetail();
        // split drops trailing empty strings, so a line whose last column is empty gives 36 parts
        // and is rejected below.
        String[] column = line.split(";");
        if (column.length != EXPECTED_COLUMNS_COUNT) {
            String.format("Incorrect number of columns in CSV. Expected %d, Got %d. Line: %s", EXPECTED_COLUMNS_COUNT, column.length, line);
            return null;
        }
        try {
            trip.setVin(column[0]);
            trip.setDriverName(column[1]);
            trip.setDateTimeStart(df.parse(column[2]));
            trip.setDateTimeEnd(df.parse(column[3]));
            trip.setEvaluatedSeconds(Integer.parseInt(column[4]));
            trip.setEvaluatedM(Integer.parseInt(column[5]));
            trip.setOdometerStart(Integer.parseInt(column[6]));
            trip.setOdometerEnd(Integer.parseInt(column[7]));
            trip.setTotalFuelStart(Integer.parseInt(column[8]));
            trip.setTotalFuelEnd(Integer.parseInt(column[9]));
            // A blank average consumption becomes -1. Float.parseFloat allows spaces around the
            // number, but Integer.parseInt in the other columns does not.
            if (column[10].trim().isEmpty())
                trip.setAverageFuelConsumption(-1f);
            else
                trip.setAverageFuelConsumption(Float.parseFloat(column[10]));
            trip.setEcoScore(Integer.parseInt(column[11]));
            trip.setAccelerationScore(Integer.parseInt(column[12]));
            trip.setDecelerationScore(Integer.parseInt(column[13]));
            trip.setEngineUseScore(Integer.parseInt(column[14]));
            // Columns 15 to 36 map, in the enum's declared order, to the 22 NotificationTextId
            // values for which isExportable returns true.
            HashMap<NotificationTextId, Integer> eventCounter = new HashMap<>();
            eventCounter.put(NotificationTextId.GOOD_ACCELERATION, Integer.parseInt(column[15]));
            eventCounter.put(NotificationTextId.BAD_ACCELERATION, Integer.parseInt(column[16]));
            eventCounter.put(NotificationTextId.GOOD_GASBRAKE, Integer.parseInt(column[17]));
            eventCounter.put(NotificationTextId.BAD_GASBRAKE, Integer.parseInt(column[18]));
            eventCounter.put(NotificationTextId.GOOD_GASGAS, Integer.parseInt(column[19]));
            eventCounter.put(NotificationTextId.GOOD_STOP, Integer.parseInt(column[20]));
            eventCounter.put(NotificationTextId.BAD_STOP, Integer.parseInt(column[21]));
            eventCounter.put(NotificationTextId.PANIC_STOP, Integer.parseInt(column[22]));
            eventCounter.put(NotificationTextId.BAD_RPM_HIGH, Integer.parseInt(column[23]));
            eventCounter.put(NotificationTextId.BAD_RPM_LOW, Integer.parseInt(column[24]));
            eventCounter.put(NotificationTextId.GOOD_RPM, Integer.parseInt(column[25]));
            eventCounter.put(NotificationTextId.GOOD_SHIFT, Integer.parseInt(column[26]));
            eventCounter.put(NotificationTextId.BAD_SHIFT, Integer.parseInt(column[27]));
            eventCounter.put(NotificationTextId.GOOD_CRUISE, Integer.parseInt(column[28]));
            eventCounter.put(NotificationTextId.BAD_CRUISE, Integer.parseInt(column[29]));
            eventCounter.put(NotificationTextId.BAD_SPEED, Integer.parseInt(column[30]));
            eventCounter.put(NotificationTextId.GOOD_ECOSWITCH, Integer.parseInt(column[31]));
            eventCounter.put(NotificationTextId.BAD_ECOSWITCH, Integer.parseInt(column[32]));
            eventCounter.put(NotificationTextId.BAD_OVERREVVING, Integer.parseInt(column[33]));
            eventCounter.put(NotificationTextId.GOOD_STARTSTOP, Integer.parseInt(column[34]));
            eventCounter.put(NotificationTextId.BAD_STARTSTOP, Integer.parseInt(column[35]));
            eventCounter.put(NotificationTextId.BAD_STARTSTOP_DISABLED, Integer.parseInt(column[36]));
            trip.setEventCounter(eventCounter);
        } catch (ParseException | NumberFormatException ex) {
            String message = "Could not parse line " + line + ".";
            trip = null;
        }


        return trip;
    }

    /**
     * Returns the internal list itself, nulls included.
     */
    public List<TripDetail> getTrips() {
        return mTrips;
    }
}
