package com.dralelix.sdk.util;

import java.util.Arrays;
import java.util.List;

public final class ByteUtils {
    private ByteUtils() {}

    /** The last count bytes of data (all of it when it is shorter). */
    public static byte[] lastBytes(byte[] data, int count) {
        return Arrays.copyOfRange(data, Math.max(0, data.length - count), data.length);
    }

    /** data filled with fill up to length, at the start when atStart, else at the end. */
    public static byte[] pad(byte[] data, int length, byte fill, boolean atStart) {
        if (data.length >= length) return data;
        byte[] out = new byte[length];
        Arrays.fill(out, fill);
        System.arraycopy(data, 0, out, atStart ? length - data.length : 0, data.length);
        return out;
    }

    public static byte[] toByteArray(List<Byte> bytes) {
        byte[] out = new byte[bytes.size()];
        for (int i = 0; i < out.length; i++) out[i] = bytes.get(i);
        return out;
    }
}
