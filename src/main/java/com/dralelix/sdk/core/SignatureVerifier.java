package com.dralelix.sdk.core;

/**
 * Checks that a key's bytes were signed for a unit.
 */
public interface SignatureVerifier {
    boolean verify(DeviceUnit unit, byte[] signedBytes);
}
