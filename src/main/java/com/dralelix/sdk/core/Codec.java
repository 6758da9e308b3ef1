package com.dralelix.sdk.core;

/**
 * Codec that transforms message bytes.
 */
interface Codec{
    /**
     * Transforms one whole message at a time; getMode reports an integer mode.
     */
    byte[] encode(byte[] msg);
    byte[] decode(byte[] msg);
    int getMode();
}
