package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteHelper;
import com.dralelix.sdk.util.SdkLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the queued requests to their units one at a time, on its own thread. A request that needs
 * a reply waits up to {@link #ACK_TIMEOUT_MS} for the unit's ack; then the listener hears that it
 * was acked, or gets a timeout error (code 1).
 */
enum CallbackDispatcher {
    INSTANCE;

    static final long ACK_TIMEOUT_MS = 3000;

    private final LinkedBlockingQueue<UnitRequest> requests = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> acks = new LinkedBlockingQueue<>();

    CallbackDispatcher() {
        Thread thread = new Thread(this::dispatch, "com.dralelix.sdk.core.CallbackDispatcher");
        thread.setDaemon(true);
        thread.start();
    }

    boolean enqueue(UnitRequest request) {
        return requests.offer(request);
    }

    void signalAck(byte[] ackPacket) {
        acks.offer(ackPacket);
    }

    /** Sends bytes that need no answer, such as the ack of a unit's packet. */
    boolean deliver(ProtocolHandlerListener listener, DeviceUnit unit, byte[] data) {
        return listener.onDataSent(unit, data);
    }

    private void dispatch() {
        try {
            while (true) {
                UnitRequest request = requests.take();
                acks.clear();
                DQObject object = SdkManager.MAIN_INSTANCE.findObject(request.unit.serialNumber);
                boolean sent = request.listener.onDataSent(request.unit, ByteHelper.toBytes(request.packet.getPayload()));
                boolean acked = sent && (!request.replyNeeded || acks.poll(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS) != null);
                if (object == null) {
                    SdkLog.warn("CallbackDispatcher", "No DQObject for unit {}", request.unit.unitId);
                } else if (acked) {
                    request.listener.onRequestAcked(object, request.packet);
                } else {
                    request.listener.onRequestAckError(object, request.packet, new DQError(1, sent ? "no ack from unit" : "send failed"));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
