/*
 * Payload packet whose no-argument constructor only sets the type; the byte constructor leaves
 * everything to PacketBase.
 */
package com.dralelix.sdk.core;

/**
 * Packet type 4.
 */
class PingPacket extends PacketBase {
    PingPacket() {
        type = 4;
    }

    PingPacket(byte[] raw) {
        super(raw);
    }
}
