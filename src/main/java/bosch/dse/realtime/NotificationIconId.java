package bosch.dse.realtime;

/**
 * Notification icon identifier
 */
public enum NotificationIconId {
    /** No icon */
    NO_ICON,
    /** Good driving icon */
    ICON_GOOD,
    /** Bad driving icon */
    ICON_BAD,
    /** Bonus icon */
    ICON_BONUS,
    /** Information icon */
    ICON_INFO
}
