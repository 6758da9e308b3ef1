/*
 * Builds a write packet of type 39 from a map of properties to values. The translator encodes each
 * value into an attribute id and bytes, and buildPayloads groups the bytes by attribute id and
 * records each id's channel. encodePayloads then writes one record per payload: channel byte,
 * attribute id field, length field and the payload itself. toBytes returns null when no value
 * survives encoding.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.util.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class DataWriteMessage extends PacketBase {

    private DataTranslator encoder;
    private HashMap<BaseProperty, DQData> valueMap;

    DataWriteMessage(byte[] packet) {
        super(packet);
    }

    /**
     * Every key must be a DraleLixProperty. Values whose encoding is null, or that lack bytes,
     * attribute id or channel, are skipped. Several values for one attribute id stay in order
     * under that id, and the channel of the last one is kept. Returns null when nothing remains.
     */
    private WriteGroups buildPayloads() {
        SparseArray<ArrayList<byte[]>> payloads = new SparseArray<ArrayList<byte[]>>();
        SparseIntArray mappings = new SparseIntArray();
        // Iteration follows the HashMap, but the SparseArray keeps ids sorted, so the packet lists
        // attributes in ascending id order.
        for(BaseProperty p : valueMap.keySet()) {
            DQData data = valueMap.get(p);
            Pair<Integer, byte[]> byteData = encoder.encodeProperty(data, p);
            if(byteData == null)
                continue;
            DraleLixProperty qp = (DraleLixProperty) p;
            Channel ch = qp.getChannel().channel;
            Integer attrId = byteData.first;
            byte[] bytes = byteData.second;
            if(bytes != null && attrId != null && ch != null) {
                ArrayList<byte[]> attrData = payloads.get(attrId);
                if (attrData == null)
                    attrData = new ArrayList<byte[]>();
                attrData.add(bytes);
                // put is repeated so a newly created list is stored; for an existing list it just
                // replaces the entry with itself.
                payloads.put(attrId, attrData);
                mappings.put(attrId, ch.channelId);
            }
        }
        if(payloads.size() > 0 && mappings.size() > 0)
            return new WriteGroups(payloads, mappings);
        return null;
    }

    byte[] encodePayloads(SparseArray<ArrayList<byte[]>> payloadList, SparseIntArray attributeMapping) {
        boolean longField = false,
                longBlob = false;
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        int fieldPrefix = 0;
        for(int i=0; i<payloadList.size(); i++) {
            Integer attributeId = payloadList.keyAt(i);
            ArrayList<byte[]> payloads = payloadList.get(attributeId);
            for(byte[] payload : payloads) {
                int channelId = attributeMapping.get(attributeId);
                    channelId = channelId & 0xFF;
                int payloadLen = payload.length;
                baos.write(channelId);
                // Prefix bit 0x80 marks a two-byte attribute id (0x40 or more), and bit 0x40 marks
                // a two-byte big-endian length (payloads of 256 bytes or more). Both bits share
                // the first id byte.
                longField = attributeId >= 0x40;
                longBlob = payloadLen >= 0x100;
                fieldPrefix = 0;
                if(longField)
                    fieldPrefix = fieldPrefix | 0x80;
                if(longBlob)
                    fieldPrefix = fieldPrefix | 0x40;
                if(longField) {
                    baos.write((fieldPrefix | attributeId >> 8) & 0xFFFF);
                    baos.write(attributeId & 0xFF);
                } else {
                    baos.write((fieldPrefix | attributeId & 0xFF) & 0xFF);
                }
                // Example: id 0x50 with a 300-byte payload on channel 3 yields 03 C0 50 01 2C and
                // then the payload. Id 0x10 with 4 bytes yields 03 10 04 and then the payload.
                if(longBlob) {
                    byte[] payloadBlobLen = new byte[2];
                    payloadBlobLen[0] = (byte) (payloadLen >> 8);
                    payloadBlobLen[1] = (byte) payloadLen;
                    // write(byte[]) declares IOException; if one occurs, the error is logged and
                    // null replaces the whole packet.
                    try {
                        baos.write(payloadBlobLen);
                    } catch (IOException e) {
                        SdkLog.errorAt(2, "DataWriteMessage", e.getMessage(), new Object[0]);
                        return null;
                    }
                } else {
                    baos.write(payloadLen & 0xFF);
                }
                try {
                    baos.write(payload);
                } catch (IOException e) {
                    SdkLog.errorAt(2, "DataWriteMessage", e.getMessage(), new Object[0]);
                    return null;
                }
            }
        }
        return baos.toByteArray();
    }

    /**
     * Fixes the packet type to 39 and keeps the map and translator for toBytes, which encodes them
     * anew on each call.
     */
    DataWriteMessage(HashMap<BaseProperty, DQData> valueMap, DataTranslator encoder, DeviceUnit unit, boolean fullEncode) {
        super();
        this.type = 39;
        this.valueMap = valueMap;
        this.encoder = encoder;
    }

    @Override
    byte[] toBytes() {
        WriteGroups groups = this.buildPayloads();
        if(groups != null)
            return this.encodePayloads(groups.payloads, groups.attributeTypes);
        else
            return null;
    }

    /**
     * Pairs the id-to-payloads lists with the id-to-channel map so buildPayloads can return both.
     */
    private class WriteGroups {
        SparseArray<ArrayList<byte[]>> payloads;
        SparseIntArray attributeTypes;

        WriteGroups(SparseArray<ArrayList<byte[]>> payload, SparseIntArray attributeTypes) {
            this.payloads = payload;
            this.attributeTypes = attributeTypes;
        }
    }
}
