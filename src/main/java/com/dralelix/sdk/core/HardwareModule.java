package com.dralelix.sdk.core;

/**
 * Class for generic hardware module to be subclassed. Any compatible hardware must have methods to connect and disconnect.
 */
public abstract class HardwareModule {
    /**
     * Set through setListener. GenericHardwareModule calls it without a null check once
     * authenticated, so it must be set before data arrives.
     */
    public HardwareModuleListener listener;
    /**
     * Attempts to connect to a unit
     * @param unit DQ Unit to be connected to.
     * @return false when there is an error.
     */
    public abstract boolean connect(DeviceUnit unit);

    /**
     * Disconnects a unit
     * @param unit DQ Unit to be disconnect.
     * @return false when there is an error.
     */
    public abstract boolean disconnect(DeviceUnit unit);

    /**
     * Get the Hardware module connectivity type
     * @return
     */
    public abstract ConnectivityType getDeviceInfo();


    /**
     * Sends data to the specific unit. It is up to the hardware module implementation to determine how to send the data.
     * @param toUnit
     * @param data
     * @return
     */
    public abstract boolean send(DeviceUnit toUnit, byte[] data);

    public abstract boolean isConnected();
    public abstract Integer getUnitType();

    /**
     * Package-private, so only this package assigns the listener through here.
     */
    void setListener(HardwareModuleListener l) {
        this.listener = l;
    }
}
