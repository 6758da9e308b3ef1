/*
 * Wraps a raw byte array as a packet by handing it to PacketBase.
 */
package com.dralelix.sdk.core;

class BytePayload extends PacketBase {
    BytePayload(byte[] body) {
        super(body);
    }
}
