/*
 * Runs the gateway's public calls end to end against a PcmBox started inside the Robolectric test.
 * Each test gets a fresh NetworkManager singleton initialized with the application and
 * "/apps/fleet". Most tests call connect() first, because authentication, the application queries,
 * publishing, subscribing and web requests are all made over an established connection. Calls that
 * answer through a callback are made blocking by await, which keeps the first result in an
 * AtomicReference and polls it through waitFor. Between checks, waitFor idles the main looper so
 * that callbacks posted there can run.
 */
package com.dorvera.moblibexcomgateway

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.dorvera.moblibexcomgateway.control.authentication.AuthenticationManager
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.control.network.ResponseManager
import com.dorvera.moblibexcomgateway.control.network.WakeUpService
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import eu.jalvirix.dailycompanion.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pcmbox.PcmBox

/**
 * The callbacks that await collects receive this shape: an outcome whose code the tests compare
 * with success, and an untyped extra that each test casts to the type it expects from that call.
 */
private typealias Result = ECGResult<ECGConstants.Outcome, Any?>

/** Each public job of the gateway library against the box stand-in (stubs/pcmbox). */
@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private lateinit var app: Application
    private lateinit var box: PcmBox
    private lateinit var nm: NetworkManager
    // The outcome code of a successful call, compared with the code of every result these tests
    // check.
    private val success = ECGConstants.AssertMessages.ECG_SUCCESS.code

    @Before
    fun setUp() {
        // a new singleton for each test's application
        AppHost.forget(NetworkManager::class.java, "instance")
        app = RuntimeEnvironment.getApplication()
        box = PcmBox(app)
        box.start()
        nm = NetworkManager.getInstance()
        // The manager is initialized before any test runs, so every call in the tests finds it set
        // up.
        nm.initialize(app, "/apps/fleet")
    }

    @After
    fun tearDown() {
        // The manager is disconnected before the box stops, which reverses setUp's order of
        // starting the box before the manager.
        nm.doDisconnect()
        box.stop()
    }

    /** Waits, letting the main looper run, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // There are at most 500 rounds of idle, check and 10 ms sleep, about five seconds or more,
        // before the wait fails.
        for (i in 0 until 500) {
            // Idling runs the tasks already posted to the main looper, so a callback delivered
            // there has fired before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Starts [call] and waits for the result it hands its callback. */
    private fun await(call: ((Result) -> Unit) -> Unit): Result {
        // The callback may run on another thread, so the result is held atomically, and null means
        // nothing has been delivered yet. A call whose callback never fires ends in the timeout.
        val result = AtomicReference<Result>()
        // If the call answers synchronously, the result is already set and the wait ends after its
        // first round.
        call { result.set(it) }
        waitFor { result.get() != null }
        return result.get()
    }

    // The connect callback is ignored here. Readiness is judged by the manager's connection state
    // instead, which is what the later calls depend on.
    private fun connect() {
        nm.doConnect(box.device, {})
        waitFor { nm.pcmConnectionStatus == NetworkManager.ConnectionState.STATE_CONNECTED }
    }

    @Test
    fun connectsToTheBox() {
        // On success the result's extra is the device itself, and the manager records it as the
        // current connection.
        val result = await { nm.doConnect(box.device, it) }
        assertEquals(success, result.outcome.code)
        assertEquals(box.device, result.extra)
        assertEquals(box.device, nm.currentConnectedDevice)
    }

    @Test
    fun pairsWithTheBox() {
        // The bond state is set to none so that doPair has a real pairing to carry out. The
        // receiver is registered before the pairing starts.
        shadowOf(box.device).setBondState(BluetoothDevice.BOND_NONE)
        nm.registerBTReceiver()
        // acceptPairing runs only after doPair has been started inside the same block, so the box
        // answers a pairing that is already in progress.
        val result = await { nm.doPair(box.device, it); box.acceptPairing() }
        assertEquals(success, result.outcome.code)
        assertEquals(box.device, nm.currentPairedDevice)
    }

    @Test
    fun logsIn() {
        connect()
        // The credentials come from the box. On success the token is returned as the extra and
        // also kept in AuthenticationManager.authToken.
        val result = await { AuthenticationManager.performAuthentication(app, box.username, box.password, it) }
        assertEquals(success, result.outcome.code)
        assertEquals(box.token, result.extra)
        assertEquals(box.token, AuthenticationManager.authToken)
    }

    @Test
    fun logsOut() {
        connect()
        await { AuthenticationManager.performAuthentication(app, box.username, box.password, it) }
        // A successful logout clears the token on both sides: the box and the manager.
        assertEquals(success, await { AuthenticationManager.performLogout(it) }.outcome.code)
        assertNull(box.token)
        assertNull(AuthenticationManager.authToken)
    }

    @Test
    fun readsTheDeniedCapabilities() {
        connect()
        await { AuthenticationManager.performAuthentication(app, box.username, box.password, it) }
        val result = await { AuthenticationManager.getDeniedCapabilities(it) }
        assertEquals(success, result.outcome.code)
        // The extra maps application keys to arrays of denied capabilities. "fleet" is denied two
        // of them, and "eco" maps to an empty array rather than being absent.
        val denied = result.extra as Map<*, *>
        assertEquals(listOf("gps", "can"), (denied["fleet"] as Array<*>).toList())
        assertEquals(0, (denied["eco"] as Array<*>).size)
    }

    @Test
    fun readsTheApplicationList() {
        connect()
        val result = await { nm.getApplicationList(it) }
        assertEquals(success, result.outcome.code)
        val apps = result.extra as Map<*, *>
        // The list is keyed by application path: three entries, each an ECGPcmApplication carrying
        // its own status.
        assertEquals(3, apps.size)
        assertEquals(ECGPcmApplication.ECGPcmApplicationStatus.notRunning, (apps["/apps/eco"] as ECGPcmApplication).status)
    }

    @Test
    fun readsTheCurrentApplicationStatus() {
        connect()
        val result = await { nm.getCurrentApplicationStatus(it) }
        assertEquals(success, result.outcome.code)
        val current = result.extra as ECGPcmApplication
        assertEquals(ECGPcmApplication.ECGPcmApplicationStatus.running, current.status)
        assertEquals("1.2.0", current.version)
    }

    @Test
    fun publishesOnAPublishSocket() {
        connect()
        // The extra of this result is an ECGResponse, and the ECGPublishService sits inside that
        // response's own extra.
        val opened = await { nm.addPublishService("fleet/position", it) }
        assertEquals(success, opened.outcome.code)
        val service = (opened.extra as ECGResponse<*>).extra as ECGPublishService
        // send returns its result directly, without a callback, so it needs no await.
        assertEquals(success, service.send("45.07,7.68".toByteArray()).outcome.code)
        // The box records each published message as "topic:payload".
        assertEquals(listOf("fleet/position:45.07,7.68"), box.published)
    }

    private fun subscribe(frames: MutableList<String>): String {
        // Each frame is recorded as its outcome code, a colon and its body, with a missing body
        // taken as empty. For example, the code for success followed by ":fuel low".
        val token = nm.subscribe(ECGSubscribeRequest(ByteArray(0), "fleet/alerts", emptyMap())) {
            frames.add(it.outcome.code.toString() + ":" + String(it.extra?.body ?: ByteArray(0)))
        }
        // The first frame comes without any push. It has an empty body, so the recorded text is
        // the success code followed by a lone colon.
        waitFor { frames.isNotEmpty() }
        return token
    }

    @Test
    fun receivesTheFramesOfASubscription() {
        connect()
        val frames = CopyOnWriteArrayList<String>()
        subscribe(frames)
        box.push("fleet/alerts", "fuel low".toByteArray())
        waitFor { frames.size == 2 }
        // The list holds the empty-bodied first frame and then the pushed payload, in order of
        // arrival.
        assertEquals(listOf("$success:", "$success:fuel low"), frames)
    }

    @Test
    fun unsubscribeClosesTheSocket() {
        connect()
        val token = subscribe(CopyOnWriteArrayList())
        // Subscribing opened exactly one socket on the box. The token that subscribe returned is
        // what unsubscribe uses to find it.
        assertEquals(1, box.subscribeSockets.size)
        nm.unsubscribe(token)
        waitFor { box.subscribeSockets.isEmpty() }
    }

    @Test
    fun webViewClientLoadsPagesFromTheBox() {
        connect()
        val request = object : WebResourceRequest {
            // The request URL is the manager's default URL, a colon, its default port and the page
            // path.
            override fun getUrl() = Uri.parse(nm.getDefaultUrlString() + ":" + nm.getDefaultPort() + "/index.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Accept" to "text/html")
        }
        // The web view argument is null, and !! makes the test fail if the client gives no
        // response.
        val response = nm.getWebViewClient {}.shouldInterceptRequest(null, request)!!
        assertEquals(200, response.statusCode)
        assertEquals("text/html", response.mimeType)
        assertTrue(String(response.data.readBytes()).contains(PcmBox.NAME))
        // a redirect, which a web view response can't carry, is answered as a bad gateway
        val moved = ECGConstants.Outcome().apply { code = 301; description = "Moved Permanently" }
        assertEquals(502, ResponseManager.HttpWebViewResponseHandler().handle(ECGResult(moved, null)).statusCode)
    }

    @Test
    fun wakesTheBoxUp() {
        // BLE support is declared before WakeUpService.initialize, which reports success with the
        // feature present.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        assertEquals(success, WakeUpService.initialize(app).outcome.code)
        // The box advertises only after the wake-up has started. On success the result's extra is
        // the name that was asked for.
        val result = await { WakeUpService.wakeUpPCM(PcmBox.NAME, it); box.advertise() }
        assertEquals(success, result.outcome.code)
        assertEquals(PcmBox.NAME, result.extra)
    }
}
