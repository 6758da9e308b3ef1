/*
 * Holds a buffer count read from an unsigned byte and capped at 31; for example a byte of -56
 * reads as 200 and becomes 31 with a warning.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

class CanConfiguration extends ChannelConfiguration {
    int bufferCount;

    CanConfiguration(int pb, byte buffers) {
        bufferCount = ((int) buffers) & 0xFF;

        if (bufferCount > 31) {
            SdkLog.warn(2, "CanConfiguration", "Cannot set {} buffers in CanConfiguration, limiting it to {}!", buffers, 31);
            bufferCount = 31;
        }
    }
}
