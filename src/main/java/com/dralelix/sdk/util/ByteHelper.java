/*
 * Unboxes a list of Byte into a byte array through ByteUtils.
 */
package com.dralelix.sdk.util;

import java.util.List;

public final class ByteHelper {
    private ByteHelper() {}

    public static byte[] toBytes(List<Byte> bytes) {
        return ByteUtils.toByteArray(bytes);
    }
}
