/*
 * Parses a CAN channel's option list, where option 0 supplies a single byte used to build the
 * channel's CanConfiguration.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

class CanChannel extends Channel {
    /** Set by option 0 of the configuration blob; null when the blob gives none. */
    CanConfiguration configuration;

    /**
     * Both constructors pass typeCode to the superclass and then overwrite it with 0.
     */
    CanChannel(int id, int typeCode) {
        super(id, typeCode);
        this.typeCode = 0;
    }

    CanChannel(int id, int typeCode, byte[] configurationBlob) {
        super(id, typeCode, configurationBlob);
        this.typeCode = 0;
    }

    @Override
    boolean parsePayload(byte[] rawPayload) {
        if (rawPayload != null && rawPayload.length > 0)
            for (int i = 0; i < rawPayload.length; ) {
                // Each option is a length byte L, then L+1 bytes starting with the type. For 01 00
                // 05, L+1 is 2, the type is 0 and the value is 5, so parsing ends at index 3 and
                // returns true.
                final int l = (rawPayload[i++] & 0xFF) + 1;
                final int end = i + l;
                if (end > rawPayload.length) {
                    SdkLog.errorAt(2, "CanChannel", "Invalid option len parameter", new Object[0]);
                    return false;
                }
                int type = rawPayload[i++];
                switch (type) {
                    case 0: {
                        if (i < rawPayload.length) {
                            configuration = new CanConfiguration(channelId, rawPayload[i++]);
                        } else {
                            SdkLog.warnAt(2, "CanChannel",
                                    "Option {} for CAN channel has an invalid value!",
                                    new Object[]{type});
                        }
                        break;
                    }
                    default: {
                        SdkLog.warnAt(2, "CanChannel",
                                "Unsupported option {} for CAN channel!", new Object[]{type});
                    }
                }
                // Jumping to end skips any value bytes an option does not read, unknown options
                // included.
                i = end;
            }
        else
            return false;
        return true;
    }
}
