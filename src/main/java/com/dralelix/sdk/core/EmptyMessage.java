package com.dralelix.sdk.core;

/**
 * This class contains the message type and type-specific fields of an empty packet
 *
 */

class EmptyMessage extends Packet2 {
    /**
     * Unlike SimpleMessage, no message type is assigned here.
     */
    EmptyMessage() {}
    EmptyMessage(byte[] rawMessage) {
        super(rawMessage);
    }
}
