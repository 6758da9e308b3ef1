/*
 * Holds a subscribe request: a body, a service name and custom headers. Its request type starts as
 * CUSTOM_SUBSCRIBE_REQUEST and its protocol as WS. Only type and protocol can be replaced
 * afterwards, through their setters.
 */
package com.dorvera.moblibexcomgateway.model;

import com.dorvera.ecghttpoverbt.ECGHttpOverBT;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/** @suppress
 * @param body the data of the subscribe request.
 * @param service the name of the service to subscribe.
 * @param customHeaders the optional headers to use for the subscribe operation.
 * */
public final class ECGSubscribeRequest {
    private byte[] body;
    private String service;
    private ECGHttpOverBT.ECGRequestType type;
    private ECGHttpOverBT.ECGProtocol protocol;
    private Map<String, String> customHeaders;

    public ECGSubscribeRequest(byte[] body, String service, Map<String, String> customHeaders) {
        super();
        // Kotlin null checks throw at once for a null body, service or header map.
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(service, "service");
        Intrinsics.checkNotNullParameter(customHeaders, "customHeaders");

        this.body = body;
        this.service = service;
        this.customHeaders = customHeaders;
        this.type = ECGHttpOverBT.ECGRequestType.CUSTOM_SUBSCRIBE_REQUEST;
        this.protocol = ECGHttpOverBT.ECGProtocol.WS;
    }



    /**
     * The stored array is returned as is, so changing its bytes changes this request's body.
     */
    public final byte[] getBody() {
        return this.body;
    }



    /**
     * The stored map is returned as is; any changes made to it are seen by every later reader.
     */
    public final Map<String, String> getCustomHeaders() {
        return this.customHeaders;
    }



    public final ECGHttpOverBT.ECGProtocol getProtocol() {
        return this.protocol;
    }



    public final String getService() {
        return this.service;
    }



    public final ECGHttpOverBT.ECGRequestType getType() {
        return this.type;
    }



    public final void setProtocol(ECGHttpOverBT.ECGProtocol protocol) {
        // Null is rejected, so the protocol always holds a value.
        Intrinsics.checkNotNullParameter(protocol, "<set-?>");
        this.protocol = protocol;
    }



    public final void setType(ECGHttpOverBT.ECGRequestType type) {
        Intrinsics.checkNotNullParameter(type, "<set-?>");
        this.type = type;
    }
}
