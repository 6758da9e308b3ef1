package com.dralelix.sdk.core;

/**
 * The ways a unit can be reached. The application switches each one on or off through
 * {@link #enabled}; CoreLogic picks a hardware module only when its type is enabled.
 */
public enum ConnectivityType {
    Bluetooth_2_1,
    Bluetooth_LE,
    Mqtt;

    public volatile boolean enabled = true;
}
