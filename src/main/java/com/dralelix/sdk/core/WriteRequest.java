package com.dralelix.sdk.core;

import java.util.Map;
import java.util.Vector;

/**
 * This class is the base for write messages. Its superclasses contain the payload
 * The values field has the info corresponding to property instances that need to be changed
 *
 */

public class WriteRequest extends Packet {
    private Map<? extends BaseProperty, ? extends DQData> values;
    /**
     *
     * @param payload
     * @param toWrite
     */
    public WriteRequest(Vector<Byte> payload, Map<? extends BaseProperty, ? extends DQData> toWrite) {
        // mode is set after the super call; the map is kept as given, not copied.
        super(payload);
        values = toWrite;
        this.mode = OperationType.WRITE;
    }

    public Map<? extends BaseProperty, ? extends DQData> getValues() {
        return values;
    }
}
