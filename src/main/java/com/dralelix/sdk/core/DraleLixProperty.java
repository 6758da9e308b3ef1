/*
 * Describes a unit property by its read and write PropertyInfo and keeps a static registry, per
 * unit, from read identifier to property. A property is registered when it gets read info, either
 * in the constructor or through setReadInfo. findProperty then resolves a numeric identifier to
 * its property.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import com.dralelix.sdk.util.DraleLixLog;

// Object used internally by the framework! Don't use it in the application
class DraleLixProperty extends BaseProperty {
	/**
	 * Shared by every instance and keyed through DeviceUnit equality; entries are only added here.
	 */
	private static Map<DeviceUnit, SparseArray<DraleLixProperty>> propertiesByUnit = new HashMap<DeviceUnit, SparseArray<DraleLixProperty>>();
	
	private PropertyInfo readInfo, writeInfo;
	String unitOfMeasure;
	private PropertyChannel channel;
	
	static DraleLixProperty findProperty(DeviceUnit unit, short identifier) {
		if(unit == null) {
			DraleLixLog.error("DraleLixProperty", "Called getDraleLixPropertyForIdentifier() with null DQUnit"); 
			return null;
		}
		SparseArray<DraleLixProperty> temp = propertiesByUnit.get(unit);
		if(temp == null) {
			DraleLixLog.warn("DraleLixProperty", "No DraleLixProperties found for DQUnit {}", unit.toString());
			return null;
		}
		// The short identifier widens to an int key with its sign kept, matching how
		// registerProperty stores it.
		DraleLixProperty ret = temp.get(identifier);
		if(ret == null) DraleLixLog.warn("DraleLixProperty", "DraleLixProperty not found for identifier {} on DQUnit {}", identifier, unit.toString());
		return ret;
	}
	
	PropertyChannel getChannel() { return channel; }
	PropertyInfo getReadInfo() { return readInfo; }
	PropertyInfo getWriteInfo() { return writeInfo; }
	
	DraleLixProperty(DeviceUnit unit, String propertyName) {
		this(unit, propertyName, null, null);
	}

	DraleLixProperty(DeviceUnit unit, String propertyName, PropertyInfo read, PropertyInfo write) {
		super(unit, propertyName);
		if(read != null) {
			readInfo = read;
			this.readable = true; 
			// Read info makes the property readable and registers it; write info only makes it
			// writable.
			registerProperty(unit);
		}
		if(write != null) {
			writeInfo = write;
			this.writable = true;
		}
	}
	
	void setReadInfo(PropertyInfo info) {
		readInfo = info;
		readable = (info != null);
		// Passing null makes the property unreadable but leaves its earlier registry entry in
		// place.
		if(readable) readType = info.dataType;
		registerProperty(unit);
	}	
	
	void setWriteInfo(PropertyInfo info) {
		writeInfo = info;
		writable = (info != null);
		if(writable) writeType = info.dataType;
	}
	
	void setChannel(PropertyChannel channel) { this.channel = channel; }
	
	private void registerProperty(DeviceUnit unit) {
		SparseArray<DraleLixProperty> temp = propertiesByUnit.get(unit);
		if(temp == null) {
			temp = new SparseArray<DraleLixProperty>(1);
			propertiesByUnit.put(unit, temp);
		}
		// A later property with the same read identifier on the same unit replaces the earlier
		// one.
		if(readInfo != null) temp.put(readInfo.identifier, this);
	}
}
