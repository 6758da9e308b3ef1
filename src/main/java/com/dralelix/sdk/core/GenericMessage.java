/*
 * Packet that sets no type of its own; both constructors only defer to PacketBase.
 */
package com.dralelix.sdk.core;

class GenericMessage extends PacketBase {

    GenericMessage() {
        super();
    }

    GenericMessage(byte[] raw) {
        super(raw);
    }

}
