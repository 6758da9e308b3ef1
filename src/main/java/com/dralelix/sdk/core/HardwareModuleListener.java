package com.dralelix.sdk.core;

/**
 * Classes implementing the HardwareModuleListener will get notified on different hardware events.
 *
 */
public interface HardwareModuleListener {
    /**
     * Called when an hardware module connects to a unit.
     * @param hardwareModule The hardware module that connected.
     * @param toUnit The unit that was connected.
     */
    public void onUnitConnected(HardwareModule hardwareModule, DeviceUnit toUnit);
    /**
     * Called when disconnected from the Unit.
     * @param hardwareModule The hardware module that disconnected.
     * @param fromUnit The unit that was disconnected.
     */
    public void onUnitDisconnected(HardwareModule hardwareModule, DeviceUnit fromUnit);

    /**
     * Called when data is received.
     * @param hardwareModule
     * @param unit
     * @param data
     */
    public void onDataReceived(HardwareModule hardwareModule, DeviceUnit unit, byte[] data);

    /**
     * Sometimes an error occurs when handling the communications they are reported through this callback as a DQError.
     * @param hardwareModule
     * @param unit
     * @param error
     */
    public void onUnitError(HardwareModule hardwareModule, DeviceUnit unit, DQError error);
}
