package bosch.dse.realtime;

/**
 * Notification text identifier.
 */
public enum NotificationTextId {
    /** No text identified */
    NO_TEXT,
    /** Notification for good acceleration */
    GOOD_ACCELERATION,
    /** Notification for bad acceleration */
    BAD_ACCELERATION,
    /** Notification for good gas/brake usage */
    GOOD_GASBRAKE,
    /** Notification for bad gas/brake usage */
    BAD_GASBRAKE,
    /** Notification for good gas pedal usage */
    GOOD_GASGAS,
    /** Notification for good stopping */
    GOOD_STOP,
    /** Notification for bad stopping */
    BAD_STOP,
    /** Notification for panic stopping */
    PANIC_STOP,
    /** Notification for high RPM */
    BAD_RPM_HIGH,
    /** Notification for low RPM */
    BAD_RPM_LOW,
    /** Notification for good RPM */
    GOOD_RPM,
    /** Notification for correct gear shifting */
    GOOD_SHIFT,
    /** Notification for incorrect gear shifting */
    BAD_SHIFT,
    /** Notification for correct cruise control usage */
    GOOD_CRUISE,
    /** Notification for incorrect cruise control usage */
    BAD_CRUISE,
    /** Notification for bad speed */
    BAD_SPEED,
    /** Notification for correct ECO switch */
    GOOD_ECOSWITCH,
    /** Notification for incorrect ECO switch */
    BAD_ECOSWITCH,
    /** Notifications for overrevving */
    BAD_OVERREVVING,
    /** Notification for good start/stop */
    GOOD_STARTSTOP,
    /** Notification for bad start/stop */
    BAD_STARTSTOP,
    /** Notification for bad start/stop with start/stop disabled */
    BAD_STARTSTOP_DISABLED,
    /** Notification for trip start */
    INFO_TRIP_START,
    /** Notification for trip end */
    INFO_TRIP_END,
    /** Notification for no connection */
    INFO_NOCONNECTION,
    /** Notification for computing */
    INFO_COMPUTING,
    /** Notification for idle */
    INFO_IDLE,
    /** Notification for unsupported vehicles */
    INFO_NOT_SUPPORTED;

    /**
     * Whether the notification is exportable in archive
     * @return  true if it is exportable, false otherwise
     */
    public boolean isExportable() {
        // Only the seven status and placeholder texts are kept out of the archive. Any other
        // value, including a constant added later, is exportable by default. The 22 exportable
        // values are exactly the event counters TripArchiveLoader reads from CSV columns 15 to 36.
        switch (this) {
            case INFO_COMPUTING:
            case INFO_NOCONNECTION:
            case INFO_IDLE:
            case INFO_TRIP_START:
            case INFO_TRIP_END:
            case NO_TEXT:
            case INFO_NOT_SUPPORTED:
                return false;
            default:
                return true;
        }
    }
}
