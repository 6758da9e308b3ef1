package bosch.dse.realtime;

/**
 * Notification sound identifier.
 */
public enum NotificationSoundId {
    /** No notification sound */
    NO_SOUND,
    /** Good driving sound */
    SOUND_GOOD,
    /** Bad driving sound */
    SOUND_BAD,
    /** Bonus sound */
    SOUND_BONUS,
    /** Information sound */
    SOUND_INFO
}
