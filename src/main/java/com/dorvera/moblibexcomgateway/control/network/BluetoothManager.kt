/*
 * Keeps the RFCOMM socket to the box, mirrors its lifecycle into NetworkManager's mConnState and
 * reports each step to mHandler. Bonding either starts createBond or, for a device that is already
 * bonded, goes straight to onBondStateChanged. connect waits out the reconnect interval, opens the
 * socket and starts a reader thread that feeds each length-delimited response to ResponseManager
 * until the stream ends, and write frames requests the same way. The socket field is the shared
 * state: connect sets it, stop clears it, and the reader compares against it to tell a lost link
 * from a stopped one.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.control.network.NetworkManager.ConnectionState
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.google.protobuf.CodedOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Keeps the Bluetooth (SPP) socket to the box: bonds, connects, writes the requests and reads the
 * responses, which it hands to [ResponseManager]. Each change goes to [mHandler].
 */
@SuppressLint("MissingPermission")
internal class BluetoothManager(private val mHandler: Handler, val pingType: NetworkManager.PingType) {
    /** The least time between a failed or lost connection and the next attempt, in ms. */
    var customReconnectInterval: Long = 7000
    /**
     * Volatile because connect, stop, write and the reader thread use it from different threads.
     */
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * Zero until the first failure, so the first connect never waits.
     */
    private var lastFailure = 0L

    private fun setState(state: ConnectionState) {
        NetworkManager.getInstance().mConnState = state
    }

    fun doBondDevice(device: BluetoothDevice) {
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            return onBondStateChanged(device, BluetoothDevice.BOND_BONDED)
        }
        setState(ConnectionState.STATE_BONDING)
        if (!device.createBond()) {
            setState(ConnectionState.STATE_UNBONDED)
        }
    }

    /** Called with each bond state of [device] that the system broadcasts. */
    fun onBondStateChanged(device: BluetoothDevice, bondState: Int) {
        if (bondState == BluetoothDevice.BOND_BONDED) {
            setState(ConnectionState.STATE_BONDED)
            mHandler.obtainMessage(ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE.code,
                    ConnectionState.STATE_BONDED.ordinal, 0, device).sendToTarget()
        } else if (bondState == BluetoothDevice.BOND_NONE && NetworkManager.getInstance().mConnState == ConnectionState.STATE_BONDING) {
            // Reached only for BOND_NONE while a bond was being made; other states leave
            // mConnState alone.
            setState(ConnectionState.STATE_UNBONDED)
        }
    }

    @Synchronized
    fun connect(device: BluetoothDevice, secure: Boolean) {
        // Example: a failure at 10000 ms with the 7000 ms interval makes a call at 12000 ms sleep
        // 5000 ms, and it sleeps while holding the lock.
        val wait = lastFailure + customReconnectInterval - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        setState(ConnectionState.STATE_CONNECTING)
        val s: BluetoothSocket
        try {
            s = if (secure) device.createRfcommSocketToServiceRecord(SPP_UUID) else device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery slows a connection attempt, so it is stopped before connecting.
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            try {
                s.connect()
            } catch (e: IOException) {
                // The half-open socket is closed, then the error is rethrown so the outer catch
                // records the failure.
                try { s.close() } catch (x: IOException) {}
                throw e
            }
        } catch (e: IOException) {
            lastFailure = System.currentTimeMillis()
            setState(ConnectionState.STATE_DISCONNECTED)
            mHandler.obtainMessage(ECGConstants.ErrorMessages.CONNECTION_ERROR.code, device).sendToTarget()
            return
        }
        socket = s
        setState(ConnectionState.STATE_CONNECTED)
        mHandler.obtainMessage(ECGConstants.AssertMessages.CONNECTION_DONE.code, device).sendToTarget()
        // The reader gets this socket instance so it can later check whether the field still
        // points to it.
        Thread({ read(s, device) }, "ECG-BT-reader").start()
    }

    private fun read(s: BluetoothSocket, device: BluetoothDevice) {
        try {
            while (true) {
                // parseDelimitedFrom returns null at a clean end of stream, which ends the loop
                // just as an IOException does.
                ResponseManager.onResponse(ECGHttpOverBT.ECGHttpOverBTResponse.parseDelimitedFrom(s.inputStream) ?: break)
            }
        } catch (e: IOException) {
        }
        // A socket that stop() closed is no loss.
        if (socket === s) {
            socket = null
            try { s.close() } catch (e: IOException) {}
            lastFailure = System.currentTimeMillis()
            setState(ConnectionState.STATE_DISCONNECTED)
            mHandler.obtainMessage(ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code, device).sendToTarget()
        }
    }

    /** Writes [data] as one length-delimited packet; a failed write fails the request [requestID]. */
    fun write(requestID: Int, data: ByteArray) {
        val s = socket
        try {
            if (s == null) throw IOException("not connected")
            // Locking on the socket keeps the length prefix and body of concurrent writes from
            // interleaving.
            synchronized(s) {
                val out = s.outputStream
                // A 32-bit varint takes at most 5 bytes; a 300-byte packet gets a 2-byte prefix.
                val header = CodedOutputStream.newInstance(out, 5)
                header.writeUInt32NoTag(data.size)
                header.flush()
                out.write(data)
                out.flush()
            }
        } catch (e: IOException) {
            ResponseManager.fail(requestID, ECGConstants.Outcome().apply {
                code = ECGConstants.ErrorMessages.CONNECTION_ERROR.code
                description = ECGConstants.ErrorMessages.CONNECTION_ERROR.description
            })
        }
    }

    fun stop() {
        val s = socket
        // Clearing the field first makes the reader treat the close as intended, so no loss is
        // reported and lastFailure is unchanged.
        socket = null
        try { s?.close() } catch (e: IOException) {}
        setState(ConnectionState.STATE_DISCONNECTED)
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
