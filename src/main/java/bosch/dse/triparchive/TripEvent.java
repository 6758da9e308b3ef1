/*
 * Mutable value object for one event recorded during a trip. It holds the notification it raised,
 * scores, engine and speed readings, and the GPS and device-clock place and time. The constructor
 * gives every field a default, and setters and getters read and write them without checks. Device
 * time is kept in seconds and GPS time in milliseconds, and the Date accessors convert between
 * those units. equals and hashCode cover the same fields, so events work as keys in hash-based
 * collections.
 */
package bosch.dse.triparchive;

import bosch.dse.realtime.NotificationTextId;

import java.util.Date;

public class TripEvent {
    private long gpsTimestampMs;
    private int torque;
    private long deviceTimestampS;
    private double vehicleSpeed;
    private int accelerationScore;
    private double gpsAccuracy;
    private double gpsLongitude;
    private int rpm;
    private int id;
    private int ecoScore;
    private int decelerationScore;
    private double gpsLatitude;
    private NotificationTextId notificationTextId;
    private int engineTemperature;
    private int engineUseScore;

    /**
     * Defaults are -1 for id, timestamps, GPS accuracy, scores, speed, rpm and torque, and -1000
     * for latitude, longitude and engine temperature. The notification starts as NO_TEXT, so two
     * newly built events compare equal.
     */
    public TripEvent() {
        this.id = -1;
        this.deviceTimestampS = -1;
        this.gpsLatitude = -1000;
        this.gpsLongitude = -1000;
        this.gpsAccuracy = -1;
        this.gpsTimestampMs = -1;
        this.accelerationScore = -1;
        this.decelerationScore = -1;
        this.engineUseScore = -1;
        this.ecoScore = -1;
        this.notificationTextId = NotificationTextId.NO_TEXT;
        this.vehicleSpeed = -1;
        this.rpm = -1;
        this.engineTemperature = -1000;
        this.torque = -1;
    }

    public int getId() {
        return id;
    }

    public long getDeviceTimestampS() {
        return deviceTimestampS;
    }

    /**
     * Seconds are scaled to milliseconds, so 1700 s gives a Date 1,700,000 ms after the epoch. The
     * default -1 gives one second before the epoch.
     */
    public Date getDeviceTimestamp() {
        return new Date(deviceTimestampS * 1000);
    }

    public double getLatitude() {
        return gpsLatitude;
    }

    public double getLongitude() {
        return gpsLongitude;
    }

    public double getGpsAccuracy() {
        return gpsAccuracy;
    }

    public long getGpsTimestampMs() {
        return gpsTimestampMs;
    }

