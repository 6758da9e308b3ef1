/*
 * Keeps a serializable plain-field copy of a trip archive event and converts lists of events to
 * records and back. The notification text id is stored as its enum ordinal and resolved again
 * through values() on the way back. buildRoutePoints turns a trip summary's records into timeline
 * map points. It aligns each GPS timestamp to the device clock and attaches a marker icon when
 * getMarkerDrawable has one for the notification type.
 */
package app.drive.data;

import app.timeline.map.TimelineEvent;
import app.timeline.map.TimelineEventInfo;

import bosch.dse.realtime.NotificationTextId;
import bosch.dse.triparchive.TripEvent;

import com.dorvera.businessup.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Copy of a {@link bosch.dse.triparchive.TripEvent}
 * with its values kept as plain fields.
 */
public class TripRecord implements java.io.Serializable {

    public int eventId;
    public long deviceTimestampS;
    public double latitude;
    public double longitude;
    public double gpsAccuracy;
    public long gpsTimestampMs;
    public int accelerationScore;
    public int decelerationScore;
    public int engineUseScore;
    public int ecoScore;
    /**
     * The ordinal only round-trips while the enum keeps the same constant order, and a value
     * outside the enum's range makes the values() lookup throw.
     */
    public int notificationTextIdOrdinal;
    public double vehicleSpeed;
    public int rpm;
    public int engineTemperature;
    public int torque;


    /**
     * Keeps the input order; an empty list gives an empty result.
     */
    public static ArrayList<TripEvent> toTripEvents(List<TripRecord> tripRecords) {
        ArrayList<TripEvent> result = new ArrayList<>();
        for (TripRecord tripRecord : tripRecords) {
            result.add(toTripEvent(tripRecord));
        }
        return result;
    }

    /**
     * Returns a LinkedList, unlike toTripEvents, which returns an ArrayList, so index access on
     * the result takes linear time.
     */
    public static List<TripRecord> fromTripEvents(List<TripEvent> tripEvents) {
        List<TripRecord> result = new LinkedList<>();
        for (TripEvent tripEvent : tripEvents) {
            result.add(new TripRecord(tripEvent));
        }
        return result;
    }

    public TripRecord(TripEvent tripEvent) {
        eventId = tripEvent.getId();
        deviceTimestampS = tripEvent.getDeviceTimestampS();
        latitude = tripEvent.getLatitude();
        longitude = tripEvent.getLongitude();
        gpsAccuracy = tripEvent.getGpsAccuracy();
        gpsTimestampMs = tripEvent.getGpsTimestampMs();
        accelerationScore = tripEvent.getAccelerationScore();
        decelerationScore = tripEvent.getDecelerationScore();
        engineUseScore = tripEvent.getEngineUseScore();
        ecoScore = tripEvent.getEcoScore();
        notificationTextIdOrdinal = tripEvent.getNotificationTextId().ordinal();
        vehicleSpeed = tripEvent.getVehicleSpeed();
        rpm = tripEvent.getRpm();
        engineTemperature = tripEvent.getEngineTemperature();
        torque = tripEvent.getTorque();
    }

    public TripRecord() {
    }

    /**
     * Sets the same fields that the copy constructor reads, id included, so converting an event to
     * a record and back yields equal values.
     */
    public static TripEvent toTripEvent(TripRecord tripRecord) {
        TripEvent tripEvent = new TripEvent();
        tripEvent.setAccelerationScore(tripRecord.accelerationScore);
        tripEvent.setDecelerationScore(tripRecord.decelerationScore);
        tripEvent.setEcoScore(tripRecord.ecoScore);
        tripEvent.setEngineTemperature(tripRecord.engineTemperature);
        tripEvent.setEngineUseScore(tripRecord.engineUseScore);
        tripEvent.setLatitude(tripRecord.latitude);
        tripEvent.setLongitude(tripRecord.longitude);
        tripEvent.setAccuracy(tripRecord.gpsAccuracy);
        tripEvent.setGpsTimestampMs(tripRecord.gpsTimestampMs);
        tripEvent.setNotificationTextId(NotificationTextId.values()[tripRecord.notificationTextIdOrdinal]);
        tripEvent.setTorque(tripRecord.torque);
        tripEvent.setRpm(tripRecord.rpm);
        tripEvent.setDeviceTimestampS(tripRecord.deviceTimestampS);
        tripEvent.setVehicleSpeed(tripRecord.vehicleSpeed);
        tripEvent.setId(tripRecord.eventId);
        return tripEvent;
    }

