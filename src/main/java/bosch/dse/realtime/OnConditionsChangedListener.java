package bosch.dse.realtime;

/**
 * Receives changes of vehicle support and of the server busy state.
 */
public interface OnConditionsChangedListener {
    /**
     * Called when vehicle support status changes.
     * @param isVehicleSupported    specifies whether the vehicle is supported or not.
     */
    void onVehicleSupported(boolean isVehicleSupported);

    /**
     * Called when server status changes from idle to busy and vice-versa
     * @param isBusy    specifies whether the server is busy or not.
     */
    void onBusy(boolean isBusy);
}
