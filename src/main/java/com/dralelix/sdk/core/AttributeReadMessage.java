/*
 * Builds an outgoing attribute request packet. The constructor picks a packet type from the
 * operation code and keeps the property map. toBytes then turns each property that has a channel
 * into a channel byte followed by a one- or two-byte attribute id.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;

class AttributeReadMessage extends PacketBase {

    private SparseArray<DraleLixProperty> attributes;
    DeviceUnit unit;

    AttributeReadMessage(byte[] packet) {
        super(packet);
    }

    /**
     * Maps each attribute id to the channel id of its property and drops properties whose channel
     * is null. SparseIntArray keeps the ids in ascending order. Returns null rather than an empty
     * map, so toBytes can signal that nothing is to be sent.
     */
    private SparseIntArray buildAttributeTypes() {
        SparseIntArray list = new SparseIntArray();
        for(int i=0; i<attributes.size(); i++) {
            int identifier = attributes.keyAt(i);
            DraleLixProperty prop = attributes.get(identifier);
            Channel ch = prop.getChannel().channel;
            if(ch != null) {
                list.put(identifier, ch.channelId);
            }
        }
        if(list.size() > 0)
            return list;
        return null;
    }

    byte[] encodeAttributes(SparseIntArray list) {
        if(list == null)
            return null;
        boolean longField = false;
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        for(int i=0; i<list.size(); i++) {
            int key = list.keyAt(i);
            int attributeId = key & 0xFFFF;
            int channelId = list.get(key);
            channelId = channelId & 0xFF;
            baos.write(channelId);
            // Ids of 0x40 and above take two bytes with the top bit set. For example, id 5 on
            // channel 2 gives 02 05, and id 0x123 on channel 1 gives 01 81 23.
            longField = attributeId >= 0x40;
            int fieldPrefix = 0;
            if(longField)
                fieldPrefix = fieldPrefix | 0x80;
            if(longField) {
                baos.write((fieldPrefix | attributeId >> 8) & 0xFF);
                baos.write(attributeId & 0xFF);
            } else {
                baos.write((fieldPrefix | attributeId & 0xFF) & 0xFF);
            }
        }
        return baos.toByteArray();
    }

    AttributeReadMessage(SparseArray<DraleLixProperty> valueMap, int operationType, DataTranslator encoder, DeviceUnit unit, boolean fullEncode) {
        super();
        switch(operationType) {
            case 0:
                this.type = 34;
                break;
            case 1:
                this.type = 35;
                break;
            case 2:
                this.type = 38;
                break;
            default:
                return;
        }
        this.attributes = valueMap;
        this.unit = unit;
    }

    @Override
    byte[] toBytes() {
        SparseIntArray attributeTypeList = this.buildAttributeTypes();
        if(attributeTypeList == null)
            return null;

        return this.encodeAttributes(attributeTypeList);
    }
}
