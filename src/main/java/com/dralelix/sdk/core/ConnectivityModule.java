package com.dralelix.sdk.core;

/**
 * Base for discovery modules; results go to the listener passed to the constructor.
 */
public abstract class ConnectivityModule {

    public DiscoveryListener listener;

    public ConnectivityModule(DiscoveryListener listener) {
        this.listener = listener;
    }

    /**
     * Retrieves the module identifier
     */
    public abstract Integer getIdentifier();

    /**
     * Calls for this module to enable the discovery task
     */
    public abstract void startDiscovering();

    /**
     * Calls for this module to stop the discovery task
     */
    public abstract void stopDiscovering();

    /**
     * Instruct this module to return the available connectivity
     * interface type
     * for the unit, for example Bluetooth LE
     */
    public abstract ConnectivityType getDQConnectivityType();
}
