/*
 * An AttributeMessage over the given bytes and properties, with its mode fixed to SUBSCRIBE.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

public class SubscribeMessage extends AttributeMessage {

    SubscribeMessage(Vector<Byte> msgBytes, Collection<? extends BaseProperty> pairs) {
        super(msgBytes, pairs);
        this.mode = OperationType.SUBSCRIBE;
    }

}
