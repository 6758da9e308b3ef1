/*
 * Turns a property value into a write identifier and the bytes to send, and turns received bytes
 * back into values grouped by property. Decoding looks up each read identifier through
 * DraleLixProperty.findProperty for the unit and trims the bytes to the property's declared width.
 * Numeric properties are then converted through ValueConverter. Three decode paths share this
 * logic: a list under one read identifier, a sparse array of identifier to bytes, and a whole
 * frame split by propertyLayouts.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.SdkLog;
import com.dralelix.sdk.util.ValueConverter;

import android.util.Pair;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Converts between property values and wire bytes for a single unit. Decoding requires the unit's
 * DQObject to already exist in SdkManager.
 */
class DataTranslator {
    private DeviceUnit unit;
    /**
     * Pairs of read identifier and byte length, in the order their values appear in a frame;
     * decodeFrame returns null while this is null.
     */
    private ArrayList<IntPair> propertyLayouts;

    DataTranslator(DeviceUnit unit) {
        this.unit = unit;
    }

    /**
     * Returns the write identifier and the bytes to send. Returns null for null inputs, an
     * unavailable or non-writable property, or a value with no raw bytes. A property that is not a
     * DraleLixProperty fails the cast.
     */
    Pair<Integer, byte[]> encodeProperty(DQData data, BaseProperty property) {
        if (data == null || property == null) {
            SdkLog.error(2, "DQV2DataTranslator", "getData error");
            return null;
        }

        if (!(property.isAvailable())) {
            SdkLog.info(2, "DQV2DataTranslator", "DQProperty {} not available", property.getPropertyName());
            return null;
        }

        PropertyInfo propInfo = ((DraleLixProperty)property).getWriteInfo();
        if (!property.isWritable() || propInfo == null) {
            SdkLog.warn(2, "DQV2DataTranslator", "Trying to write a non-writable DQProperty: {}", property.getPropertyName());
            return null;
        }

        // Collects the bytes to send; each branch below writes into it once or returns null on an
        // I/O error.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        byte[] raw = data.getRaw();
        // An empty value is refused as well as a null one, since the boolean branch below reads
        // raw[0].
        if (raw == null || raw.length == 0) {
            SdkLog.warn(2, "DQV2DataTranslator", "Unable to get raw data from DQData");
            return null;
        }

        // payloadLength is the fixed field width. A width of zero or less sends the raw bytes
        // unchanged.
        if (propInfo.payloadLength > 0) {
            byte[] params = null;
            switch (propInfo.dataType) {
                default:
                    // keep the least significant bytes
                    if (raw.length - propInfo.payloadLength > 0) {
                        params = new byte[propInfo.payloadLength];
                        System.arraycopy(raw, raw.length - propInfo.payloadLength, params, 0, propInfo.payloadLength);
                    } else {
                        params = new byte[raw.length];
                        System.arraycopy(raw, 0, params, 0, raw.length);
                    }

                    try {
                        buff.write(params);
                    } catch (IOException e) {
                        SdkLog.error(2, "DQV2DataTranslator", e.getMessage());
                        return null;
                    }
                    break;
                case DQ_STRING:
                    // Strings are cut or zero-padded to exactly the width; for example raw bytes
                    // 61 62 with width 4 send 61 62 00 00.
                    byte s_params[] = Arrays.copyOf(raw, propInfo.payloadLength);
                    try {
                        buff.write(s_params);
                    } catch (IOException e) {
                        SdkLog.error(2, "DQV2DataTranslator", e.getMessage());
                        return null;
                    }
                    break;
                case DQ_BOOLEAN:
                    // A boolean repeats its first raw byte across the whole width; for example 01
                    // with width 3 sends 01 01 01.
                    byte b_params[] = new byte[propInfo.payloadLength];
                    Arrays.fill(b_params, raw[0]);
                    try {
                        buff.write(b_params);
                    } catch (IOException e) {
                        SdkLog.error(2, "DQV2DataTranslator", e.getMessage());
                        return null;
                    }
                    break;
            }
        } else {
            try {
                buff.write(raw);
            } catch (IOException e) {
                SdkLog.error(2, "DQV2DataTranslator", e.getMessage());
                return null;
            }
        }

        // The identifier is cast to int as the first element of the pair.
        return new Pair<>((int)propInfo.identifier, buff.toByteArray());
    }

    /**
     * Every entry in datas is decoded against the same readId, so all values land in one
     * property's list, in input order. Returns null for a null list, a null unit or a missing
     * DQObject. Entries whose property is unknown, unreadable or has no read info are skipped.
     */
    HashMap<DraleLixProperty, List<DQData>> decodeProperties(List<byte[]> datas, int readId) {
        if (datas == null) {
            SdkLog.severe("DQV2DataTranslator", "parseReceivedIDs() called with null datas");
            return null;
        }

        if (unit == null) {
            SdkLog.severe("DQV2DataTranslator", "getDQData() called with null DQUnit");
            return null;
        }

        DQObject devObj = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);

        if (devObj == null) {
            SdkLog.severe("DQV2DataTranslator", "Cannot find a DQObject for the passed DQUnit {}", unit.toString());
            return null;
        }

