package com.dralelix.sdk.util;

/**
 * Turns a payload into the boxed bytes that the packet builders append. The readers take the
 * payload bytes as they are, so no byte is changed.
 */
public final class ByteEscaper {
    private ByteEscaper() {}

    public static Byte[] escape(byte[] data) {
        Byte[] out = new Byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = data[i];
        return out;
    }
}
