package com.dralelix.sdk.core;

/**
 * Protocol listener, receives notifications on parsed messages
 */
interface ProtocolListener {
    boolean onSequenceAck(int messageType, byte sequenceAck);
    boolean onChecksumError(int messageType, byte checksumError);
    boolean onMessage(byte[] data, int type, byte sequence);
    /**
     * Size of an ack frame; zero or less keeps the parser waiting.
     */
    int getExpectedLength();

}
