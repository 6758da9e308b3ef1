package com.dorvera.moblibexcomgateway.control.network

import android.webkit.WebResourceResponse
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import java.io.ByteArrayInputStream
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Hands each response of the box to the handler of its request, and keeps the open web sockets.
 */
class ResponseManager {

    /**
     * Receives the results of one request.
     */
    open class GenericResponseHandler(val bufferManagerReceiver: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit) {
        open fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) = bufferManagerReceiver(result)
    }

    /**
     * Turns the result of a WebView's request into the response the WebView loads.
     */
    class HttpWebViewResponseHandler {
        fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>): WebResourceResponse {
            val ok = result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code
            val status = if (ok) 200 else if (result.outcome.code in 100..599 && result.outcome.code !in 300..399) result.outcome.code else 502
            @Suppress("UNCHECKED_CAST")
            val headers = (result.extra?.extra as? Map<String, String>) ?: emptyMap()
            val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "text/html"
            val charset = Regex("charset=([^;]+)").find(contentType)?.groupValues?.get(1)?.trim()
            return WebResourceResponse(contentType.substringBefore(';').trim(), charset ?: "UTF-8", status,
                    if (ok) "OK" else result.outcome.description.ifEmpty { "Error" }, headers,
                    ByteArrayInputStream(result.extra?.body ?: ByteArray(0)))
        }
    }

    /**
     * Receives the results of a publish or subscribe request: the first success opens the web
     * socket (for a publish socket it hands on an [ECGPublishService]), the later ones are its frames.
     */
    class WebSocketResponseHandler(callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit,
                                   private val responseType: ECGHttpOverBT.ECGResponseType) : GenericResponseHandler(callback) {
        var socketToken = ""
        var serviceName: String? = null
        var requestIdentifier = 0
        var timeoutTask: TimerTask? = null
        @Volatile var requestTimedOut = false
        @Volatile var socketAlreadyClosed = false

        override fun handle(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) {
            if (result.outcome.code != ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                timeoutTask?.cancel()
                toBeActivatedWebSocketQueue.remove(socketToken)
                return super.handle(result)
            }
            val packet = ECGHttpOverBT.ECGHttpOverBTResponse.parseFrom(result.extra?.body)
            var extra: ECGPublishService? = null
            if (packet.type != ECGHttpOverBT.ECGResponseType.WS_MESSAGE) {
                timeoutTask?.cancel()
                // A socket whose token left the queue was closed before it opened.
                if (!toBeActivatedWebSocketQueue.remove(socketToken)) {
                    NetworkManager.getInstance().closeWebSocket(packet.wsIdentifier)
                    return
                }
                activeWebSockets[packet.wsIdentifier] = Pair(socketToken, requestIdentifier)
                if (responseType == ECGHttpOverBT.ECGResponseType.STP_PUBLISH_RESPONSE) {
                    extra = ECGPublishService(socketToken, bufferManagerReceiver, serviceName ?: "")
                }
            }
            super.handle(ECGResult(result.outcome, ECGResponse(packet.body.toByteArray(), extra)))
        }
    }

    companion object {
        private val responseHandlers = ConcurrentHashMap<Int, GenericResponseHandler>()
        /** Web socket ID to its token and the ID of the request that opened it. */
        private val activeWebSockets = ConcurrentHashMap<Int, Pair<String, Int>>()
        /** Tokens of the web sockets whose opening is awaited. */
        val toBeActivatedWebSocketQueue = ConcurrentLinkedQueue<String>()

        val allActiveWebSocketID: List<Int> get() = activeWebSockets.keys.toList()

        /** @return the request ID, for the write that follows. */
        fun addRequestResponseHandler(requestID: Int, handler: GenericResponseHandler): Int {
            responseHandlers[requestID] = handler
            return requestID
        }

        fun getResponseHandler(requestID: Int): GenericResponseHandler? = responseHandlers[requestID]

        fun removeResponseHandler(requestID: Int) {
            responseHandlers.remove(requestID)
        }

        fun isWebSocketActive(webSocketID: Int) = activeWebSockets.containsKey(webSocketID)

        fun getWebSocketID(token: String): Int? = activeWebSockets.entries.firstOrNull { it.value.first == token }?.key

        fun getWebSocketRequestID(webSocketID: Int): Int? = activeWebSockets[webSocketID]?.second

        fun removeActiveWebSocket(webSocketID: Int) {
            activeWebSockets.remove(webSocketID)
        }

        fun clearWebSocketMaps() {
            activeWebSockets.clear()
            toBeActivatedWebSocketQueue.clear()
        }

        fun clearAll() {
            clearWebSocketMaps()
            responseHandlers.clear()
        }

        /**
         * Hands a response of the box to the handler of its request. A web socket's handler stays
         * for its frames and gets the whole packet; any other is called once with the body and
         * the headers. A status outside 2xx becomes the outcome's code.
         */
        fun onResponse(packet: ECGHttpOverBT.ECGHttpOverBTResponse) {
            val handler = responseHandlers[packet.requestIdentifier] ?: return
            val socket = packet.wsIdentifier > 0 && packet.type != ECGHttpOverBT.ECGResponseType.HTTP_RESPONSE
            if (!socket) {
                responseHandlers.remove(packet.requestIdentifier)
            }
            val outcome = if (packet.statusCode in 200..299) ECGConstants.Outcome(ECGConstants.AssertMessages.ECG_SUCCESS)
                else ECGConstants.Outcome().apply { code = packet.statusCode; description = packet.statusMessage }
            handler.handle(ECGResult(outcome, if (socket) ECGResponse(packet.toByteArray(), null)
                else ECGResponse(packet.body.toByteArray(), HashMap(packet.headersMap))))
        }

        /** Reports [outcome] to the handler of [requestID] and removes it. */
        fun fail(requestID: Int, outcome: ECGConstants.Outcome) {
            responseHandlers.remove(requestID)?.handle(ECGResult(outcome, null))
        }
    }
}
