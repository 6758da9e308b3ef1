/*
 * The no-argument constructor only sets the type; the byte constructor leaves everything to
 * PacketBase.
 */
package com.dralelix.sdk.core;

/**
 * Packet type 0x30.
 */
class Type30Packet extends PacketBase {
    Type30Packet() {
        type = 0x30;
    }

    Type30Packet(byte[] raw) {
        super(raw);
    }
}
