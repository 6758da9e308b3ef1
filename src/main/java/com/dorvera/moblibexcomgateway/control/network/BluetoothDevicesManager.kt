/*
 * Holds the gateway's Bluetooth device state and relays system broadcasts once registerReceiver
 * has run. Found devices collect in newDiscoveredDevices, which doDiscovery clears before each
 * scan, and each new one is announced to the listeners. Adapter state changes go to handler as
 * messages, and bond changes of userSelectedDevice go to bluetoothManager. The connected and
 * paired slots each keep the last non-null device in a previous slot.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import java.util.ArrayList

/**
 * Keeps the paired, discovered, selected and connected devices, and hands the system's Bluetooth
 * broadcasts on to the [listeners], the [handler] and the [bluetoothManager].
 */
@SuppressLint("MissingPermission")
internal class BluetoothDevicesManager(private val context: Context,
                                       private val bluetoothManager: BluetoothManager,
                                       private val handler: Handler,
                                       private val listeners: HashMap<String, NetworkManager.OnBluetoothDevicesManagerChange>) {
    /**
     * Only bond broadcasts for this device reach bluetoothManager.
     */
    var userSelectedDevice: BluetoothDevice? = null
    var currentConnectedDevice: BluetoothDevice? = null
        private set
    var previousConnectedDevice: BluetoothDevice? = null
        private set
    var currentPairedDevice: BluetoothDevice? = null
        private set
    var previousPairedDevice: BluetoothDevice? = null
        private set
    val newDiscoveredDevices = ArrayList<BluetoothDevice>()
    private var registered = false

    /**
     * A new list on each read, empty when there is no Bluetooth adapter.
     */
    val pairedDevices: ArrayList<BluetoothDevice>
        get() = ArrayList(BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet())

    fun isBTHWEnabled() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    fun updateConnectedDevice(device: BluetoothDevice?) {
        // Example: connecting A, then null, then B leaves previous as A and current as B, because
        // a null current is never copied into previous.
        if (currentConnectedDevice != null) previousConnectedDevice = currentConnectedDevice
        currentConnectedDevice = device
    }

    fun updatePairedDevice(device: BluetoothDevice?) {
        if (currentPairedDevice != null) previousPairedDevice = currentPairedDevice
        currentPairedDevice = device
    }

    /** @return ECG_SUCCESS's code when the discovery started, else an error code. */
    fun doDiscovery(): Int {
        // These checks run before the list is cleared, so a missing or disabled adapter keeps the
        // devices already found.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
        if (!adapter.isEnabled) return ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.code
        newDiscoveredDevices.clear()
        // A running scan is cancelled first so the new one starts over; false from startDiscovery
        // becomes ECG_ERROR.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        return if (adapter.startDiscovery()) ECGConstants.AssertMessages.ECG_SUCCESS.code else ECGConstants.ErrorMessages.ECG_ERROR.code
    }

    /**
     * False both when there is no adapter and when the cancel call fails.
     */
    fun stopDiscovery() = BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery() == true

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            when (intent.action) {
                // contains uses BluetoothDevice equality by address, so repeated ACTION_FOUND
                // broadcasts for one device add and announce it once.
                BluetoothDevice.ACTION_FOUND -> if (device != null && !newDiscoveredDevices.contains(device)) {
                    newDiscoveredDevices.add(device)
                    // The copy lets a listener add or remove listeners from its callback without
                    // breaking the iteration.
                    listeners.values.toList().forEach { it.onNewDeviceDiscovered(device) }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> listeners.values.toList().forEach { it.onDiscoveryStarted() }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> listeners.values.toList().forEach { it.onDiscoveryFinished() }
                // The state goes as the message's obj, or BluetoothAdapter.ERROR when the extra is
                // missing.
                BluetoothAdapter.ACTION_STATE_CHANGED -> handler.obtainMessage(ECGConstants.AssertMessages.BT_STATE_CHANGE.code,
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)).sendToTarget()
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> if (device != null && device == userSelectedDevice) {
                    bluetoothManager.onBondStateChanged(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
                }
            }
        }
    }

    fun registerReceiver() {
        // The flag keeps a second call from registering the receiver twice, and lets
        // unregisterReceiver skip a receiver that Android would reject as not registered.
        if (registered) return
        val filter = IntentFilter()
        listOf(BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_STARTED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED,
                BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothDevice.ACTION_BOND_STATE_CHANGED).forEach { filter.addAction(it) }
        context.registerReceiver(receiver, filter)
        registered = true
    }

    fun unregisterReceiver() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        registered = false
    }
}
