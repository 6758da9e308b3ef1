/*
 * Keeps one GATT link at a time and turns its callbacks into broadcasts for other components to
 * receive; a caller binds the service and gets the instance through LocalBinder. The caller calls
 * connect, waits for the connected broadcast and then for services discovered, then finds the
 * unit's service and characteristics by the UUIDs here. It enables notification on one
 * characteristic and writes to the other, and notified values come back as data-available
 * broadcasts.
 */
package com.dralelix.sdk.core;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to a BLE unit and broadcasts its events
 * ("com.dralelix.sdk.ACTION_GATT_CONNECTED", "..._DISCONNECTED", "..._SERVICES_DISCOVERED",
 * "com.dralelix.sdk.ACTION_DATA_AVAILABLE" with the bytes in "com.dralelix.sdk.EXTRA_DATA").
 * The unit's service has a characteristic that notifies its data and one that takes writes.
 */
public class BluetoothLEService extends Service {
    /**
     * These are package-visible and no method of this class reads them; callers hand in the
     * characteristics they found.
     */
    static final String SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String WRITE_CHARACTERISTIC_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";

    private final IBinder binder = new LocalBinder();
    /**
     * This is the current link. It is null before connect, after disconnect, or when connectGatt
     * returned null.
     */
    private BluetoothGatt gatt;

    public class LocalBinder extends Binder {
        BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    /**
     * One callback serves every link this service opens, so a link that connect has replaced still
     * reports here.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The status argument is not checked, and states other than connected and disconnected
            // produce nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.dralelix.sdk.ACTION_GATT_CONNECTED", null);
                // Discovery starts as soon as the link is up, and its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This closes the link that reported the event. After a reconnect that can be the
                // old link rather than the one in gatt, and its disconnected broadcast still goes
                // out.
                g.close();
                broadcast("com.dralelix.sdk.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery broadcasts nothing, so listeners waiting for services never hear.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Every characteristic that notifies is forwarded here, not only the notify UUID.
            broadcast("com.dralelix.sdk.ACTION_DATA_AVAILABLE", characteristic.getValue());
        }
    };

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) intent.putExtra("com.dralelix.sdk.EXTRA_DATA", data);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    boolean connect(BluetoothDevice device) {
        if (device == null) return false;
        // Dropping the previous link first keeps only one link referenced; autoConnect is false,
        // so this is a direct connection attempt.
        disconnect();
        gatt = device.connectGatt(this, false, callback);
        return gatt != null;
    }

    /** The link's end is reported through the callback, which then closes it. */
    void disconnect() {
        if (gatt != null) gatt.disconnect();
        gatt = null;
    }

    List<BluetoothGattService> getSupportedGattServices() {
        return gatt == null ? Collections.<BluetoothGattService>emptyList() : gatt.getServices();
    }

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enabled)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // Without the descriptor only local notification changes, and the call still reports
        // success.
        if (descriptor == null) return true;
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null) return false;
        characteristic.setValue(value);
        // True only means the write was started; no completion is reported, since the callback has
        // no write handler.
        return gatt.writeCharacteristic(characteristic);
    }
}
