package bosch.dse.realtime;

/** Interface with the native Real Time Server.
 */
@SuppressWarnings("unused")
final public class RealTimeServer {
    static {
        // Runs once, when the class is first initialised, before any instance exists. Every method
        // below is native and depends on this library. If loading fails, the class cannot be used:
        // the first use throws UnsatisfiedLinkError, and later uses throw NoClassDefFoundError.
        // Listeners registered here are held by native code. Removing them, individually or
        // through removeAllListeners, is the only way shown to stop further callbacks.
        System.loadLibrary("DseModule");
    }


    /**
     * This method adds the given OnConditionsChangedListener instance.
     *
     * @param listener  the listener to add
     * @return          true when the listener is inserted in the listeners collection, false otherwise.
     */
    public native boolean addOnConditionsChangedListener(OnConditionsChangedListener listener);


    /**
     * This method adds the given {@link OnNotificationChangedListener} instance.
     *
     * @param listener      the listener to add
     * @return              true when the listener is inserted in the listeners collection, false otherwise.
     */
    public native boolean addOnNotificationChangedListener(OnNotificationChangedListener listener);


    /**
     * This method adds the given OnScoreChangedListener instance.
     *
     * @param listener      the listener to add
     * @return              true when the listener is inserted in the listeners collection, false otherwise.
     */
    public native boolean addOnScoreChangedListener(OnScoreChangedListener listener);


    /**
     * Gets the RealTimeSDK current calculation mode.
     *
     * @return      true when the score calculation is enabled, false otherwise.
     */
    public native boolean getCalculationEnabled();


    /**
     * Retrieves configured bad threshold value.
     * @param type  the score type.
     * @return the value of the threshold for the given score.
     */
    public native int getBadThreshold(ScoreType type);


    /**
     * Retrieves configured good threshold value.
     * @param type  the score type.
     * @return the value of the threshold for the given score.
     */
    public native int getGoodThreshold(ScoreType type);


    /**
     * Retrieves configured trip close timeout minutes.
     * @return the value of the trip close timeout minutes.
     */
    public native int getTripCloseTimeoutMinutes();


    /** Gets the busy state of the server.
     *
     * @return      true if the module is busy, false otherwise.
     */
    public native boolean isBusy();


    /**
     * Gets the value of the vehicle supported flag.
     *
     * @return      true if the vehicle is supported.
     */
    public native boolean isVehicleSupported();


    /**
     * Removes all the listeners: notifications, scores and conditions.
     */
    public native void removeAllListeners();


    /**
     * This method removes the given OnConditionsChangedListener instance.
     *
     * @param listener      the listener to remove
     */
    public native void removeOnConditionsChangedListener(OnConditionsChangedListener listener);


    /**
     * This method removes the given {@link OnNotificationChangedListener} instance.
     *
     * @param listener      the listener to remove
     */
    public native void removeOnNotificationChangedListener(OnNotificationChangedListener listener);


    /**
     * This method removes the given {@link OnScoreChangedListener} instance.
     *
     * @param listener      the listener to remove
     */
    public native void removeOnScoreChangedListener(OnScoreChangedListener listener);


    /**
     * Finalizes current trip and starts a new one.
     *
     * @return  true when the trip has been closed, false otherwise.
     */
    public native boolean resetCurrentTrip();


    /**
     * Sets the Realtime SDK calculation mode.
     *
     * @param calculationEnabled specifies if the SDK must calculate the score.
     */
    public native void setCalculationEnabled(boolean calculationEnabled);


    /**
     * The setTripCloseTimeoutMinutes function sets the timeout for the trip close in minutes
     * @param timeout   the minutes timeout
     * @return true if the timeout was set, false otherwise
     */
    public native boolean setTripCloseTimeoutMinutes(int timeout);
}
