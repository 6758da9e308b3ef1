/*
 * The no-argument constructor only sets the type; the byte constructor leaves everything to
 * PacketBase.
 */
package com.dralelix.sdk.core;

/**
 * Packet type 0x7f.
 */
class Type7FPacket extends PacketBase {
    Type7FPacket() {
        type = 0x7f;
    }

    Type7FPacket(byte[] raw) {
        super(raw);
    }
}
