package com.dralelix.sdk.core;

import java.util.Vector;

/**
 * A key held for an object, as the bytes of its payload.
 */
public class DQKey extends Packet {
    public DQKey(Vector<Byte> payload) {
        super(payload);
    }
}
