package com.dralelix.sdk.core;

/**
 * Base of the version 2 packets that carry a payload; the subclasses set the type.
 */
class PacketBase extends Packet2 {
    PacketBase() {
    }

    PacketBase(byte[] raw) {
        super(raw);
    }
}
