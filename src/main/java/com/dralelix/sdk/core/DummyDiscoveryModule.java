/*
 * Placeholder discovery module: it registers under identifier 0, reports no connectivity type, and
 * its start and stop discovery calls do nothing.
 */
package com.dralelix.sdk.core;

class DummyDiscoveryModule extends ConnectivityModule {
    DummyDiscoveryModule(DiscoveryListener listener) {
        super(listener);
    }

    @Override
    public Integer getIdentifier() {
        return 0;
    }

    @Override
    public ConnectivityType getDQConnectivityType() {
        return null;
    }

    @Override
    public void startDiscovering() {

    }

    @Override
    public void stopDiscovering() {

    }
}
