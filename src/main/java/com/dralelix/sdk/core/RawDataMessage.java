/*
 * Carries an unparsed payload under type 50; the no-argument constructor sets neither the type nor
 * the payload.
 */
package com.dralelix.sdk.core;

class RawDataMessage extends PacketBase {
    byte[] payload;

    RawDataMessage() {
    }

    RawDataMessage(byte[] payload) {
        super();
        type = 50;
        this.payload = payload;
    }

}
