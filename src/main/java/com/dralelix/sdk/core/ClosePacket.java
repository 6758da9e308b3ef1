package com.dralelix.sdk.core;

/**
 * Packet type 6, sent when the key exchange is done.
 */
class ClosePacket extends PacketBase {
    ClosePacket() {
        type = 6;
    }

    ClosePacket(byte[] raw) {
        super(raw);
    }
}
