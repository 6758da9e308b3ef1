/*
 * Decodes a packet payload into channels keyed by channel id, each built by Channel.createChannel
 * from a typed, length-prefixed entry.
 */
package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.HashMap;

class ChannelListMessage extends PacketBase {
    HashMap<Integer, Channel> channels;

    ChannelListMessage() {
        this.type = 17;
        this.channels = new HashMap<>();
    }

    /**
     * Each entry is type code, channel id, length, then that many parameter bytes; for example 00
     * 05 02 aa bb is a type-0 channel with id 5 and two parameter bytes. A truncated entry ends
     * parsing, null channels are dropped, and a repeated id replaces the earlier channel.
     */
    private void parseChannels(byte[] payload) {
        int index = 0;
        while (index + 3 <= payload.length) {
            int tc = payload[index++] & 0xFF;
            int cid = payload[index++] & 0xFF;
            int len = payload[index++] & 0xFF;
            if (len > payload.length - index) {
                break;
            }
            Channel bc = Channel.createChannel(cid, tc, 0,
                    Arrays.copyOfRange(payload, index, index + len));

            index += len;
            if (bc != null) {
                channels.put(new Integer(cid), bc);
            }
        }
    }

    ChannelListMessage(byte[] raw) {
        this();
        byte[] payload = DQV2ProtocolParser.extractPayload(raw);
        parseChannels(payload);
    }


}
