/*
 * Creates type-0 packets, either new or from raw bytes passed to PacketBase.
 */
package com.dralelix.sdk.core;

/**
 * Packet type 0.
 */
class ConfigPacket extends PacketBase {
    ConfigPacket() {
        type = 0;
    }

    ConfigPacket(byte[] raw) {
        super(raw);
    }
}
