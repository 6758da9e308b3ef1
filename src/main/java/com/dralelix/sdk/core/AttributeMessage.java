package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * A packet that asks the unit something about a set of properties; the subclasses set the
 * {@link OperationType} as {@link #mode}.
 */
public class AttributeMessage extends Packet {
    private final Collection<? extends BaseProperty> properties;

    AttributeMessage(Vector<Byte> payload, Collection<? extends BaseProperty> properties) {
        super(payload);
        this.properties = properties;
    }

    public Collection<? extends BaseProperty> getProperties() {
        return properties;
    }
}
