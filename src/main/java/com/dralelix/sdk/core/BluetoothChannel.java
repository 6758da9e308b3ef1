/*
 * Wraps a BluetoothDevice, which the BLE module looks for when connecting a unit.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

public class BluetoothChannel extends ValueWrapper {
    public BluetoothChannel(BluetoothDevice device) {
        super(device);
    }
}
