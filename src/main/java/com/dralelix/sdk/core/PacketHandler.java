package com.dralelix.sdk.core;

/**
 * Receives decoded packets or raw bytes; each call returns a boolean.
 */
public interface PacketHandler {

    /**
     * Handles a packet
     * @param p the packet to provide to the handler
     */
    boolean handlePacket(Packet2 p);

    /**
     * Handles raw data
     * @param data bytes array to decode
     */
    boolean handleData(byte[] data);
}
