/*
 * Forwards unit events to the module's listener field synchronously on the caller's thread,
 * passing the module and the unit, plus the DQError for failures.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DeviceUnit;
import com.dralelix.sdk.core.HardwareModule;

/**
 * Tells the hardware module's listener that its unit connected, disconnected or failed.
 */
class ConnectionNotifier {

    static void notifyConnected(HardwareModule module, DeviceUnit unit) {
        module.listener.onUnitConnected(module, unit);
    }

    static void notifyDisconnected(HardwareModule module, DeviceUnit unit) {
        module.listener.onUnitDisconnected(module, unit);
    }

    static void notifyError(HardwareModule module, DeviceUnit unit, DQError error) {
        module.listener.onUnitError(module, unit, error);
    }
}
