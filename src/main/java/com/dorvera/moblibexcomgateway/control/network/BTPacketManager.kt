/*
 * Builds the protobuf requests sent to the box over Bluetooth. Each builder starts from
 * newRequest, which sets the type and takes the next identifier from one shared atomic counter, so
 * identifiers rise by one from FIRST_REQ_ID across all request kinds and threads. HTTP requests
 * are converted from an OkHttp Request by copying its URL, headers and body.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.model.ECGPublishService
import com.dorvera.moblibexcomgateway.model.ECGSubscribeRequest
import com.google.protobuf.ByteString
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request
import okio.Buffer

/**
 * Builds the requests that go to the box, each with a new request identifier.
 */
object BTPacketManager {
    private const val FIRST_REQ_ID = 1
    /**
     * getAndIncrement hands out 1, then 2 and so on, so no two calls get the same value until the
     * counter wraps.
     */
    private val nextReqID = AtomicInteger(FIRST_REQ_ID)

    fun getFirstReqID() = FIRST_REQ_ID

    private fun newRequest(type: ECGHttpOverBT.ECGRequestType) = ECGHttpOverBT.ECGHttpOverBTRequest.newBuilder()
            .setRequestIdentifier(nextReqID.getAndIncrement()).setType(type)

    fun httpToECGOverBTRequest(request: Request, method: String,
                               type: ECGHttpOverBT.ECGRequestType = ECGHttpOverBT.ECGRequestType.HTTP_REQUEST): ECGHttpOverBT.ECGHttpOverBTRequest {
        val builder = newRequest(type).setProtocol(ECGHttpOverBT.ECGProtocol.HTTP)
                .setMethod(method).setUrl(request.url().toString())
        for (name in request.headers().names()) {
            // header(name) returns the last value of a name, so a repeated header is sent with one
            // value.
            builder.putHeaders(name, request.header(name))
        }
        // OkHttp keeps the media type on the body rather than in the header list, so it is added
        // here as a Content-Type header, and the whole body is copied into memory.
        request.body()?.let { body ->
            body.contentType()?.let { builder.putHeaders("Content-Type", it.toString()) }
            val buffer = Buffer()
            body.writeTo(buffer)
            builder.body = ByteString.copyFrom(buffer.readByteArray())
        }
        return builder.build()
    }

    fun createECGOverBTCloseWebSocketRequest(webSocketID: Int): ECGHttpOverBT.ECGHttpOverBTRequest =
            newRequest(ECGHttpOverBT.ECGRequestType.SOCKET_CLOSE_REQUEST).setWsIdentifier(webSocketID).build()

    /**
     * The open request carries no socket identifier, while the publish request below sends the
     * service's socketID.
     */
    fun createECGOverBTPublishOpenSocketRequest(serviceName: String): ECGHttpOverBT.ECGHttpOverBTRequest =
            newRequest(ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST).setProtocol(ECGHttpOverBT.ECGProtocol.WS)
                    .setService(serviceName).build()

    fun createECGOverBTPublishRequest(service: ECGPublishService, data: ByteArray): ECGHttpOverBT.ECGHttpOverBTRequest =
            newRequest(ECGHttpOverBT.ECGRequestType.STP_PUBLISH_REQUEST).setProtocol(ECGHttpOverBT.ECGProtocol.WS)
                    .setWsIdentifier(service.socketID).setService(service.serviceName).setBody(ByteString.copyFrom(data)).build()

    fun createECGOverBTSubscribeRequest(request: ECGSubscribeRequest): ECGHttpOverBT.ECGHttpOverBTRequest =
            newRequest(request.type).setProtocol(request.protocol).setService(request.service)
                    .putAllHeaders(request.customHeaders).setBody(ByteString.copyFrom(request.body)).build()
}
