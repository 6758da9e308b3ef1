/*
 * The no-argument constructor only sets the type; the byte constructor leaves everything to
 * PacketBase.
 */
package com.dralelix.sdk.core;

/**
 * Packet type 0x70.
 */
class Type70Packet extends PacketBase {
    Type70Packet() {
        type = 0x70;
    }

    Type70Packet(byte[] raw) {
        super(raw);
    }
}
