/*
 * Decodes the payload of a packet whose type is set to 48 into per-channel entries, with each
 * entry's bytes going into values and its type byte into types, both keyed by channel number. The
 * byte-array constructor extracts the payload through DQV2ProtocolParser, keeps it in data and
 * then parses it. The no-argument constructor leaves all three fields null.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.Arrays;

class ChannelPacket extends Packet2{
    SparseArray<byte[]> values;
    SparseIntArray types;
    byte[] data;

    ChannelPacket(){
        super();
        type = 48;
    }

    private void parseEntries(byte[] rawData) {

        if(rawData.length < 3) // Too short to hold any entry
            return;

        SparseArray<byte[]> values = new SparseArray<>();
        SparseIntArray types = new SparseIntArray();

        int index = 0;
        // Each entry is a type byte, a flags byte, an optional low channel byte, a one- or
        // two-byte length and then that many value bytes. Bit 7 of flags adds the extra channel
        // byte, and bit 6 selects the two-byte length.
        while (index + 2 < rawData.length) { //Iterate over channel value entries
            int type = rawData[index++] & 0xff;
            int flags = rawData[index++] & 0xff;
            boolean extended = (flags & 0x80) != 0;
            boolean longValue = (flags & 0x40) != 0;
            if (index + (extended ? 1 : 0) + (longValue ? 2 : 1) > rawData.length) // Header runs past the end of the payload
                break;
            int channel;
            if (extended) {
                // Extended channels keep ten bits. For example, flags 0x85 followed by 0x10 gives
                // 0x8510 & 0x3ff = 272.
                channel = ((flags << 8) | (rawData[index++] & 0xff)) & 0x3ff;
            } else {
                channel = flags & 0x3f;
            }

            int length;
            if (longValue) {
                // The high byte is sign-extended by the shift, so the mask keeps the length within
                // 0 to 65535.
                length = ((rawData[index++] << 8) | (rawData[index++] & 0xff)) & 0xffff;
            } else {
                length = rawData[index++] & 0xff;
            }

            if (length > rawData.length - index) // Entry runs past the end of the payload
                break;

            int oldIdx = index;
            index += length;

            byte[] temp = Arrays.copyOfRange(rawData, oldIdx, index);
            // A repeated channel number replaces the earlier entry in both maps.
            values.put(channel, temp);
            types.put(channel, type);
        }
        // When no entry was parsed, the fields are left unchanged.
        if (values.size() > 0 && types.size() > 0) {
            this.values = values;
            this.types = types;
        }
    }

    ChannelPacket(byte[] data){
        super(data);
        this.data = DQV2ProtocolParser.extractPayload(data);
        parseEntries(this.data);
    }
}
