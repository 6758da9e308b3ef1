/*
 * Response packet that takes type 113 when built empty and is otherwise built from raw bytes by
 * PacketBase.
 */
package com.dralelix.sdk.core;

class ResponseMessage extends PacketBase {

    ResponseMessage() {
        super();
        type = 113;
    }

    ResponseMessage(byte[] raw) {
        super(raw);
    }

}
