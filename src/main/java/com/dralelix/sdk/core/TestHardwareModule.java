/*
 * Simulated hardware driver for unit type 0. Connect and disconnect flip the unit's connected flag
 * and call the listener after a random delay on a timer thread, while send only logs the bytes.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.HexUtils;
import com.dralelix.sdk.util.SdkLog;

import java.util.Timer;
import java.util.TimerTask;

class TestHardwareModule extends HardwareModule {
    @Override
    public boolean connect(final DeviceUnit unit) {
        // Refused only when the flag is already set. The flag changes only when the task runs, so
        // two calls made before then schedule two callbacks.
        if (unit.connected) {
            return false;
        }

        // The listener is captured now, so the pending task reports to the listener that was set
        // at call time.
        final HardwareModuleListener callback = listener;
        final HardwareModule module = this;

        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                SdkLog.debug("TestHardwareModule", "Module connected for DQUnit " + unit.unitId);
                unit.connected = true;
                callback.onUnitConnected(module, unit);
            }
        };

        // Random delay of 1000 to 8999 ms: Math.random() is below 1, so the product is at most
        // 7999, plus 1000.
        int delay = (int)(Math.random() * 8000.0) + 1000;

        t.schedule(tt, delay);
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean disconnect(final DeviceUnit unit) {
        if (!unit.connected) {
            return false;
        }

        final HardwareModuleListener callback = listener;
        final HardwareModule module = this;

        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                unit.connected = false;
                SdkLog.debug("TestHardwareModule", "Module disconnected for DQUnit " + unit.unitId);
                callback.onUnitDisconnected(module, unit);
            }
        };

        // Random delay of 1000 to 4999 ms.
        int delay = (int)(Math.random() * 4000.0) + 1000;

        t.schedule(tt, delay);
        return true;
    }

    @Override
    public boolean send(final DeviceUnit unit, byte[] data) {
        SdkLog.debug("TestHardwareModule", "Sending data: " + HexUtils.toHexString(data));

        // Reports failure after logging, so no data goes anywhere.
        return false;
    }

    @Override
    public Integer getUnitType() {
        return 0;
    }

    @Override
    public ConnectivityType getDeviceInfo() {
        return null;
    }
}
