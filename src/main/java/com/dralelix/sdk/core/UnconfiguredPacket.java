/*
 * Packet of type 16 when built empty, and otherwise built from raw bytes by PacketBase.
 */
package com.dralelix.sdk.core;

class UnconfiguredPacket extends PacketBase {

    UnconfiguredPacket() {
        super();
        type = 16;
    }

    UnconfiguredPacket(byte[] raw) {
        super(raw);
    }

}
