package com.dralelix.sdk.util;

public final class HexUtils {
    private HexUtils() {}

    /** Two upper-case hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; null gives null. */
    public static String toHex(byte[] data) {
        if (data == null) return null;
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) out.append(String.format("%02X", b & 0xFF));
        return out.toString();
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }
}
