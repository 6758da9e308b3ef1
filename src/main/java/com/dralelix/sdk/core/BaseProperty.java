package com.dralelix.sdk.core;

/**
 * Base class for the properties of a unit.
 */
public class BaseProperty {
	private BaseProperty() {}
	
	/** Unit that holds this property */
	protected DeviceUnit unit;							
	/** Name of the property */
	private String propertyName;								
	/** Label of the property */
	protected String label;		
	/** Data type of the property in read movements */
	protected DataType readType;							
	/** Data type of the property in write movements */
	protected DataType writeType;							
	/** Is the property readable? */
	protected boolean readable;	
	/** Is the property writable? */
	protected boolean writable;	
	
	/** Return {@link #unit} */
	DeviceUnit getUnit() { return unit; }					
	/** Return the name of the property */
	public String getPropertyName() { return propertyName; }		
	/** Return {@link #readType} */
	public DataType getReadType() { return readType; }				
	/** Return {@link #writeType} */
	public DataType getWriteType() { return writeType; }				
		
	/**
	 * Is the {@link DeviceUnit} that holds this property connected?
	 * @return Is the {@link DeviceUnit} that holds this property connected?
	 */
	public boolean isAvailable() { return unit.connected; }
	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof BaseProperty)) return false;
		BaseProperty bp = (BaseProperty) other;
		
		// Usual compare
		if(!propertyName.equals(bp.getPropertyName())) return false;
		if(getReadType() != bp.getReadType()) return false;
		if(getWriteType() != bp.getWriteType()) return false;
		if(isReadable() != bp.isReadable()) return false;
		if(isWritable() != bp.isWritable()) return false;
		
		if(!label.equals(bp.label)) return false;
		if(!unit.equals(bp.unit)) return false;				
		return true;
	}
	
	/**
	 * Is the property readable?
	 * @return Is the property readable?
	 */
	public boolean isReadable() { return readable; }
	
	/**
	 * Is the property writable?
	 * @return Is the property writable?
	 */
	public boolean isWritable() { return writable; }
	
	/**
	 * Base constructor for all properties
	 * @param unit {@link #unit}
	 * @param propertyName {@link #propertyName}
	 */	
	BaseProperty(DeviceUnit unit, String propertyName) {
		this.unit = unit;
		this.propertyName = propertyName;
	}
}
