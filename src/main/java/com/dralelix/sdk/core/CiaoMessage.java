/*
 * Builds and parses a message of link parameters: protocol version, window size, acknowledgement
 * delay, maximum segment size and a list of extension bytes. Both constructors set the defaults
 * first, so any parameter missing from a received payload keeps its default. toBytes writes the
 * current values back out as id, length, value entries.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class CiaoMessage extends PacketBase {
    int protocolVersion;
    ArrayList<Integer> extensions;
    int windowSize;
    int ackDelayMs;
    int maxSegmentSize;

    /**
     * Defaults are version 1, window 1, no ack delay, segment size 255 and no extensions. This
     * must run before parseParams, which appends to extensions.
     */
    private void initDefaults() {
        protocolVersion = 1;
        extensions = new ArrayList<>();
        windowSize = 1;
        ackDelayMs = 0;
        maxSegmentSize = 255;
    }

    // Payload layout: a sequence of (parameter id, length, value) entries
    @Override
    byte[] toBytes() {
        // Four fixed entries take 14 bytes: the version in byte 2, the ack delay big-endian in
        // bytes 5 and 6, the window size in byte 9 and the segment size big-endian in bytes 12 and
        // 13. Values wider than their field keep only their low bits.
        byte[] payload = new byte[14];
        payload[0] = 0x00;
        payload[1] = 0x01;
        payload[2] = (byte) protocolVersion;
        payload[3] = 0x03;
        payload[4] = 0x02;

        payload[5] = (byte) (ackDelayMs >> 8);
        payload[6] = (byte) (ackDelayMs & 0xFF);
        payload[7] = 0x01;
        payload[8] = 0x01;

        payload[9] = (byte) (windowSize);
        payload[10] = 0x04;
        payload[11] = 0x02;

        payload[12] = (byte) (maxSegmentSize >> 8);
        payload[13] = (byte) (maxSegmentSize & 0xFF);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bos.write(payload);
            // An extensions entry is added only when the list is non-empty: id 1, the count, then
            // the low byte of each value.
            if (extensions.size() > 0) {
                bos.write(new byte[] { (byte) 0x01, (byte) extensions.size() });
                for (Integer b : extensions) {
                    bos.write(b.byteValue());
                }
            }
        } catch (IOException e) {
            SdkLog.error(2, "CiaoMessage", e.getMessage());
            return null;
        }

        return bos.size() > 0 ? bos.toByteArray() : null;
    }

    CiaoMessage() {
        super();
        type = 112;
        initDefaults();
    }

    private void parseParams(byte[] p) {
        // Entries are read only while at least three bytes remain. The length is a signed byte, so
        // 128 and above reads as negative and, like a length that runs past the end, stops
        // parsing.
        for (int i = 0; i + 2 < p.length; ) {
            byte id   = p[i++];
            byte len  = p[i++];

            if (len < 0 || len > p.length - i) {
                SdkLog.warn(2, "CiaoMessage", "Excessive length {} for parameter {} in CIAO message", (int) len, (int) id);
                break;
            }

            switch (id) {
                case 0: // protocol version
                    if (len == 1) {
                        protocolVersion = p[i] & 0xFF;
                    } else {
                        SdkLog.warn(2, "CiaoMessage", "Invalid length {} for PROTOCOL_VERSION in CIAO message", (int) len );
                    }
                    break;
                case 2: // window size
                    if (len == 1) {
                        windowSize = p[i] & 0xFF;
                    } else {
                        SdkLog.warn(2, "CiaoMessage", "Invalid length {} for WIN_SIZE in CIAO message", (int) len );
                    }
                    break;
                case 3: // ack delay
                    if (len == 2) {
                        // A high byte of 0xFF shifts to a negative int; for example FF 10 gives
                        // 0xFFFFFF10 before the mask below brings it to 0xFF10, which is 65296.
                        ackDelayMs = p[i] << 8;
                        ackDelayMs |= p[i + 1] & 0xFF;

                        // just for safety
                        ackDelayMs &= 0xFFFF;
                    } else {
                        SdkLog.warn(2, "CiaoMessage", "Invalid length {} for ACK_DELAYED_TIME_MS in CIAO message", (int) len );
                    }
                    break;
                case 4: // max segment size
                    if (len == 2) {
                        maxSegmentSize = p[i] << 8;
                        maxSegmentSize |= p[i + 1] & 0xFF;

                        // just for safety
                        maxSegmentSize &= 0xFFFF;
                    } else {
                        SdkLog.warn(2, "CiaoMessage", "Invalid length {} for MSS in CIAO message", (int) len );
                    }
                    break;
                case 1: // extensions
                    // Extension bytes are read unsigned and appended, so several extension entries
                    // add up into one list.
                    for (int k = i; k < i + len; k++) {
                        extensions.add(Integer.valueOf(p[k]&0xFF));
                    }
                    break;
                default:
                    SdkLog.warn(2, "CiaoMessage", "nhandled parameter id {} in CIAO message", p[i]);
            }
            // Moves past the value whether or not the id was known or its length accepted, so one
            // rejected entry does not stop the rest.
            i += len;
        }
    }

    CiaoMessage(byte[] raw) {
        super(raw);
        initDefaults();
        parseParams(DQV2ProtocolParser.extractPayload(raw));
    }
}
