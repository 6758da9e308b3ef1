package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.control.authentication.AuthenticationManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import com.dorvera.moblibexcomgateway.model.NotInitializedException
import com.google.protobuf.Any
import com.dorvera.ecgpcmstatus.ECGPcmStatus
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import okhttp3.Request
import org.jetbrains.anko.doAsync
import kotlin.concurrent.timerTask

/**
 * This class is a singleton for managing the physical connection and sending to outside of
 * the application the results obtained from the response manager.
 */
class NetworkManager private constructor() {
    /**
     * In this map are kept the listeners for those who need bluetooth connection status changes
     */
    protected val onBluetoothDevicesManagerChangeListeners: HashMap<String, OnBluetoothDevicesManagerChange> =
            HashMap()

    /**
     * Passed to BluetoothManager by initialize(). The default is NEVER.
     */
    enum class PingType {
        /**
         * Never ping the pcm
         */
        NEVER,
        /**
         * Always ping the pcm
         */
        EVER,

        /**
         * Ping the pcm only when the application is in FOREGROUND
         */
        FOREGROUND_ONLY
    }

    /**
     * This is the Bluetooth manager. It is the object that manage the Bluetooth connection status (bond, connect, disconnect...)
     */
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * This is the Bluetooth DevicesManager. It is the object that manage the discovery process
     * and the paired devices list.
     */
    private lateinit var bluetoothDeviceManager: BluetoothDevicesManager
    /**
     * This is the callback method added to the pair method to be notified when the pairing occurs
     */
    private var pairingResponseCallback: ((ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit)? = null
    /**
     * This is the callback method added to the connect method to be notified when the connection occurs
     */
    private var connectResponseCallback: ((ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit)? = null
    /**
     * This application name is used to retrieve information about status to the PCM.
     */
    lateinit var appName: String

    /**
     * This client is used for intercepting all the requests for HTTP requests.
     * It will intercept all the requests and send them through the BT.
     */
    private var webViewClient: WebViewClient? = null

    /**
     * This represents the possible connection status for the app.
     *
     * @property STATE_DISCONNECTED the socket is not connected
     * @property STATE_BONDING the pairing is starting.
     * @property STATE_BONDED the socket is not connected but is paired.
     * @property STATE_UNBONDED the pairing has failed.
     * @property STATE_CONNECTING the connection it's starting
     * @property STATE_CONNECTED the socket is connected and now can be used.
     */
    enum class ConnectionState {
        STATE_DISCONNECTED, STATE_BONDING, STATE_BONDED, STATE_UNBONDED, STATE_CONNECTING, STATE_CONNECTED }

    /**
     * This variable represents the connection status to the PCM.
     * Every change is sent to the [handler] as a CONNECTION_STATE_CHANGE message.
     */
    internal var mConnState = ConnectionState.STATE_DISCONNECTED
        /**
         * Runs only on a real change; setting the current state again posts nothing.
         */
        @Synchronized set(state) {
            if (state != field) {
                "setConnState() ${field.name} -> ${state.name}"
                field = state
                // Entering DISCONNECTED clears all ResponseManager state right away, before the
                // listeners hear of it through the handler.
                if (state == ConnectionState.STATE_DISCONNECTED) {
                    ResponseManager.clearAll()
                }
                // The new state is sent as its ordinal in arg1, and the handler turns it back with
                // ConnectionState.values().
                val message = handler.obtainMessage(ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE.code)
                message.arg1 = field.ordinal
                message.sendToTarget()
            }
        }

    /**
     * This is the on connection event listener to be notified when the bluetooth connection will be established
     *
     * @property onBluetoothStatusChange this method is called when the bt changes status (ON / OFF / ...)
     * @property onBluetoothConnectionStatusChange this method is called when the bt changes connection status (see [ConnectionState])
     */
    interface OnBluetoothDevicesManagerChange {

        fun onNewDeviceDiscovered(device: BluetoothDevice)
        fun onDiscoveryStarted()
        fun onDiscoveryFinished()
        /**
         * Receives a BluetoothAdapter.STATE_* value.
         */
        fun onBluetoothStatusChange(newBluetoothStatus: Int)
        fun onBluetoothConnectionStatusChange(mConnStatus: ConnectionState)
    }

    /**
     * That's the default URL on which the PCM provide web pages (the system property
     * moblibexcomgateway.pcmUrl points it elsewhere).
     */
    private val defaultUrl = System.getProperty("moblibexcomgateway.pcmUrl", "http://192.168.249.65")
    /**
     * That's the default port for http messages.
     */
    private val defaultPort = "2020"
    /**
     * Here will be saved the request timeout defaults to 30 sec.
     */
    private val requestTimeout: Long = 30000

    /**
     * This timer Handles the timeout management for all requests.
     */
    private var timeoutTimer = Timer()

    /**
     * If the manager has been initialized
     */
    private var initialized = false
    /**
     * If not initialized we are not able to use some methods of this module.
     */
    private fun checkInitialized() {
        // Thrown by the guarded methods until initialize() has returned true.
        if (!initialized) {
            throw NotInitializedException("You need to initialize this module before use it. Please call initialize() method.")
        }
    }
    /**
     * called when the bluetooth socket connection status changes.
     */
    private val handler = Handler(Handler.Callback { msg ->
        if (msg.what == ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE.code) {
            tag + "::BTConnStateHandler"
            "Connection connState changed " + ConnectionState.values()[msg.arg1]
            // Relies on arg1 holding a ConnectionState ordinal, as set in the mConnState setter.
            val connState = ConnectionState.values()[msg.arg1]
            when (connState) {
                ConnectionState.STATE_DISCONNECTED -> {
                    bluetoothDeviceManager.updateConnectedDevice(null)
                }
                ConnectionState.STATE_BONDING -> tag
                ConnectionState.STATE_BONDED -> {
                    // This branch acts only when the message carries the device in obj. State
                    // changes posted by the mConnState setter carry no obj, so they only reach the
                    // listeners.
                    if (msg.obj != null) {
                        bluetoothDeviceManager.updatePairedDevice(msg.obj as? BluetoothDevice)
                        pairingResponseCallback?.invoke(ECGResult(
                                outcome = ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                                extra = (msg.obj as? BluetoothDevice)
                        ))
                    }
                }
                // A failed pairing reports PAIRING_ERROR with an empty description and the
                // previous connected device as extra.
                ConnectionState.STATE_UNBONDED -> {
                    bluetoothDeviceManager.updatePairedDevice(null)
                    pairingResponseCallback?.invoke(ECGResult(
                            outcome = ECGConstants.Outcome().apply {
                                code = ECGConstants.ErrorMessages.PAIRING_ERROR.code
                                description = ""
                            },
                            extra = bluetoothDeviceManager.previousConnectedDevice
                    ))
                }
                ConnectionState.STATE_CONNECTING -> tag
                ConnectionState.STATE_CONNECTED -> tag
            }
            // Listeners are told of every state, including those with no work of their own above,
            // after that work is done.
            val values = onBluetoothDevicesManagerChangeListeners.values
            for (listener in ArrayList(values)) {
                // A listener that throws NullPointerException is removed from the map and not
                // called again.
                try {
                    listener.onBluetoothConnectionStatusChange(connState)
                } catch (e: NullPointerException) {
                    tag + "::BTConnStateHandler"
                    values.remove(listener)
                }

            }
        } else if (msg.what == ECGConstants.AssertMessages.CONNECTION_DONE.code) {
            tag + "::BTConnStateHandler"
            "Connection done " + (msg.obj as BluetoothDevice).name
            // The connected device is recorded at once, but success is reported only after
            // PCM_STABILIZATION_DELAY (2000 ms), from a new Timer thread rather than the handler
            // thread.
            if (msg.obj != null && msg.obj is BluetoothDevice) {
                val device = msg.obj as BluetoothDevice
                bluetoothDeviceManager.updateConnectedDevice(device)
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        // Wait for the PCM to stabilize before notifying the connection
                        connectResponseCallback?.invoke(ECGResult(
                                outcome = ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                                extra = device
                        ))
                    }
                }, PCM_STABILIZATION_DELAY)
            }
        } else if (msg.what == ECGConstants.ErrorMessages.CONNECTION_ERROR.code) {
            tag + "::BTConnStateHandler"
            "Connection ERROR " + (msg.obj as BluetoothDevice).name
            if (msg.obj != null && msg.obj is BluetoothDevice) {
                val device = msg.obj as BluetoothDevice
                connectResponseCallback?.invoke(ECGResult(
                        outcome = ECGConstants.Outcome().apply {
                            code = ECGConstants.ErrorMessages.CONNECTION_ERROR.code
                            description = ECGConstants.ErrorMessages.CONNECTION_ERROR.description
                        },
                        extra = device
                ))
            }
        } else if (msg.what == ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code) {
            tag + "::BTConnStateHandler"
            "Connection LOST " + (msg.obj as BluetoothDevice).name
            if (msg.obj != null && msg.obj is BluetoothDevice) {
                val device = msg.obj as BluetoothDevice
                // A lost connection is delivered to the connect callback too, so after a
                // multi-device doConnect the retry wrapper is still installed and a later loss
                // counts as a failed attempt and starts a new one.
                connectResponseCallback?.invoke(ECGResult(
                        outcome = ECGConstants.Outcome().apply {
                            code = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code
                            description = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.description
                        },
                        extra = device
                ))

            }
        } else if (msg.what == ECGConstants.AssertMessages.BT_STATE_CHANGE.code) {
            // The adapter state comes as a boxed Int in obj (a BluetoothAdapter.STATE_* value),
            // not in arg1.
            val BTstate = msg.obj as Int

            when (BTstate) {
                BluetoothAdapter.STATE_OFF -> tag
                BluetoothAdapter.STATE_TURNING_OFF -> tag
                BluetoothAdapter.STATE_ON -> tag
                BluetoothAdapter.STATE_TURNING_ON -> tag
            }

            val values = onBluetoothDevicesManagerChangeListeners.values

            for (listener in ArrayList(values)) {
                try {
                    listener.onBluetoothStatusChange(BTstate)
                } catch (e: NullPointerException) {
                    tag + "::BTConnStateHandler"
                    values.remove(listener)
                }

            }
        } else {
            tag + "::BTConnStateHandler"
        }

        // Every message counts as handled, unknown ones included.
        true
    })

    /**
     * Closes the web socket [webSocketID] and removes its response handler.
     */
    @Synchronized
    internal fun closeWebSocket(webSocketID: Int) {
        "Closing WebSocket ID:[$webSocketID]"

        // The response handler and the active entry are removed before the close request is sent,
        // so frames still arriving for this socket find no handler.
        val websocketReqID = ResponseManager.getWebSocketRequestID(webSocketID)
        if (websocketReqID != null) {
            ResponseManager.removeResponseHandler(websocketReqID)
        }
        ResponseManager.removeActiveWebSocket(webSocketID)

        // The close result is only logged. performRequest schedules no timeout for socket close
        // requests.
        performRequest(
                BTPacketManager.createECGOverBTCloseWebSocketRequest(webSocketID),
                { result ->
                    tag
                    "${result.outcome.code}: ${result.outcome.description}"
                })
    }


    /**
     * This is the companion object and it's used to manage the Singleton.
     */
    companion object {
        private val tag = NetworkManager::class.java.simpleName

        /**
         * This is done for the synchronization
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: NetworkManager? = null

        /**
         * This is the time required for the PCM to stabilize itself after connection to the phone
         */
        const val PCM_STABILIZATION_DELAY = 2000L

        /**
         * Singleton constructor for synchronization.
         * Use this method to obtain the instance of the NetworkManager.
         *
         * @returns an instance of [NetworkManager]
         */
        @Synchronized
        fun getInstance(): NetworkManager {
            // The constructor builds handler on the calling thread's Looper, so the first call
            // must come from a thread that has one.
            if (instance == null) {
                instance = NetworkManager()
            }
            return instance!!
        }
    }

    /**
     * Connects to the given device.
     *
     * @property device The BluetoothDevice you want to connect to
     * @property callback the callBack closure called when the connection response is received
     * @property secure passed to [BluetoothManager.connect]
     * @property reconnectInterval the custom reconnect interval of the [BluetoothManager]
     */
    @Synchronized
    fun doConnect(device: BluetoothDevice, callback: (ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit, secure: Boolean = false, reconnectInterval: Long = 7*1000) {
        "Trying to connect to device: ${device.name} ${device.address}"
        // Only one connect callback is kept. A later doConnect replaces the earlier one's
        // callback.
        checkInitialized()
        this.connectResponseCallback = callback
        // The default reconnect interval is 7 * 1000 = 7000 ms.
        this.bluetoothManager.customReconnectInterval = reconnectInterval
        bluetoothDeviceManager.userSelectedDevice = device

        // Returns at once. The result arrives through the handler messages.
        doAsync {
            bluetoothManager.connect(device, secure)
        }
    }

    /**
     * Connects to the first paired device whose name is in [devices], trying again on failure
     * until [maxAttempts] is exceeded.
     */
    @Synchronized
    fun doConnect(devices: Array<String>, maxAttempts: Int, callback: (ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit) {
        // Attempts are counted from 0 while attempt <= maxAttempts, so maxAttempts = 2 allows
        // three connection tries (0, 1, 2), and the next failure reports
        // MAXIMUM_ATTEMPTS_REACHED_ERROR.
        internalDoConnect(null, devices, 0, maxAttempts, callback)
    }

    @Synchronized
    private fun internalDoConnect(device: BluetoothDevice?, devices: Array<String>, attempt: Int, maxAttempts: Int, callback: (ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit) {
        // Every result, failures included, is forwarded to the caller before a retry is started,
        // so the caller sees each failed attempt and then the final one.
        val innerOnResponseReceived: (ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit = { result ->
            callback(result)
            if (result.outcome.code != ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                // The device is passed through unchanged, so starting from the public entry point
                // each retry scans the paired devices by name again.
                internalDoConnect(device, devices, attempt + 1, maxAttempts, callback)
            }
        }

        if (attempt <= maxAttempts) {
            // While a connection is in progress or established nothing is done and the callback is
            // never called.
            if (getInstance().pcmConnectionStatus != ConnectionState.STATE_CONNECTING &&
                    getInstance().pcmConnectionStatus != ConnectionState.STATE_CONNECTED) {
                if (device == null) {
                    val pairedDevices = getInstance().pairedDevices
                    // The paired list is scanned in its own order, and the first device whose name
                    // exactly equals any entry of devices is chosen.
                    if (getInstance().isBluetoothHWEnabled() && !pairedDevices.isEmpty()) {
                        var found = false
                        for (d in pairedDevices) {
                            for (name in devices) {
                                if (d.name == name) {
                                    getInstance().stopBTDevicesDiscovery()
                                    getInstance().doConnect(d, innerOnResponseReceived)
                                    found = true
                                    break
                                }
                            }
                            if (found) {
                                return
                            }
                        }
                        // When Bluetooth is on and devices are paired but none matches, this
                        // returns without calling the callback.
                        return
                    }
                    // These failures call the callback directly, not through the retry wrapper, so
                    // they are not retried. They are checked in order: no adapter, then Bluetooth
                    // off, then an empty paired list.
                    if (BluetoothAdapter.getDefaultAdapter() == null) {
                        callback(ECGResult(
                                outcome = ECGConstants.Outcome().apply {
                                    code = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
                                    description = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
                                }
                        ))
                    } else if (!getInstance().isBluetoothHWEnabled()) {
                        callback(ECGResult(
                                outcome = ECGConstants.Outcome().apply {
                                    code = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.code
                                    description = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.description
                                }
                        ))
                    } else {
                        callback(ECGResult(
                                outcome = ECGConstants.Outcome().apply {
                                    code = ECGConstants.ErrorMessages.NO_PAIRED_DEVICES_ERROR.code
                                    description = ECGConstants.ErrorMessages.NO_PAIRED_DEVICES_ERROR.description
                                }
                        ))
                    }
                } else {
                    getInstance().doConnect(device, innerOnResponseReceived)
                }
            }
        } else {
            // Also reached at once when maxAttempts is negative.
            callback(ECGResult(
                    outcome = ECGConstants.Outcome().apply {
                        code = ECGConstants.ErrorMessages.MAXIMUM_ATTEMPTS_REACHED_ERROR.code
                        description = ECGConstants.ErrorMessages.MAXIMUM_ATTEMPTS_REACHED_ERROR.description
                    }
            ))
        }
    }

    /**
     * Closes all the active web sockets and disconnects from the PCM.
     */
    fun doDisconnect() {
        checkInitialized()
        // Each close request is queued before the maps are cleared and before the Bluetooth
        // manager is stopped.
        for (webSocketID in ResponseManager.allActiveWebSocketID) {
            closeWebSocket(webSocketID)
        }

        ResponseManager.clearWebSocketMaps()

        try {
            // The timer is replaced before it is cancelled, because a cancelled java.util.Timer
            // rejects new tasks. Cancelling discards every pending timeout, so requests still in
            // flight get no TIMEOUT_ERROR.
            val oldTimer = timeoutTimer
            timeoutTimer = Timer()
            oldTimer.cancel()
        } catch (e: Exception) {
            Log.getStackTraceString(e)

        }

        // During bonding the Bluetooth manager is left running.
        if (pcmConnectionStatus != ConnectionState.STATE_BONDING) {

            bluetoothManager.stop()
        }

        return

    }

    /**
     * This method needs to be called by a new object just after it has been created.
     *
     * @property context This is the application context.
     * @property appName This is the application name. (used in performing HTTP requests to the PCM)
     * @property pingType This parameter let you choose the strategy for pinging the pcm. Default is NEVER
     * @property authToken This parameter is needed to proceed a real login. The token will be used for subscribing to webservices and publish messages into.
     * @return This method returns true if the module it's not already initialized, if the module it's already initialized then nothing will be done and this method returns false.
     */
    @Synchronized
    fun initialize(context: Context, appName: String, pingType: NetworkManager.PingType = NetworkManager.PingType.NEVER, authToken: String? = null): Boolean {
        // A second call returns false and ignores all its arguments, including a new context,
        // pingType or token.
        if (!initialized) {
            this.appName = appName
            // A null token keeps whatever token AuthenticationManager already holds.
            if (authToken != null) {
                AuthenticationManager.authToken = authToken
            }
            // The Bluetooth manager posts its state messages to the same handler.
            bluetoothManager = BluetoothManager(mHandler = handler, pingType = pingType)

            // The device manager receives the listener map itself, so listeners added here are the
            // ones it notifies.
            bluetoothDeviceManager = BluetoothDevicesManager(context, bluetoothManager, handler, onBluetoothDevicesManagerChangeListeners)

            initialized = true
            return true
        }
        return false

    }

    /**
     * This method need to be called every time your activity / fragment needs to receive events about
     * bluetooth hardware change status and bluetooth socket status change.
     * You can remove your subscription with the following method :
     * #unregisterBTReceiver()
     */
    fun registerBTReceiver() {
        checkInitialized()
        bluetoothDeviceManager.registerReceiver()
    }

    /**
     * This method needs to be called every time you wants to stop receiving events about
     * bluetooth hardware change status and bluetooth socket status change.
     */
    fun unregisterBTReceiver() {
        checkInitialized()

        bluetoothDeviceManager.unregisterReceiver()
    }

    /**
     *
     * The returned client sends the requests of the WebView through [performHttpRequest].
     *
     * @returns The WebViewClient.
     */
    fun getWebViewClient(callback: (ECGResult<Int, Void>) -> Unit): WebViewClient {
        // The client is built once and cached. Later calls return it unchanged, and the callback
        // they pass is never used.
        checkInitialized()

        /**
         * From API 21 on the client uses the WebResourceRequest callbacks, below it uses the URL ones.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webViewClient == null) {

            webViewClient = object : WebViewClient() {


                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    tag
                    "Url loading... ${request?.url}"
                    // Returning true stops the WebView from navigating to PCM URLs itself. Other
                    // URLs load normally.
                    return request?.url.toString().startsWith(getDefaultUrlString())
                }

                override fun onLoadResource(view: WebView?, url: String?) {
                    tag
                    "Resource loading... $url"
                    super.onLoadResource(view, url)
                }

                @RequiresApi(Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    tag
                    "${error.errorCode}: ${error.description}"
                    // outcome is the platform WebViewClient error code.
                    callback(ECGResult(outcome = error.errorCode))
                }

                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    tag
                    "${errorResponse.statusCode}"
                    // outcome is the HTTP status, for example 404.
                    callback(ECGResult(outcome = errorResponse.statusCode))
                }

                // Performs the request of the WebView through the BT and waits for the response.
                @RequiresApi(21)
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {

                    var ret: WebResourceResponse? = null


                    // Locks on the client object, so intercepted requests go out one at a time.
                    synchronized(this) {
                        var u: Uri? = null
                        try {
                            u = request?.url

                            val httpRequestBuilder = Request.Builder()
                            tag
                            "Request going... ${request?.method} $u"
                            request?.requestHeaders?.let { requestHeaders ->
                                var i = 1
                                for ((key, value) in requestHeaders) {
                                    "[$i]:: $key : $value"
                                    httpRequestBuilder.addHeader(key, value)
                                    i++
                                }
                            }
                            // A URI that java.net.URL rejects throws MalformedURLException. ret
                            // then stays null and the WebView loads the resource itself.
                            httpRequestBuilder.url(URL(u.toString()))
                            // request must be non-null here, since method is dereferenced with !!.
                            performHttpRequest(httpRequestBuilder.build(), request?.method!!) { callbackResult ->
                                ret = ResponseManager.HttpWebViewResponseHandler().handle(callbackResult)
                            }
                            // Blocks the WebView's request thread, polling every 1 ms, until the
                            // response callback assigns a non-null response or the request timeout passes.
                            val deadline = System.currentTimeMillis() + getDefaultRequestTimeout()
                            while (ret == null && System.currentTimeMillis() < deadline) {
                                Thread.sleep(1)
                            }
                            if (ret == null) {
                                ret = ResponseManager.HttpWebViewResponseHandler().handle(ECGResult(
                                        outcome = ECGConstants.Outcome().apply {
                                            code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                                            description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                                        },
                                        extra = null
                                ))
                            }
                        } catch (e: MalformedURLException) {
                            tag
                            "Malformed URL Exception: $u"
                        }

                        tag
                        "Loading response into the WebView, statusCode: ${ret?.statusCode}"
                    }
                    return ret
                }

                override fun onPageFinished(view: WebView, url: String) {
                    tag
                    callback(ECGResult(
                            outcome = ECGConstants.AssertMessages.MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code
                    ))
                }
            }
        } else if (webViewClient == null) {

            // Below API 21 every intercepted request is sent as GET with no headers copied.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    tag
                    "Url loading... $url"
                    return url.startsWith(getDefaultUrlString())
                }

                override fun onLoadResource(view: WebView?, url: String?) {
                    tag
                    super.onLoadResource(view, url)
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    tag
                    "$failingUrl\t$errorCode: $description"
                    callback(ECGResult(
                            outcome = errorCode,
                            extra = null
                    ))
                }

                // Performs the request of the WebView through the BT and waits for the response.
                @Synchronized
                override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {

                    tag
                    // The legacy variant locks on the client via @Synchronized and waits for the
                    // response in the same way.
                    var ret: WebResourceResponse? = null
                    try {
                        val httpRequestBuilder = Request.Builder()
                        tag
                        "Request going... $url"
                        httpRequestBuilder.url(url)

                        performHttpRequest(httpRequestBuilder.build(), "GET") { callbackResult ->
                            ret = ResponseManager.HttpWebViewResponseHandler().handle(callbackResult)
                        }
                        while (ret == null) {
                            Thread.sleep(1)
                        }
                    } catch (e: MalformedURLException) {
                        tag
                        "Malformed URL Exception: $url"
                    }

                    tag
                    return ret
                }


                override fun onPageFinished(view: WebView, url: String) {
                    tag
                    callback(ECGResult(
                            outcome = ECGConstants.AssertMessages.MESSAGE_WEB_VIEW_DID_FINISH_LOADING.code
                    ))
                }
            }
        }

        return webViewClient as WebViewClient
    }

    /**
     * Calls the [BluetoothDevicesManager.doDiscovery] method.
     * @returns Our custom [ECGConstants.AssertMessages] status.
     */
    fun startBTDevicesDiscovery(): Int {
        checkInitialized()
        return bluetoothDeviceManager.doDiscovery()
    }

    /**
     * Calls the [BluetoothDevicesManager.stopDiscovery] method.
     * @returns The result of [BluetoothDevicesManager.stopDiscovery].
     */
    fun stopBTDevicesDiscovery(): Boolean {
        checkInitialized()
        return bluetoothDeviceManager.stopDiscovery()
    }

    /**
     * Returns the paired devices of the [BluetoothDevicesManager].
     * @returns An [ArrayList] of [BluetoothDevice].
     */
    val pairedDevices: ArrayList<BluetoothDevice> @Synchronized get() = bluetoothDeviceManager.pairedDevices

    /**
     * This method returns all the discovered devices.
     * @returns An [ArrayList] of [BluetoothDevice].
     */
    @Synchronized
    fun getDiscoveredDevices(): ArrayList<BluetoothDevice> {
        return bluetoothDeviceManager.newDiscoveredDevices
    }

    /**
     * Returns if the bluetooth hardware is enabled.
     */
    @Synchronized
    fun isBluetoothHWEnabled(): Boolean {
        return bluetoothDeviceManager.isBTHWEnabled()
    }

    /**
     * Returns the currently connected device
     * @returns The [BluetoothDevice]
     */
    val currentConnectedDevice: BluetoothDevice?
        get() {
            return bluetoothDeviceManager.currentConnectedDevice
        }

    /**
     * Returns the current paired device
     * @returns The [BluetoothDevice]
     */
    val currentPairedDevice: BluetoothDevice?
        get() {
            return bluetoothDeviceManager.currentPairedDevice
        }

    /**
     * Returns the previous paired device
     * @returns The [BluetoothDevice]
     */
    val previousPairedDevice: BluetoothDevice?
        get() {
            return bluetoothDeviceManager.previousPairedDevice
        }

    /**
     * Returns the previous connected device
     * @returns The [BluetoothDevice]
     */
    val previousConnectedDevice: BluetoothDevice?
        get() {
            return bluetoothDeviceManager.previousConnectedDevice
        }

    /**
     * Pairs this BluetoothDevice
     * @property bluetoothDevice The [BluetoothDevice]
     * @property callback called when the pairing response is received
     */
    @Synchronized
    fun doPair(bluetoothDevice: BluetoothDevice?, callback: (ECGResult<ECGConstants.Outcome, BluetoothDevice>) -> Unit) {
        checkInitialized()
        // A null device does nothing, and the callback is never called.
        if (bluetoothDevice != null) {
            "Trying to pair with device: ${bluetoothDevice.name} ${bluetoothDevice.address}"
            // Only one pairing callback is kept. The outcome arrives through the BONDED or
            // UNBONDED handler branches.
            this.pairingResponseCallback = callback
            bluetoothDeviceManager.userSelectedDevice = bluetoothDevice
            doAsync {
                bluetoothManager.doBondDevice(bluetoothDevice)
            }
        }
    }

    /**
     * Register the @listener to the Bluetooth Connection status change
     *
     * @property listener The [OnBluetoothDevicesManagerChange]
     * @return true
     */
    @Synchronized
    fun registerForConnectionEvents(listener: OnBluetoothDevicesManagerChange): Boolean {

        // The broadcast receiver is registered with the first listener and unregistered when the
        // map becomes empty. bluetoothDeviceManager must already exist, so this must be called
        // after initialize().
        if (onBluetoothDevicesManagerChangeListeners.isEmpty()) {
            bluetoothDeviceManager.registerReceiver()
        }

        // Listeners are keyed by toString(): registering the same listener twice keeps one entry,
        // and two listeners with equal strings replace each other.
        onBluetoothDevicesManagerChangeListeners[listener.toString()] = listener
        "listener added: $listener"
        return true
    }

    /**
     * Unregister the @listener
     *
     * @Important Obviously remember to do-it , if NO removed then for sure someone along the line will receive some messages.
     *
     * @property listener The [OnBluetoothDevicesManagerChange]
     * @return true if the listener was removed
     */
    @Synchronized
    fun unregisterForConnectionEvents(listener: OnBluetoothDevicesManagerChange): Boolean {

        // Removal uses the same toString() key as registration.
        val removed: Boolean = onBluetoothDevicesManagerChangeListeners.remove(listener.toString()) != null

        if (removed)
            "removed listener $listener"
        else
            "listener $listener not found"

        if (onBluetoothDevicesManagerChangeListeners.isEmpty()) {
            bluetoothDeviceManager.unregisterReceiver()
        }

        return removed
    }


    /**
     * Getter of [ConnectionState]
     *
     * @property pcmConnectionStatus
     * @return mConnState [ConnectionState]
     */
    val pcmConnectionStatus: ConnectionState
        get() {

            return mConnState
        }

    /**
     * To be called when a status request wants to be sent
     *
     * @param request the HTTP request
     * @param method the HTTP method
     * @param callback called with the response
     */
    @Synchronized
    internal fun performPCMStatusRequest(request: Request, method: String, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit) {
        checkInitialized()

        // Status requests are tagged STATUS_REQUEST. performHttpRequest uses the default request
        // type.
        performRequest(BTPacketManager.httpToECGOverBTRequest(request, method, ECGHttpOverBT.ECGRequestType.STATUS_REQUEST), callback)
    }

    /**
     * To be called when a request wants to be sent
     *
     * @param request the HTTP request
     * @param method the HTTP method
     * @param callback called with the response
     */
    @Synchronized
    fun performHttpRequest(request: Request, method: String, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit) {
        checkInitialized()

        performRequest(BTPacketManager.httpToECGOverBTRequest(request, method), callback)
    }

    fun getApplicationList(callback: (ECGResult<ECGConstants.Outcome, HashMap<String, ECGPcmApplication>>) -> Unit) {
        /**
         * This will handle the request of the application list.
         */
        val applicationListHandler: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit = { outcome ->
            /**
             * If everything goes good
             */
            if (outcome.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                /**
                 * Parse the answer to an application list.
                 */
                val httpResponse = ECGPcmStatus.ECGApplicationList.parseFrom(Any.parseFrom(outcome.extra?.body).unpack(ECGHttpOverBT.ECGGenericBody::class.java).body.toByteArray())

                /**
                 * Now we've the applicationList map.
                 */
                val applicationListMap: Map<String, ECGPcmStatus.ECGApplication> = httpResponse.listMap

                // The body is unwrapped in three layers: a protobuf Any holding an ECGGenericBody,
                // whose bytes are the ECGApplicationList. Parse exceptions are not caught here.
                val pcmAppMap = HashMap<String, ECGPcmApplication>()

                /**
                 * Convert the protobuf class in to the ECGPcmApplication class.
                 */
                applicationListMap.forEach {
                    pcmAppMap[it.key] = ECGPcmApplication(
                            it.value.pathName,
                            it.value.idName,
                            it.value.isInstalled,
                            when (it.value.status) {
                                // Any status not listed, such as an unrecognized protobuf value,
                                // maps to unknown.
                                ECGPcmStatus.ECGApplicationStatus.UNKNOWN -> ECGPcmApplication.ECGPcmApplicationStatus.unknown
                                ECGPcmStatus.ECGApplicationStatus.RUNNING -> ECGPcmApplication.ECGPcmApplicationStatus.running
                                ECGPcmStatus.ECGApplicationStatus.NOT_RUNNING -> ECGPcmApplication.ECGPcmApplicationStatus.notRunning
                                ECGPcmStatus.ECGApplicationStatus.WAKEUPS_CONFIGURATION -> ECGPcmApplication.ECGPcmApplicationStatus.wakeupsConfiguration
                                ECGPcmStatus.ECGApplicationStatus.VERIFING_CONSISTENCY -> ECGPcmApplication.ECGPcmApplicationStatus.verifingConsistency
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_STARTING -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownStarting
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_ABORTED -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownAborted
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_POSTPONE -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownPostpone
                                else -> ECGPcmApplication.ECGPcmApplicationStatus.unknown
                            },
                            it.value.version
                    )
                }

                // Success carries a fresh ECG_SUCCESS outcome. On failure the transport code and
                // description are passed through with a null extra.
                callback(ECGResult(
                        outcome = ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                        extra = pcmAppMap
                ))
            } else {
                callback(ECGResult(
                        outcome = ECGConstants.Outcome().apply {
                            code = outcome.outcome.code
                            description = outcome.outcome.description
                        },
                        extra = null
                ))
            }
        }

        /**
         * Generate the HTTP GET message to the getApplicationList URL.
         */
        val httpRequestBuilder: Request.Builder = Request.Builder().url("$defaultUrl:$defaultPort/pcmstatus/applist").method("GET", null).addHeader("Accept", "application/octet-stream").addHeader("Content-Type", "application/octet-stream")

        /**
         * Send it through the appropriate channel.
         */
        performPCMStatusRequest(httpRequestBuilder.build(), httpRequestBuilder.build().method(), applicationListHandler)


    }

    /**
     * Uses appName, which is set only by initialize(). A call made before initialize fails while
     * the URL is being built.
     */
    fun getCurrentApplicationStatus(callback: (ECGResult<ECGConstants.Outcome, ECGPcmApplication?>) -> Unit) {
        /**
         * This will handle the request of the application status.
         */
        val applicationStatusHandler: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit = { outcome ->
            /**
             * If everything goes good
             */
            if (outcome.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                /**
                 * Parse the answer to an application.
                 */
                val httpResponse = ECGPcmStatus.ECGApplication.parseFrom(Any.parseFrom(outcome.extra?.body).unpack(ECGHttpOverBT.ECGGenericBody::class.java).body.toByteArray())

                // A parsed application that is not installed is reported as APP_NOT_FOUND_ERROR.
                if (httpResponse.isInstalled) {
                    /**
                     * Convert the protobuf class in to the ECGPcmApplication class.
                     */
                    val currentApplication = ECGPcmApplication(
                            httpResponse.pathName,
                            httpResponse.idName,
                            httpResponse.isInstalled,
                            when (httpResponse.status) {
                                ECGPcmStatus.ECGApplicationStatus.UNKNOWN -> ECGPcmApplication.ECGPcmApplicationStatus.unknown
                                ECGPcmStatus.ECGApplicationStatus.RUNNING -> ECGPcmApplication.ECGPcmApplicationStatus.running
                                ECGPcmStatus.ECGApplicationStatus.NOT_RUNNING -> ECGPcmApplication.ECGPcmApplicationStatus.notRunning
                                ECGPcmStatus.ECGApplicationStatus.WAKEUPS_CONFIGURATION -> ECGPcmApplication.ECGPcmApplicationStatus.wakeupsConfiguration
                                ECGPcmStatus.ECGApplicationStatus.VERIFING_CONSISTENCY -> ECGPcmApplication.ECGPcmApplicationStatus.verifingConsistency
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_STARTING -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownStarting
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_ABORTED -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownAborted
                                ECGPcmStatus.ECGApplicationStatus.SHUTDOWN_POSTPONE -> ECGPcmApplication.ECGPcmApplicationStatus.shutdownPostpone
                                else -> ECGPcmApplication.ECGPcmApplicationStatus.unknown
                            },
                            httpResponse.version
                    )

                    callback(ECGResult(
                            outcome = ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS),
                            extra = currentApplication
                    ))
                } else {
                    callback(ECGResult(
                            outcome = ECGConstants.Outcome().apply {
                                code = ECGConstants.ErrorMessages.APP_NOT_FOUND_ERROR.code
                                description = ECGConstants.ErrorMessages.APP_NOT_FOUND_ERROR.description
                            },
                            extra = null
                    ))
                }
            } else {
                callback(ECGResult(
                        outcome = ECGConstants.Outcome().apply {
                            code = outcome.outcome.code
                            description = outcome.outcome.description
                        },
                        extra = null
                ))
            }
        }

        /**
         * Generate the HTTP GET message to the application status URL.
         */
        val httpRequestBuilder: Request.Builder = Request.Builder().url("$defaultUrl:$defaultPort/pcmstatus/applist?pathName=$appName").method("GET", null).addHeader("Accept", "application/octet-stream").addHeader("Content-Type", "application/octet-stream")

        /**
         * Send it through the appropriate channel.
         */
        performPCMStatusRequest(httpRequestBuilder.build(), httpRequestBuilder.build().method(), applicationStatusHandler)


    }

    /**
     * Opens a publish web socket for the service [serviceName].
     *
     * @property serviceName The name of the service to publish to
     * @property callback called with the [ECGPublishService] or with an error
     */
    @Synchronized
    fun addPublishService(serviceName: String, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<ECGPublishService>>) -> Unit) {
        /**
         * Converts the generic response into a response with the [ECGPublishService].
         */
        val typeConverterCalback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit = { result ->
            var response: ECGResponse<ECGPublishService>? = null
            if (result.extra?.extra != null) {
                // extra.extra must be an ECGPublishService whenever it is non-null.
                response = ECGResponse(result.extra!!.body, result.extra!!.extra as ECGPublishService)
            }
            callback(ECGResult(
                    outcome = result.outcome,
                    extra = response
            ))
        }

        val webSocketResponseHandler = ResponseManager.WebSocketResponseHandler(typeConverterCalback, ECGHttpOverBT.ECGResponseType.STP_PUBLISH_RESPONSE)
        webSocketResponseHandler.socketToken = UUID.randomUUID().toString()
        webSocketResponseHandler.serviceName = serviceName

        /**
         * A response arriving after the timeout closes the socket it opened.
         */
        val innerOnResponseReceived: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit = { result ->
            if (webSocketResponseHandler.requestTimedOut && !webSocketResponseHandler.socketAlreadyClosed) {
                // After a timeout, a successful late response that opened a socket (wsIdentifier >
                // 0) that is not yet active has that socket closed. socketAlreadyClosed makes this
                // happen once.
                if (result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                    val responsePacket = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(result.extra?.body)
                    val wsIdentifier = responsePacket.wsIdentifier
                    if (wsIdentifier > 0 && !ResponseManager.isWebSocketActive(wsIdentifier)) {
                        closeWebSocket(wsIdentifier)
                        webSocketResponseHandler.socketAlreadyClosed = true
                    }
                }
            } else if (!webSocketResponseHandler.requestTimedOut) {
                webSocketResponseHandler.handle(result)
            }
        }

        // The token is queued before the request is sent, so a removal or unsubscribe made while
        // activation is pending can be recognized by it.
        ResponseManager.toBeActivatedWebSocketQueue.add(webSocketResponseHandler.socketToken)
        val ecgRequest = BTPacketManager.createECGOverBTPublishOpenSocketRequest(serviceName)
        // performRequest returns the identifier at once. The write itself happens later on a
        // background thread.
        webSocketResponseHandler.requestIdentifier = performRequest(ecgRequest, innerOnResponseReceived)
        // The open request gets its own requestTimeout (30000 ms) limit from this task.
        webSocketResponseHandler.timeoutTask = timerTask {
            tag
            "Request ID:[${ecgRequest.requestIdentifier}] WS_ID:[${ecgRequest.wsIdentifier}] timed out!!!"
            // The flag is set before the caller is told, so a response arriving later goes to the
            // closing branch instead of the handler.
            webSocketResponseHandler.requestTimedOut = true
            // Once dropped from the queue, an unsubscribe with this token looks up a socket ID
            // instead of cancelling a pending activation.
            ResponseManager.toBeActivatedWebSocketQueue.remove(webSocketResponseHandler.socketToken)
            callback(ECGResult(
                    outcome = ECGConstants.Outcome().apply {
                        code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                        description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                    },
                    extra = null
            ))
        }
        // If scheduling fails, for example on a cancelled Timer, the failure is only logged and
        // the open request has no timeout.
        try {
            timeoutTimer.schedule(webSocketResponseHandler.timeoutTask, requestTimeout)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
    }

    /**
     * Closes the publish web socket of [service].
     */
    @Synchronized
    fun removePublishService(service: ECGPublishService) {
        val token = service.socketToken
        // While activation is pending, dropping the token from the queue is the whole
        // cancellation. No close request is sent.
        if (ResponseManager.toBeActivatedWebSocketQueue.contains(token)) {
            "The socket TOKEN:[$token] is being closed before his activation was completed!"
            ResponseManager.toBeActivatedWebSocketQueue.remove(token)
            return
        }
        closeWebSocket(service.socketID)
    }

    /**
     * Publishes [data] on the web socket of [service].
     */
    @Synchronized
    @JvmName("publish")
    internal fun publish(service: ECGPublishService, data: ByteArray, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit) {
        performRequest(BTPacketManager.createECGOverBTPublishRequest(service, data), callback)
    }

    /**
     * Subscribes to a web socket.
     *
     * @property request The subscribe request
     * @property callback called with every response of the web socket
     * @return the token to be used with [unsubscribe]
     */
    @Synchronized
    fun subscribe(request: ECGSubscribeRequest, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit): String {
        val webSocketResponseHandler = ResponseManager.WebSocketResponseHandler(callback, ECGHttpOverBT.ECGResponseType.STP_SUBSCRIBE_RESPONSE)
        webSocketResponseHandler.socketToken = UUID.randomUUID().toString()

        /**
         * A response arriving after the timeout closes the socket it opened.
         */
        val innerOnResponseReceived: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit = { result ->
            if (webSocketResponseHandler.requestTimedOut && !webSocketResponseHandler.socketAlreadyClosed) {
                // Same late-response handling as in addPublishService. Here results are also
                // dropped once the socket was closed.
                if (result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                    val responsePacket = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(result.extra?.body)
                    val wsIdentifier = responsePacket.wsIdentifier
                    if (wsIdentifier > 0 && !ResponseManager.isWebSocketActive(wsIdentifier)) {
                        closeWebSocket(wsIdentifier)
                        webSocketResponseHandler.socketAlreadyClosed = true
                    }
                }
            } else if (!webSocketResponseHandler.requestTimedOut && !webSocketResponseHandler.socketAlreadyClosed) {
                webSocketResponseHandler.handle(result)
            }
        }

        ResponseManager.toBeActivatedWebSocketQueue.add(webSocketResponseHandler.socketToken)
        val ecgRequest = BTPacketManager.createECGOverBTSubscribeRequest(request)
        webSocketResponseHandler.requestIdentifier = performRequest(ecgRequest, innerOnResponseReceived)
        webSocketResponseHandler.timeoutTask = timerTask {
            tag
            "Request ID:[${ecgRequest.requestIdentifier}] WS_ID:[${ecgRequest.wsIdentifier}] timed out!!!"
            webSocketResponseHandler.requestTimedOut = true
            ResponseManager.toBeActivatedWebSocketQueue.remove(webSocketResponseHandler.socketToken)
            callback(ECGResult(
                    outcome = ECGConstants.Outcome().apply {
                        code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                        description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                    },
                    extra = null
            ))
        }
        try {
            timeoutTimer.schedule(webSocketResponseHandler.timeoutTask, requestTimeout)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }
        // This UUID is the token for unsubscribe. It is not the web socket ID.
        return webSocketResponseHandler.socketToken
    }

    /**
     * Closes the web socket of the subscription [token].
     */
    @Synchronized
    fun unsubscribe(token: String) {
        if (ResponseManager.toBeActivatedWebSocketQueue.contains(token)) {
            "The socket TOKEN:[$token] is being closed before his activation was completed!"
            ResponseManager.toBeActivatedWebSocketQueue.remove(token)
            return
        }
        // A token with no known socket is ignored.
        val webSocketID = ResponseManager.getWebSocketID(token)
        if (webSocketID != null) {
            closeWebSocket(webSocketID)
        }
    }


    /**
     * Getter of the defaultURL to the PCM
     *
     * @returns The [defaultUrl]
     */
    fun getDefaultUrlString(): String {
        return defaultUrl
    }

    /**
     * Getter of the default Port of the PCM
     *
     * @returns the [defaultPort]
     */
    fun getDefaultPort(): String {
        return defaultPort
    }

    /**
     * This method provide to perform any ecg request you want.
     *
     * @property request The standard request you want to done.
     * @property callback This is the callback done when you're done with your processing.
     * @return the request identifier.
     */
    @Synchronized
    internal fun performRequest(request: ECGHttpOverBT.ECGHttpOverBTRequest, callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit): Int {

        checkInitialized()
        /**
         * Send the request asynchronously
         */
        doAsync {
            // The log's REQ.N° is the offset from the first request ID: with a first ID of 100,
            // request 103 logs as 3.
            tag
            "Performing request ID:[" + request.requestIdentifier + "] TYPE:[" + request.type.name + "] REQ.N°[" + (request.requestIdentifier - BTPacketManager.getFirstReqID()) + "]..."
            // The response handler is registered before the bytes are written, because arguments
            // are evaluated first, so a fast reply finds it.
            bluetoothManager.write(
                    ResponseManager.addRequestResponseHandler(request.requestIdentifier, ResponseManager.GenericResponseHandler(bufferManagerReceiver = callback)),
                    request.toByteArray())

            /**
             * Request timeout management, not used for the socket requests.
             */
            if (request.type != ECGHttpOverBT.ECGRequestType.SOCKET_CLOSE_REQUEST &&
                    request.type != ECGHttpOverBT.ECGRequestType.STP_SUBSCRIBE_REQUEST &&
                    request.type != ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST &&
                    request.type != ECGHttpOverBT.ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST &&
                    request.type != ECGHttpOverBT.ECGRequestType.CUSTOM_PUBLISH_REQUEST) {

                // Socket close and STP/CUSTOM publish/subscribe requests get no timeout here.
                try {
                    timeoutTimer.schedule(object : TimerTask() {
                        override fun run() {
                            // If the handler is already gone, the task does nothing. Otherwise the
                            // handler is removed before it receives the TIMEOUT_ERROR result.
                            val msgResponseBuilder = ResponseManager.getResponseHandler(request.requestIdentifier)

                            if (msgResponseBuilder != null) {
                                tag
                                "Request ID:[${request.requestIdentifier}] timed out!!!"
                                ResponseManager.removeResponseHandler(request.requestIdentifier)

                                msgResponseBuilder.handle(ECGResult(
                                        outcome = ECGConstants.Outcome().apply {
                                            code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                                            description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                                        },
                                        extra = null
                                ))
                            }
                        }
                    }, getDefaultRequestTimeout())
                } catch (e: Exception) {
                    tag
                    Log.getStackTraceString(e)
                }
            }
        }
        // Returned before the asynchronous write has happened.
        return request.requestIdentifier
    }

    fun getDefaultRequestTimeout(): Long {
        return requestTimeout
    }
}
