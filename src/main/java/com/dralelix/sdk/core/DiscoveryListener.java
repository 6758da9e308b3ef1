/*
 * Callbacks a discovery module uses to report found devices and discovery failures.
 */
package com.dralelix.sdk.core;

public interface DiscoveryListener {
    void onDeviceDiscovered(String device, ValueWrapper uniqueServiceIdentifier);

    void onDiscoveryError(DQError error);
}
