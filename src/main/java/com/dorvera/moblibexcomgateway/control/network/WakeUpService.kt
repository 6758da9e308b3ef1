/*
 * Wakes up Bluetooth LE devices by opening a GATT connection to each one and reporting every
 * connection state change to one stored callback. initialize() must succeed before any wakeUpPCM
 * call. Each wakeUpPCM call first tears down earlier connections. It then either connects straight
 * to the given devices or scans for advertisers that match the requested names, using the API 21+
 * scanner or the older adapter scan below that. A scan stops after 30 seconds, and all open
 * connections are dropped with it. The name set, filters, connection map and callback are shared
 * with the scan and GATT callback threads, which mostly lock the object's monitor.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.NotInitializedException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

@SuppressLint("StaticFieldLeak")
object WakeUpService {
    /**
     * Holds the context from the latest initialize call. It is used to open GATT connections and,
     * below API 21, to reach the UI thread.
     */
    private lateinit var mContext: Context
    private val LOG_TAG = WakeUpService::class.java.simpleName

    private val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * A Handler built with no Looper binds to the thread that first touches WakeUpService, and
     * construction fails if that thread has none. The 30-second scan timeouts run on that thread.
     */
    private val handler = Handler()

    private var scanFilters: MutableList<ScanFilter> = mutableListOf()
    private var gattConnections: MutableMap<String, BluetoothGatt> = mutableMapOf()
    /**
     * Names still awaited in the current wake-up. Each match is removed, so a device is connected
     * at most once per call.
     */
    private var mDeviceNames: MutableSet<String> = mutableSetOf()

    private var scanSettings: ScanSettings? = null
    private var mLEScanner: BluetoothLeScanner? = null

    /**
     * One callback serves every device of the current call. A later wakeUpPCM call replaces it,
     * and disconnectAll leaves it in place.
     */
    private var mWakeupWithDeviceCallback: ((ECGResult<Outcome, String>) -> Unit)? = null

    // BleScanCallback on API 21+, ScanCallbackApi20 below
    private var mScanCallBack: Any

    /**
     * Becomes true only after initialize finds BLE support. While it is false, ensureInitialized
     * throws NotInitializedException.
     */
    private var initialized = false

    private fun ensureInitialized() {
        if (!initialized) throw NotInitializedException("You need to initialize this module before use it. Please call initialize() method.")
    }

    @Synchronized
    internal fun disconnectAll() {
        gattConnections.forEach {
            it.value.close(); it.value.disconnect()
        }
        gattConnections.clear()
        mDeviceNames.clear()
        scanFilters.clear()
    }

    /**
     * Runs on first access to the object and picks the callback type by API level. mScanCallBack
     * is typed Any because BleScanCallback only exists from API 21, and later casts rely on the
     * choice made here.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
            mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
            mScanCallBack = BleScanCallback()
        } else {
            mScanCallBack = ScanCallbackApi20()
        }
    }

    @Synchronized
    fun initialize(context: Context): ECGResult<Outcome, Unit> {
        val result = Outcome()
        this.mContext = context
        if (!initialized) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                result.code = ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
                result.description = ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
                return ECGResult(result)
            }
            initialized = true
        }
        result.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
        result.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
        return ECGResult(result)
    }

    fun wakeUpPCM(deviceName: String, callback: (ECGResult<Outcome, String>) -> Unit) =
            wakeUpPCM(arrayOf(deviceName), callback)

    @SuppressLint("NewApi")
    @RequiresPermission(value = "android.permission.ACCESS_COARSE_LOCATION")
    fun wakeUpPCM(deviceNames: Array<String>, callback: (ECGResult<Outcome, String>) -> Unit) {
        ensureInitialized()
        // disconnectAll runs before the empty check. An empty array still drops earlier
        // connections but never invokes the callback.
        disconnectAll()

        if (deviceNames.isEmpty()) return

        // The set is replaced under the lock because scan callbacks read it and remove from it on
        // other threads.
        synchronized(this) { this.mDeviceNames = deviceNames.toMutableSet() }
        mWakeupWithDeviceCallback = callback

        // A missing adapter or disabled Bluetooth is reported through the callback, and no scan is
        // started.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled) {
                val result = Outcome()
                result.code = ErrorMessages.BT_IS_OFF_ERROR.code
                result.description = ErrorMessages.BT_IS_OFF_ERROR.description
                mWakeupWithDeviceCallback?.invoke(ECGResult(result))
                return
            }
        } else {
            val result = Outcome()
            result.code = ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
            result.description = ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
            mWakeupWithDeviceCallback?.invoke(ECGResult(result))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Builds one filter per name, each requiring manufacturer data under id 0xffff equal
            // to the name's UTF-8 bytes. onScanResult then matches on the advertised device name
            // instead.
            scanFilters = deviceNames.map { ScanFilter.Builder().setManufacturerData(0xffff, it.toByteArray()).build() }.toMutableList()
            mLEScanner = mBluetoothAdapter?.bluetoothLeScanner
            doAsync {
                scanLeDevice(mScanCallBack as BleScanCallback, 30000)
            }
        }

        // LOLLIPOP is API 21 and KITKAT_WATCH is API 20, so exactly one of the two scan branches
        // runs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            doAsync {
                scanLeDeviceApi20AndLower(mScanCallBack as? ScanCallbackApi20, 30000)
            }
        }
    }

    /**
     * Connects directly to each given device, with no scan and no timeout. An empty array only
     * clears earlier connections.
     */
    fun wakeUpPCM(devices: Array<BluetoothDevice>, callback: (ECGResult<Outcome, String>) -> Unit) {
        ensureInitialized()
        disconnectAll()

        mWakeupWithDeviceCallback = callback

        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled) {
                val result = Outcome()
                result.code = ErrorMessages.BT_IS_OFF_ERROR.code
                result.description = ErrorMessages.BT_IS_OFF_ERROR.description
                mWakeupWithDeviceCallback?.invoke(ECGResult(result))
                return
            }
            for (device in devices) {
                connectToGatt(device)
            }
            return
        }

        val result = Outcome()
        result.code = ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
        result.description = ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
        mWakeupWithDeviceCallback?.invoke(ECGResult(result))
    }

    fun getInstance(): WakeUpService = this

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class BleScanCallback : ScanCallback() {
        /**
         * Every scan failure code is reported as the same error, and then the scanner is stopped
         * and all state is cleared.
         */
        override fun onScanFailed(errorCode: Int) {
            val result = Outcome()
            result.code = ErrorMessages.CANNOT_START_BTLE_SCAN_ERROR.code
            result.description = ErrorMessages.CANNOT_START_BTLE_SCAN_ERROR.description
            mWakeupWithDeviceCallback?.invoke(ECGResult(result))
            mLEScanner?.stopScan(mScanCallBack as BleScanCallback)
            disconnectAll()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Locks the same monitor as the @Synchronized methods, so the check, removal and
            // connection happen as one step. The first result for a name connects; repeats are
            // ignored because the name is already gone. A null device name never matches.
            synchronized(WakeUpService) {
                if (mDeviceNames.contains(result.device.name)) {
                    mDeviceNames.remove(result.device.name)
                    connectToGatt(result.device)
                }
            }
        }
    }

    class ScanCallbackApi20 : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
            if (scanRecord == null)
                return

            // Takes bytes 2–3 and 4–8 of the raw record. copyOfRange throws if the record is
            // shorter than 9 bytes. The five id bytes are decoded as UTF-8, so only requested
            // names that encode to five bytes can match here.
            val manifacturerDataBytes = scanRecord.copyOfRange(2, 4)
            val deviceIdBytes = scanRecord.copyOfRange(4, 9)

            val deviceId = String(deviceIdBytes, Charsets.UTF_8)

            // Both header bytes must equal -1 as a signed byte, that is 0xFF.
            val anifacturerDataHeaderOk = manifacturerDataBytes.first() == (-1).toByte() && manifacturerDataBytes.last() == (-1).toByte()
            // remove returns true only if the id was still awaited. The id is removed before the
            // header result is used, so a matching id is consumed even when the header fails.
            val bluetoothFilterOk = synchronized(WakeUpService) { mDeviceNames.remove(deviceId) }

            if (anifacturerDataHeaderOk and bluetoothFilterOk) {
                // The connection is posted to the UI thread through Anko's runOnUiThread on the
                // stored context.
                mContext.runOnUiThread {
                    connectToGatt(device)
                }
            }
        }
    }

    @Synchronized
    private fun connectToGatt(device: BluetoothDevice) {
        // API 23+ forces the LE transport, while earlier versions use the platform default.
        // Entries are keyed by address, so reconnecting the same address overwrites the entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gattConnections[device.address] = device.connectGatt(mContext, false, GattCallback(), BluetoothDevice.TRANSPORT_LE)
        } else {
            gattConnections[device.address] = device.connectGatt(mContext, false, GattCallback())
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun scanLeDevice(callback: ScanCallback, scanPeriod: Int?) {
        ensureInitialized()

        // scanPeriod only decides whether a stop is scheduled. The delay is fixed at 30000 ms
        // whatever value is passed, and both callers pass 30000.
        if (scanPeriod != null) {
            // Stops scanning after a pre-defined scan period.
            mLEScanner?.stopScan(callback)
            mLEScanner?.startScan(scanFilters, scanSettings, callback)

            // removeCallbacksAndMessages(null) drops every pending task on the shared handler, so
            // a timeout left from an earlier wake-up cannot cut the new scan short.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                mLEScanner?.stopScan(callback)
                // The timeout's disconnectAll also closes every connection opened during the scan.
                disconnectAll()

            }, 30000L)
        } else {
            mLEScanner?.stopScan(callback)
            mLEScanner?.startScan(scanFilters, scanSettings, callback)
        }
    }

    /**
     * Same stop, start and timeout sequence through the adapter's legacy scan. It uses no filters,
     * so all matching happens in onLeScan.
     */
    private fun scanLeDeviceApi20AndLower(callback: ScanCallbackApi20?, scanPeriod: Int?) {
        ensureInitialized()

        if (scanPeriod != null) {
            mBluetoothAdapter?.stopLeScan(callback)
            mBluetoothAdapter?.startLeScan(callback)

            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                mBluetoothAdapter?.stopLeScan(callback)
                disconnectAll()
            }, 30000L)
        } else {
            mBluetoothAdapter?.stopLeScan(callback)
            mBluetoothAdapter?.startLeScan(callback)
        }
    }

    @Synchronized
    private fun disconnectGatt(address: String) {
        if (gattConnections[address] != null) {
            gattConnections[address]?.close()
        }
        if (gattConnections[address] != null) {
            gattConnections[address]?.disconnect()
        }
    }

    private class GattCallback : BluetoothGattCallback() {

        /**
         * On connect the callback gets success with the device name. On disconnect it gets an
         * error with a null name. Other states send nothing.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if(mWakeupWithDeviceCallback != null) {
                        val result = Outcome()
                        result.code = AssertMessages.ECG_SUCCESS.code
                        result.description = AssertMessages.ECG_SUCCESS.description
                        val outcome = ECGResult(result,gatt.device.name)
                        // Invoking a present callback returns Unit, so null here means the
                        // callback became null between the check and the call.
                        if(mWakeupWithDeviceCallback?.invoke(outcome) == null)
                            Log.w(LOG_TAG, "Callback was null for STATE_CONNECTED")
                    } else {
                        Log.w(LOG_TAG,"Callback was null for STATE_CONNECTED")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if(mWakeupWithDeviceCallback != null) {
                        val result = Outcome()
                        result.code = ErrorMessages.ECG_ERROR.code
                        result.description = ErrorMessages.ECG_ERROR.description
                        val outcome = ECGResult(result,null)
                        if(mWakeupWithDeviceCallback?.invoke(outcome) == null)
                            Log.w(LOG_TAG, "Callback was null for STATE_DISCONNECTED")
                    } else {
                        Log.w(LOG_TAG,"Callback was null for STATE_DISCONNECTED")
                    }
                }
                else -> {
                }
            }

            // Runs after every state change, including a successful connect, so the GATT is
            // released right after the callback is told.
            disconnectGatt(gatt.device.address)
        }
    }
}
