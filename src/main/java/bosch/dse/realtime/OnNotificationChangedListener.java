package bosch.dse.realtime;

/**
 * Realtime SDK notification changed listener.
 */
@SuppressWarnings({"unused"})
public interface OnNotificationChangedListener {

    /**
     * Called each time a new notification is added or changed.
     *
     * @param notificationId the {@link NotificationTextId}
     * @param notificationIconId the {@link NotificationIconId}
     * @param soundId the {@link NotificationSoundId}
     */
    void onNotificationChanged(NotificationTextId notificationId, NotificationIconId notificationIconId, NotificationSoundId soundId);


    /**
     * Called for an idle notification.
     *
     * @param multiplier the multiplier corresponding to the latency between notifications.
     * @param idleLengthMinutes length of the idle state in minutes.
     */
    void onIdleNotification(int multiplier, int idleLengthMinutes);
}
