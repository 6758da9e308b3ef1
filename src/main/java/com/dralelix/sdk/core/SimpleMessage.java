package com.dralelix.sdk.core;

/**
 * This class contains the message type and type-specific fields of a simple action packet
 *
 */

class SimpleMessage extends Packet2 {

    /**
     * Sets type 1; the byte form leaves the type to Packet2.
     */
    SimpleMessage(){type = 1;}
    SimpleMessage(byte[] rawMessage){
        super(rawMessage);
    }

}