    public Date getGpsTimestamp() {
        return new Date(gpsTimestampMs);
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

    public NotificationTextId getNotificationTextId() {
        return notificationTextId;
    }

    public double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public int getRpm() {
        return rpm;
    }

    public int getEngineTemperature() {
        return engineTemperature;
    }

    public int getTorque() {
        return torque;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeviceTimestampS(long deviceTimestampS) {
        this.deviceTimestampS = deviceTimestampS;
    }

    /**
     * Divides by 1000 with truncation, so a Date at 1999 ms stores 1 and reads back as 1000 ms;
     * the part below one second is lost.
     */
    public void setDeviceTimestamp(Date deviceTimestamp) {
        this.deviceTimestampS = deviceTimestamp.getTime() / 1000;
    }

    public void setLatitude(double latitude) {
        this.gpsLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.gpsLongitude = longitude;
    }

    public void setAccuracy(double accuracy) {
        this.gpsAccuracy = accuracy;
    }

    public void setGpsTimestampMs(long gpsTimestampMs) {
        this.gpsTimestampMs = gpsTimestampMs;
    }

    /**
     * Stores the milliseconds unchanged, unlike setDeviceTimestamp.
     */
    public void setGpsTimestamp(Date date) {
        this.gpsTimestampMs = date.getTime();
    }

    public void setAccelerationScore(int accelerationScore) {
        this.accelerationScore = accelerationScore;
    }

    public void setDecelerationScore(int decelerationScore) {
        this.decelerationScore = decelerationScore;
    }

    public void setEngineUseScore(int engineUseScore) {
        this.engineUseScore = engineUseScore;
    }

    public void setEcoScore(int ecoScore) {
        this.ecoScore = ecoScore;
    }

    public void setNotificationTextId(NotificationTextId notificationTextId) {
        this.notificationTextId = notificationTextId;
    }

    public void setVehicleSpeed(double vehicleSpeed) {
        this.vehicleSpeed = vehicleSpeed;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public void setEngineTemperature(int engineTemperature) {
        this.engineTemperature = engineTemperature;
    }

    public void setTorque(int torque) {
        this.torque = torque;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TripEvent");
        sb.append("{id=").append(id);
        sb.append(", deviceTimestampS=").append(deviceTimestampS);
        sb.append(", gpsLatitude=").append(gpsLatitude);
        sb.append(", gpsLongitude=").append(gpsLongitude);
        sb.append(", gpsAccuracy=").append(gpsAccuracy);
        sb.append(", gpsTimestampMs=").append(gpsTimestampMs);
        sb.append(", accelerationScore=").append(accelerationScore);
        sb.append(", decelerationScore=").append(decelerationScore);
        sb.append(", engineUseScore=").append(engineUseScore);
        sb.append(", ecoScore=").append(ecoScore);
        sb.append(", notificationTextId=").append(notificationTextId);
        sb.append(", vehicleSpeed=").append(vehicleSpeed);
        sb.append(", rpm=").append(rpm);
        sb.append(", engineTemperature=").append(engineTemperature);
        sb.append(", torque=").append(torque);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Compares every field except id and deviceTimestampS, so two events that differ only in those
     * are equal. Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
     * matches the bit-based hashing below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || TripEvent.class != o.getClass())
            return false;

        TripEvent tripEvent = (TripEvent) o;

        if (Double.compare(tripEvent.gpsLatitude, gpsLatitude) != 0)
            return false;
        if (Double.compare(tripEvent.gpsLongitude, gpsLongitude) != 0)
            return false;
        if (Double.compare(tripEvent.gpsAccuracy, gpsAccuracy) != 0)
            return false;
        if (accelerationScore != tripEvent.accelerationScore)
            return false;
        if (decelerationScore != tripEvent.decelerationScore)
            return false;
        if (engineUseScore != tripEvent.engineUseScore)
            return false;
        if (ecoScore != tripEvent.ecoScore)
            return false;
        if (gpsTimestampMs != tripEvent.gpsTimestampMs)
            return false;
        if (Double.compare(tripEvent.vehicleSpeed, vehicleSpeed) != 0)
            return false;
        if (rpm != tripEvent.rpm)
            return false;
        // engineTemperature is an int widened to double here, so the result is the same as
        // comparing the ints.
        if (Double.compare(tripEvent.engineTemperature, engineTemperature) != 0)
            return false;
        if (torque != tripEvent.torque)
            return false;
        if (notificationTextId != tripEvent.notificationTextId)
            return false;

        return true;
    }

    /**
     * Mixes the same fields that equals checks, multiplying the running value by 31 before adding
     * each one. A double contributes the XOR of the high and low halves of its bit pattern. Needs
     * a non-null notificationTextId, because its hashCode is called directly.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(gpsLatitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(gpsLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + notificationTextId.hashCode();
        temp = Double.doubleToLongBits(gpsAccuracy);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + accelerationScore;
        result = 31 * result + decelerationScore;
        result = 31 * result + engineUseScore;
        result = 31 * result + ecoScore;
        result = 31 * result + (int) (gpsTimestampMs ^ (gpsTimestampMs >>> 32));
        temp = Double.doubleToLongBits(vehicleSpeed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + rpm;
        // Hashes engineTemperature through its double bits, in step with the double comparison in
        // equals.
        temp = Double.doubleToLongBits(engineTemperature);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + torque;
        return result;
    }

}
