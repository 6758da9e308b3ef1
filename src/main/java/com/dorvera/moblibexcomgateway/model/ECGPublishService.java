package com.dorvera.moblibexcomgateway.model;

import com.dorvera.moblibexcomgateway.control.network.NetworkManager;
import com.dorvera.moblibexcomgateway.control.network.ResponseManager;
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants;
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse;
import com.dorvera.moblibexcomgateway.interfaces.ECGResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The `publish service` is used to publish a data to a specific backend.
 * The publish provides the information of the service to use and the callback
 * to receive the response.
 *
 * @param socketToken the token of the WebSocket related to the application.
 * @param callback the callback block to handle the response coming from the
 * backend.
 * @param serviceName the service to use for the completion of the request.
 * */
public final class ECGPublishService {
    private String socketToken;
    /**
     * The "? super" bound lets a handler declared for a broader result type be stored here.
     */
    private Function1<? super ECGResult<ECGConstants.Outcome, ECGResponse<?>>, Unit> callback;
    private String serviceName;

    public ECGPublishService(String socketToken, Function1<? super ECGResult<ECGConstants.Outcome, ECGResponse<?>>, Unit> callback, String serviceName) {
        super();
        Intrinsics.checkNotNullParameter(socketToken, "socketToken");
        Intrinsics.checkNotNullParameter(callback, "callback");
        Intrinsics.checkNotNullParameter(serviceName, "serviceName");
        this.socketToken = socketToken;
        this.callback = callback;
        this.serviceName = serviceName;
    }



    /**
     * The cast narrows the stored "? super" type back to the exact result type. Generics are
     * erased, so nothing is checked at runtime.
     */
    public final Function1<ECGResult<ECGConstants.Outcome, ECGResponse<?>>, Unit> getCallback() {
        return (Function1<ECGResult<ECGConstants.Outcome, ECGResponse<?>>, Unit>) (Function1) this.callback;
    }



    public final String getServiceName() {
        return this.serviceName;
    }



    /**
     * Returns 0 when ResponseManager has no ID for the token.
     */
    public final int getSocketID() {
        Integer webSocketID = ResponseManager.Companion.getWebSocketID(this.socketToken);
        return (webSocketID != null) ? webSocketID : 0;
    }



    public final String getSocketToken() {
        return this.socketToken;
    }



    /**
     * The calling thread blocks while it holds this instance's monitor, until a response arrives
     * or the default request timeout passes. Concurrent calls on one instance therefore run one
     * after another.
     */
    public final ECGResult<ECGConstants.Outcome, Unit> send(byte[] data) {
        synchronized (this) {
            Intrinsics.checkNotNullParameter(data, "data");
            // The handler writes the outcome into this slot from the network thread, and the loop
            // below stops as soon as it sees the slot non-null.
            AtomicReference<ECGResult<ECGConstants.Outcome, ECGResponse<?>>> responseRef = new AtomicReference<>();
            SendResponseHandler onReceived = new SendResponseHandler(responseRef);

            // Publishing happens only while the socket is active (getSocketID() returns 0 once it
            // is closed; an ID of 0 would ask the box to open a new socket). On the other path the
            // callback gets the outcome and responseRef holds the same outcome, so the loop below
            // ends at once.
            if (getSocketID() > 0) {
                NetworkManager.Companion.getInstance().publish(this, data, (Function1) onReceived);
            } else {
                ECGResult<ECGConstants.Outcome, ECGResponse<?>> failed = new ECGResult<>(new ECGConstants.Outcome(), null);
                responseRef.set(failed);
                this.callback.invoke(failed);
            }

            // The deadline is startTime plus getDefaultRequestTimeout(), read again on every pass.
            // For example, a start of 1000 ms with a 5000 ms timeout ends the wait at 6000 ms.
            long startTime = System.currentTimeMillis();

            // Busy-waits until a response arrives or the request timeout elapses
            while (System.currentTimeMillis() < NetworkManager.Companion.getInstance().getDefaultRequestTimeout() + startTime
                    && responseRef.get() == null) {}

            // A request that gets no response returns an outcome carrying TIMEOUT_ERROR's code and
            // description, never null.
            ECGResult result;
            if (responseRef.get() != null) {
                result = responseRef.get();
            } else {
                ECGConstants.Outcome outcome = new ECGConstants.Outcome();
                outcome.setCode(ECGConstants.ErrorMessages.TIMEOUT_ERROR.getCode());
                outcome.setDescription(ECGConstants.ErrorMessages.TIMEOUT_ERROR.getDescription());
                result = new ECGResult(outcome, null);
            }

            return result;
        }
    }
}
