package com.dralelix.sdk.core;

/**
 * Codec that transforms message bytes.
 */
interface Codec{
    /**
     * Transforms one whole message at a time; getBlockSize reports the block size that payloads are padded to.
     */
    byte[] encode(byte[] msg);
    byte[] decode(byte[] msg);
    int getBlockSize();
}
