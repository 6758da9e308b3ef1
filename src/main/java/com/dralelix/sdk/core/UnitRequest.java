package com.dralelix.sdk.core;

/**
 * A packet waiting in {@link CallbackDispatcher} to go to its unit, and who to tell the outcome.
 */
class UnitRequest {
    final ProtocolHandlerListener listener;
    final DeviceUnit unit;
    final Packet packet;
    /** The unit answers with an ack packet before the request counts as done. */
    final boolean replyNeeded;

    UnitRequest(ProtocolHandlerListener listener, DeviceUnit unit, Packet packet, boolean replyNeeded) {
        this.listener = listener;
        this.unit = unit;
        this.packet = packet;
        this.replyNeeded = replyNeeded;
    }
}
