package com.dralelix.sdk.util;

public final class ByteArrayUtils {
    private ByteArrayUtils() {}

    /** data filled with fill up to length, at the start when atStart, else at the end. */
    public static byte[] pad(byte[] data, int length, byte fill, boolean atStart) {
        return ByteUtils.pad(data, length, fill, atStart);
    }
}
