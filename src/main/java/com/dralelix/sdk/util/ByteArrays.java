/*
 * Prefix copy and Byte-list unboxing; head pads with zero bytes when count exceeds the array's
 * length.
 */
package com.dralelix.sdk.util;

import java.util.Arrays;
import java.util.List;

public final class ByteArrays {
    private ByteArrays() {}

    /** The first count bytes of data. */
    public static byte[] head(byte[] data, int count) {
        return Arrays.copyOf(data, count);
    }

    public static byte[] toArray(List<Byte> bytes) {
        return ByteUtils.toByteArray(bytes);
    }
}
