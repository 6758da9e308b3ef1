package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

/**
 * Simple wrapper for a Bluetooth connection to a unit. The value is actually
 * a {@link BluetoothDevice}.
 */
public class BluetoothUnitConnection extends ValueWrapper {
	public BluetoothUnitConnection(BluetoothDevice device) { super(device); }
}
