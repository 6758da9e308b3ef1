package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Vector;

/**
 * Specialization of {@link AttributeMessage} in {@link OperationType#READ} mode
 */
public class ReadPacket extends AttributeMessage {
	ReadPacket(Vector<Byte> payload, Collection<? extends BaseProperty> properties) {
		super(payload, properties);
		this.mode = OperationType.READ;
	}
}
