package com.dralelix.sdk.core;

/**
 * Packet type 0x71, sent when a unit offers no usable channel.
 */
class StatusMessage extends PacketBase {
    StatusMessage() {
        type = 0x71;
    }

    StatusMessage(byte[] raw) {
        super(raw);
    }
}