        HashMap<DraleLixProperty, List<DQData>> result = new HashMap<>();
        for (byte[] p : datas) {
            // The lookup is repeated on each pass with the same readId, so if it fails, every
            // entry is skipped and one error is logged per entry.
            DraleLixProperty property = DraleLixProperty.findProperty(unit, (short)readId);
            if (property == null) {
                SdkLog.error("DQV2DataTranslator", "Cannot find a DraleLixProperty with read identifier {}", readId);
                continue;
            }

            if (!property.isReadable()) {
                SdkLog.error("DQV2DataTranslator", "DraleLixProperty {} is not readable! {}", property.getPropertyName(), readId);
                continue;
            }

            PropertyInfo propInfo = property.getReadInfo();
            if (propInfo == null) {
                SdkLog.error("DQV2DataTranslator", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // Longer input is cut to its last payloadLength bytes, e.g. 4 bytes with width 2 keeps
            // the last 2. Shorter input is kept whole.
            if (propInfo.payloadLength != 0 && propInfo.payloadLength != p.length) {
                if (propInfo.payloadLength <= p.length) {
                    SdkLog.info("DQV2DataTranslator", "taking the less significant {} bytes", propInfo.payloadLength);
                    p = ByteUtils.lastBytes(p, propInfo.payloadLength);
                }
            }

            DQData data;

            // For numbers, the bytes become a long through DQData.bytesToLong, then go to
            // ValueConverter.convert with the property name, and the result is cast to Double. Any
            // other read type keeps the trimmed bytes as they are.
            switch (property.getReadType()) {
                case DQ_NUMBER:
                    data = new DQData(((Double) ValueConverter.convert(propInfo.name, DQData.bytesToLong(p))).doubleValue());
                    break;
                default:
                    data = new DQData(p);
                    break;
            }

            // Creates the list the first time a property is seen, so later values for it are
            // appended in order.
            if (result.get(property) == null)
                result.put(property, new ArrayList<DQData>());
            result.get(property).add(data);
        }

        return result;
    }

    /**
     * Uses the same checks, trimming and conversion as decodeProperties, but each key of the
     * sparse array is its own read identifier, so values can land under different properties.
     * SparseArray keeps its keys sorted, so entries are visited in ascending identifier order.
     */
    private HashMap<DraleLixProperty, List<DQData>> decodeSparse(SparseArray<byte[]> sparse) {
        if (sparse == null) {
            SdkLog.severe("DQV2DataTranslator", "parseReceivedIDs() called with null datas");
            return null;
        }

        if (unit == null) {
            SdkLog.severe("DQV2DataTranslator", "getDQData() called with null DQUnit");
            return null;
        }

        DQObject devObj = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);

        if (devObj == null) {
            SdkLog.severe("DQV2DataTranslator", "Cannot find a DQObject for the passed DQUnit {}", unit.toString());
            return null;
        }

        HashMap<DraleLixProperty, List<DQData>> result = new HashMap<>();
        for (int i = 0; i < sparse.size(); i++) {
            int readId = sparse.keyAt(i);
            byte[] p = sparse.get(readId);

            DraleLixProperty property = DraleLixProperty.findProperty(unit, (short)readId);
            if (property == null) {
                SdkLog.error("DQV2DataTranslator", "Cannot find a DraleLixProperty with read identifier {}", readId);
                continue;
            }

            if (!property.isReadable()) {
                SdkLog.error("DQV2DataTranslator", "DraleLixProperty {} is not readable! {}", property.getPropertyName(), readId);
                continue;
            }

            PropertyInfo propInfo = property.getReadInfo();
            if (propInfo == null) {
                SdkLog.error("DQV2DataTranslator", "Why the hell a readable DraleLixProperty doesn't contain a readPropConf???");
                continue;
            }

            // A value shorter than the width is kept whole, and a width of zero or equal to the
            // length leaves it untouched.
            if (propInfo.payloadLength != 0 && propInfo.payloadLength != p.length) {
                if (propInfo.payloadLength <= p.length) {
                    SdkLog.info("DQV2DataTranslator", "taking the less significant {} bytes", propInfo.payloadLength);
                    p = ByteUtils.lastBytes(p, propInfo.payloadLength);
                }
            }

            DQData data;

            switch (property.getReadType()) {
                case DQ_NUMBER:
                    data = new DQData(((Double) ValueConverter.convert(propInfo.name, DQData.bytesToLong(p))).doubleValue());
                    break;
                default:
                    data = new DQData(p);
                    break;
            }

            if (result.get(property) == null)
                result.put(property, new ArrayList<DQData>());
            result.get(property).add(data);
        }

        return result;
    }

    /**
     * Byte 0 of the frame is skipped, and each layout entry then takes its length in turn; for
     * example layouts (10,2),(11,4) give bytes 1 and 2 to identifier 10 and bytes 3 to 6 to
     * identifier 11. Arrays.copyOfRange zero-fills a slice that runs past the end of the frame,
     * and a repeated identifier keeps only the later slice.
     */
    HashMap<DraleLixProperty, List<DQData>> decodeFrame(byte[] data) {
        if (data == null || propertyLayouts == null)
            return null;

        SparseArray<byte[]> sparse = new SparseArray<>();

        int offset = 1;
        for (IntPair intPair : propertyLayouts) {
            sparse.put(intPair.first, Arrays.copyOfRange(data, offset, offset + intPair.second));
            offset += intPair.second;
        }

        return decodeSparse(sparse);
    }
}
