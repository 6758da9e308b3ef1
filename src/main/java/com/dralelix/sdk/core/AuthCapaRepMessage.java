/*
 * A Packet2 message that defaults to type 2 and, when built from bytes, hands the raw packet to
 * Packet2 and then passes the payload that DQV2ProtocolParser.extractPayload cuts out to
 * parsePayload.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

import java.util.HashSet;

class AuthCapaRepMessage extends Packet2 {

    AuthCapaRepMessage(){
        type = 2;
        new HashSet<>();
    }

    AuthCapaRepMessage(byte[] data){
        super(data);
        // extractPayload returns null for packets of six bytes or fewer, so parsePayload can
        // receive null here.
        parsePayload(DQV2ProtocolParser.extractPayload(data));
    }

    @Override
    byte[] toBytes() {
        SdkLog.warn(2,"AuthCapaRepMessage","Unimplemented method \"getRawPayload\" for AuthCapaRepMessage");
        return new byte[]{};
    }

    void parsePayload(byte[] payload) {
        SdkLog.warn(2,"AuthCapaRepMessage","Unimplemented method \"parsePayload\" for AuthCapaRepMessage");
    }

}
