/*
 * Builds channel objects from a type code, a channel id and an optional parameter block, picking
 * the subclass by type code; the base constructors set only the id.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

class Channel {
    int channelId;
    int typeCode;

    Channel() {
        channelId = -1;
        typeCode = 0xFF;
    }

    /**
     * Type code 0 gives a CanChannel and 255 a GenericChannel, and a null or empty block picks the
     * constructor without parameters. Any other code, or an exception while constructing, yields
     * null, so callers must check the result.
     */
    static Channel createChannel(int cid, int tc, int variant, byte[] params) {
        try {
            switch (tc) {
                case 0:
                    if (params == null || params.length <= 0) {
                        return new CanChannel(cid, variant);
                    } else {
                        return new CanChannel(cid, variant, params);
                    }
                case 255:
                    if (params == null || params.length <= 0) {
                        return new GenericChannel(cid, variant);
                    } else {
                        return new GenericChannel(cid, variant, params);
                    }
            }
        } catch (Exception e) {
            SdkLog.error(2, "DQV2Channel", e.getMessage());
        }

        return null;
    }

    Channel(int cid, int tc) {
        this();
        channelId = cid;
    }

    /**
     * Parameters are handed to parsePayload once the id is set; the base version reads nothing and
     * returns false.
     */
    Channel(int cid, int tc, byte[] params) {
        this(cid, tc);
        parsePayload(params);
    }

    boolean parsePayload(byte[] params) {
        return false;
    }

}
