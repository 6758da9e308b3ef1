/*
 * Delegates to HexUtils.toHex; a null array gives null.
 */
package com.dralelix.sdk.util;

public final class HexUtil {
    private HexUtil() {}

    public static String toHex(byte[] data) {
        return HexUtils.toHex(data);
    }
}
