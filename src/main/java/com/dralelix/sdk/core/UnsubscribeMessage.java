/*
 * Attribute message for the given identifier and properties, with its mode set to UNSUBSCRIBE
 * after the base constructor runs.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public class UnsubscribeMessage extends AttributeMessage {

    UnsubscribeMessage(Vector<Byte> ident, Collection<? extends BaseProperty> properties) {
        super(ident, properties);
        mode = OperationType.UNSUBSCRIBE;
    }
}
