/*
 * Mutable record of one trip: times, distance, fuel and odometer readings, four scores, driver id
 * and VIN. It also holds per-notification counts, the list of TripEvents and a TripStatistics.
 * Setters and the copy constructor store fresh containers, and getters return unmodifiable views
 * or a new TripStatistics, so callers cannot change the list or map a TripDetail holds. The
 * TripEvent elements themselves are shared, so an event changed through one list is changed in
 * every copy.
 */
package bosch.dse.triparchive;

import bosch.dse.realtime.NotificationTextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripDetail {
    private int id;

    /**
     * Starts at -1.0f, while the other numeric fields start at 0; toString does not print it.
     */
    private float averageFuelConsumption = -1.0f;
    private HashMap<NotificationTextId, Integer> eventCounter = new HashMap<NotificationTextId, Integer>();
    private List<TripEvent> tripEvents = new ArrayList<TripEvent>();
    private TripStatistics tripStatistics = new TripStatistics();
    private int evaluatedM;
    private long dateTimeEnd;
    private int engineUseScore;
    /**
     * Start and end are held as milliseconds. The Date setters store getTime(), and the Date
     * getters pass the field straight to new Date. The UnixTs accessors read and write that same
     * millisecond number, so setDateTimeStartUnixTs(1000) means one second after the epoch.
     */
    private long dateTimeStart;
    private int ecoScore;
    private int evaluatedSeconds;
    private int odometerStart;
    private int totalFuelEnd;
    private String driverName;
    private int accelerationScore;
    private String vin;
    private int decelerationScore;
    private int totalFuelStart;
    private int odometerEnd;

    public TripDetail() {
    }

    /**
     * Boxes each element, in order, into a new list; an empty array gives an empty list.
     */
    private static ArrayList<Integer> convertIntegers(int[] integers) {
        ArrayList<Integer> ints = new ArrayList<Integer>();
        for (int i = 0; i < integers.length; i++) {
            ints.add(integers[i]);
        }
        return ints;
    }

    /**
     * A text id with no entry counts as 0, so callers never get null.
     */
    private int getEventCount(NotificationTextId textId) {
        Integer count = eventCounter.get(textId);
        return (count == null) ? 0 : count;
    }

    /**
     * Overwrites any earlier count for the same id instead of adding to it.
     */
    private void setEvent(NotificationTextId textId, int eventCount) {
        eventCounter.put(textId, eventCount);
    }

    @Deprecated
    public int getId() {
        return id;
    }

    public long getDateTimeStartUnixTs() {
        return dateTimeStart;
    }

    public Date getDateTimeStart() {
        return new Date(dateTimeStart);
    }

    public long getDateTimeEndUnixTs() {
        return dateTimeEnd;
    }

    public Date getDateTimeEnd() {
        return new Date(dateTimeEnd);
    }

    public int getAccelerationScore() {
        return accelerationScore;
    }

    public int getDecelerationScore() {
        return decelerationScore;
    }

    public int getEngineUseScore() {
        return engineUseScore;
    }

    public int getEcoScore() {
        return ecoScore;
    }

    public int getEvaluatedSeconds() {
        return evaluatedSeconds;
    }

    public int getEvaluatedM() {
        return evaluatedM;
    }

    public int getTotalFuelStart() {
        return totalFuelStart;
    }

    public int getTotalFuelEnd() {
        return totalFuelEnd;
    }

    public float getAverageFuelConsumption() {
        return averageFuelConsumption;
    }

    public int getOdometerStart() {
        return odometerStart;
    }

    public int getOdometerEnd() {
        return odometerEnd;
    }

    /**
     * Returns the driverName field, the same value that setDriverName writes and getDriverName
     * reads.
     */
    public String getDriverId() {
        return driverName;
    }

    @Deprecated
    public String getDriverName() {
        return getDriverId();
    }

    public String getVin() {
        return vin;
    }

    /**
     * Copies only eco score, id, evaluated seconds, start and end dates and VIN. Fuel, odometer,
     * the other scores, events and statistics are not carried over.
     */
    @Deprecated
    public TripInformation getTripInformation() {
        TripInformation tripInformation = new TripInformation();
        tripInformation.setEcoScore(getEcoScore());
        tripInformation.setId(getId());
        tripInformation.setEvaluatedSeconds(getEvaluatedSeconds());
        tripInformation.setDateTimeStart(getDateTimeStart());
        tripInformation.setDateTimeEnd(getDateTimeEnd());
        tripInformation.setVin(getVin());
        return tripInformation;
    }

    /**
     * The view reads through to the list held now. Because setTripEvents replaces that list, a
     * view taken earlier keeps showing the old events.
     */
    public List<TripEvent> getTripEvents() {
        return Collections.unmodifiableList(tripEvents);
    }

    /**
     * Same as getTripEvents: a read-only view of the current map, where an id without an entry is
     * simply absent rather than 0.
     */
    public Map<NotificationTextId, Integer> getEventCounter() {
        return Collections.unmodifiableMap(eventCounter);
    }

    /**
     * Returns a new TripStatistics built from the held one, so the caller never receives the held
     * instance itself.
     */
    public TripStatistics getTripStatistics() {
        return new TripStatistics(tripStatistics);
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setOdometerEnd(int odometerEnd) {
        this.odometerEnd = odometerEnd;
    }

    public void setOdometerStart(int odometerStart) {
        this.odometerStart = odometerStart;
    }

    public void setTotalFuelEnd(int totalFuelEnd) {
        this.totalFuelEnd = totalFuelEnd;
    }

    public void setTotalFuelStart(int totalFuelStart) {
        this.totalFuelStart = totalFuelStart;
    }

    public void setDecelerationScore(int decelerationScore) {
        this.decelerationScore = decelerationScore;
    }

    @Deprecated
    public void setId(int id) {
        this.id = id;
    }

    public void setDateTimeStartUnixTs(long dateTimeStart) {
        this.dateTimeStart = dateTimeStart;
    }

    /**
     * Needs a non-null Date and stores its millisecond value.
     */
    public void setDateTimeStart(Date dateTimeStart) {
        this.dateTimeStart = dateTimeStart.getTime();
    }

    public void setDateTimeEndUnixTs(long dateTimeEnd) {
        this.dateTimeEnd = dateTimeEnd;
    }

    public void setDateTimeEnd(Date dateTimeEnd) {
        this.dateTimeEnd = dateTimeEnd.getTime();
    }

    public void setAccelerationScore(int accelerationScore) {
        this.accelerationScore = accelerationScore;
    }

    public void setEngineUseScore(int engineUseScore) {
        this.engineUseScore = engineUseScore;
    }

    public void setEcoScore(int ecoScore) {
        this.ecoScore = ecoScore;
    }

    public void setEvaluatedSeconds(int evaluatedSeconds) {
        this.evaluatedSeconds = evaluatedSeconds;
    }

    public void setEvaluatedM(int evaluatedM) {
        this.evaluatedM = evaluatedM;
    }

    public void setAverageFuelConsumption(float averageFuelConsumption) {
        this.averageFuelConsumption = averageFuelConsumption;
    }

    @Deprecated
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Copies the entries into a new HashMap, so later changes to the caller's map do not reach
     * this trip.
     */
    public void setEventCounter(Map<NotificationTextId, Integer> eventCounter) {
        this.eventCounter = new HashMap<NotificationTextId, Integer>(eventCounter);
    }

    public void setTripEvents(List<TripEvent> tripEvents) {
        this.tripEvents = new ArrayList<TripEvent>(tripEvents);
    }

    public void setTripStatistics(TripStatistics tripStatistics) {
        this.tripStatistics = new TripStatistics(tripStatistics);
    }

    /**
     * Copies field by field, with new containers for the map and list and a new TripStatistics.
     * The TripEvent objects in the list are shared with the source.
     */
    public TripDetail(final TripDetail tripDetail) {
        this.id = tripDetail.id;
        this.dateTimeStart = tripDetail.dateTimeStart;
        this.dateTimeEnd = tripDetail.dateTimeEnd;
        this.accelerationScore = tripDetail.accelerationScore;
        this.decelerationScore = tripDetail.decelerationScore;
        this.engineUseScore = tripDetail.engineUseScore;
        this.ecoScore = tripDetail.ecoScore;
        this.evaluatedSeconds = tripDetail.evaluatedSeconds;
        this.evaluatedM = tripDetail.evaluatedM;
        this.totalFuelStart = tripDetail.totalFuelStart;
        this.totalFuelEnd = tripDetail.totalFuelEnd;
        this.averageFuelConsumption = tripDetail.averageFuelConsumption;
        this.odometerStart = tripDetail.odometerStart;
        this.odometerEnd = tripDetail.odometerEnd;
        this.driverName = tripDetail.driverName;
        this.vin = tripDetail.vin;
        this.eventCounter = new HashMap<NotificationTextId, Integer>(tripDetail.eventCounter);
        this.tripEvents = new ArrayList<TripEvent>(tripDetail.tripEvents);
        this.tripStatistics = new TripStatistics(tripDetail.tripStatistics);
    }

    /**
     * Prints the scalar fields and event counts; averageFuelConsumption, trip events and
     * statistics are left out.
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("TripDetail [\n");
        buff.append("   id=").append(id).append(",\n");
        buff.append("   dateTimeStart=").append(new Date(dateTimeStart)).append(",\n");
        buff.append("   dateTimeEnd=").append(new Date(dateTimeEnd)).append(",\n");
        buff.append("   accelerationScore=").append(accelerationScore).append(",\n");
        buff.append("   decelerationScore=").append(decelerationScore).append(",\n");
        buff.append("   engineUseScore=").append(engineUseScore).append(",\n");
        buff.append("   ecoScore=").append(ecoScore).append(",\n");
        buff.append("   evaluatedSeconds=").append(evaluatedSeconds).append(",\n");
        buff.append("   evaluatedM=").append(evaluatedM).append(",\n");
        buff.append("   totalFuelStart=").append(totalFuelStart).append(",\n");
        buff.append("   totalFuelEnd=").append(totalFuelEnd).append(",\n");
        buff.append("   odometerStart=").append(odometerStart).append(",\n");
        buff.append("   odometerEnd=").append(odometerEnd).append(",\n");
        buff.append("   driverName=").append(driverName).append(",\n");
        buff.append("   vin=").append(vin).append(",\n");
        buff.append("   eventCounter=").append(eventCounter).append("\n");
        buff.append("]");
        return buff.toString();
    }
}