    /**
     * Replaces the GPS time with the device time in milliseconds whenever the device time is not
     * -1, e.g. 120 s becomes 120000 ms; a -1 device time leaves the GPS value as it is.
     */
    private void syncGpsTimestamp() {
        if (deviceTimestampS != -1) {
            gpsTimestampMs = deviceTimestampS * 1000;
        }
    }

    public static ArrayList<TimelineEvent> buildRoutePoints(TripSummary tripSummary) {
        List<TripRecord> tripRecords = tripSummary.tripEvents;
        ArrayList<TimelineEvent> result = new ArrayList<>();

        // A summary with fewer than two records, or a null list, yields an empty list.
        if (tripRecords != null && tripRecords.size() >= 2) {
            for (TripRecord tripRecord : tripRecords) {

                // A record without either clock is skipped, because no point date could be built
                // for it.
                if (tripRecord.gpsTimestampMs == -1 && tripRecord.deviceTimestampS == -1) {
                    continue;
                }

                // This changes the records held by tripSummary, so their gpsTimestampMs stays
                // overwritten after the call.
                tripRecord.syncGpsTimestamp();
                NotificationTextId textId = NotificationTextId.values()[tripRecord.notificationTextIdOrdinal];
                TimelineEventInfo info = null;
                // An event without a marker icon still becomes a point, with null info.
                if (getMarkerDrawable(textId) != -1) {
                    info = new TimelineEventInfo(tripRecord.eventId, textId.ordinal(), getMarkerDrawable(textId));
                }
                result.add(new TimelineEvent(tripRecord.latitude, tripRecord.longitude, new Date(tripRecord.gpsTimestampMs), info));
            }

            // Skipped records can leave fewer than two points; the list is then cleared, so the
            // result never holds exactly one point.
            if (result.size() < 2) {
                result.clear();
            }
        }
        return result;
    }

    /**
     * Groups the notification types into bonus and malus icons for acceleration, inertia and
     * engine, plus start and finish flags.
     */
    public static int getMarkerDrawable(NotificationTextId notificationTextId) {
        switch (notificationTextId) {
            case GOOD_ACCELERATION:
            case GOOD_CRUISE:
                return R.drawable.marker_acceleration_bonus;
            case BAD_ACCELERATION:
            case BAD_CRUISE:
                return R.drawable.marker_acceleration_malus;
            case GOOD_GASBRAKE:
            case GOOD_GASGAS:
            case GOOD_STOP:
                return R.drawable.marker_inertia_bonus;
            case BAD_GASBRAKE:
            case BAD_STOP:
            case PANIC_STOP:
                return R.drawable.marker_inertia_malus;
            case GOOD_RPM:
            case GOOD_SHIFT:
            case GOOD_ECOSWITCH:
            case GOOD_STARTSTOP:
                return R.drawable.marker_engine_bonus;
            case BAD_RPM_HIGH:
            case BAD_RPM_LOW:
            case BAD_SHIFT:
            case BAD_SPEED:
            case BAD_ECOSWITCH:
            case BAD_OVERREVVING:
            case BAD_STARTSTOP:
            case BAD_STARTSTOP_DISABLED:
                return R.drawable.marker_engine_malus;
            case INFO_TRIP_START:
                return R.drawable.ic_flag_start;
            case INFO_TRIP_END:
                return R.drawable.ic_flag_finish;
            // Any other type gets -1, which buildRoutePoints treats as having no marker.
            default:
                return -1;
        }
    }

    /**
     * Only the exact value -1000 in either coordinate is rejected, e.g. (48.1, -1000) gives false.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return latitude != -1000 && longitude != -1000;
    }
}
