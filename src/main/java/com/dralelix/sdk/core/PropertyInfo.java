package com.dralelix.sdk.core;

class PropertyInfo {
	short identifier;
	int attributes;
	DataType dataType;
	String name;
	void setName(String name) { this.name = name; }
	void setLabel(String label) { }

	PropertyInfo(int identifier, int attributes, int dataType) {
		this.identifier = (short) identifier;
		this.attributes = attributes;
		this.dataType = DataType.values()[dataType];
	}

}
