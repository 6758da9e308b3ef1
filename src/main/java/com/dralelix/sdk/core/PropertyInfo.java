/*
 * Holds a property's identifier, payload length, data type and name for reading or writing.
 */
package com.dralelix.sdk.core;

class PropertyInfo {
	short identifier;
	int payloadLength;
	DataType dataType;
	String name;
	void setName(String name) { this.name = name; }
	void setLabel(String label) { }

	PropertyInfo(int identifier, int payloadLength, int dataType) {
		// Narrowed to a short, so 70000 becomes 4464.
		this.identifier = (short) identifier;
		this.payloadLength = payloadLength;
		this.dataType = DataType.values()[dataType];
	}

}
