/*
 * Handles version 2 of the unit protocol by passing work to the unit's session. Single-property
 * calls wrap the property in a one-element list or map and delegate to the batch methods. Those
 * check every property, key them by read identifier and call the session's requestProperties with
 * a code per operation (0 for read, 1 for subscribe, 2 for unsubscribe) or its writeProperties.
 * Connection events are forwarded to the session; a disconnect closes the session and replaces it
 * with a fresh UnitSession. When a unit becomes available, a configuration cached in preferences
 * under "DQObject-" plus the unit id is parsed and its properties reported to the listener.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dralelix.sdk.util.DraleLixLog;

/**
 * Implementation of version 2 of the unit protocol as a {@link ProtocolHandler}
 *
 */
class DraleLixDriverModuleV2 extends ProtocolHandler {
	@Override
	boolean subscribeProperty(DeviceUnit unit, BaseProperty property, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "subscribeToProperty");
		List<BaseProperty> list = new ArrayList<BaseProperty>(1);
		list.add(property);
		return subscribeToProperties(unit, list, overwrite);
	}

	@Override
	boolean requestProperty(DeviceUnit unit, BaseProperty property, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "readProperty");
		List<BaseProperty> list = new ArrayList<BaseProperty>(1);
		list.add(property);
		return readProperties(unit, list, overwrite);
	}

	boolean subscribeToProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "subscribeToProperties");
		// Without a listener no request is made and false is returned.
		if(listener == null) return false;
		// Subscribing checks the same read identifier and readability as reading.
		SparseArray<DraleLixProperty> propArray = toPropertyArray(properties);
		if(propArray == null) {
			DraleLixLog.error("DQuidDriverModuleV2", "Cannot perform readProperties() request");
			return false;
		}
		return unit.stateMachine.requestProperties(unit, propArray, 1, overwrite);
	}

	@Override
	boolean unsubscribeProperty(DeviceUnit unit, BaseProperty property, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "unsubscribeFromProperty");
		List<BaseProperty> list = new ArrayList<BaseProperty>(1);
		list.add(property);
		return unsubscribeFromProperties(unit, list, overwrite);
	}

	boolean readProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "readProperties");
		if(listener == null) return false;
		SparseArray<DraleLixProperty> propArray = toPropertyArray(properties);
		if(propArray == null) {
			DraleLixLog.error("DQuidDriverModuleV2", "Cannot perform readProperties() request");
			return false;
		}
		return unit.stateMachine.requestProperties(unit, propArray, 0, overwrite);
	}
	
	@Override
	boolean writeValue(BaseProperty property, DQData value, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "writeToProperty");
		HashMap<BaseProperty, DQData> actions = new HashMap<BaseProperty, DQData>(1);
		actions.put(property, value);
		return writeToProperties(property.getUnit(), actions, overwrite);
	}
	
	boolean writeToProperties(DeviceUnit unit, Map<BaseProperty, DQData> actions, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "writeToProperties");
		// A null map is reported to the listener as a channel error; an empty map is still passed
		// to the session.
		if(actions == null) { 
			listener.onChannelError(this, unit, new DQError("Empty properties"));
			return false;
		}
		// The cast requires the caller's map to be a HashMap; any other Map type throws
		// ClassCastException here.
		return unit.stateMachine.writeProperties((HashMap<BaseProperty, DQData>) actions, unit, overwrite);
	}
	
	boolean unsubscribeFromProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean overwrite) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "unsubscribeFromProperties");
		if(listener == null) return false;
		SparseArray<DraleLixProperty> propArray = toPropertyArray(properties);
		if(propArray == null) {
			DraleLixLog.error("DQuidDriverModuleV2", "Cannot perform readProperties() request");
			return false;
		}
		return unit.stateMachine.requestProperties(unit, propArray, 2, overwrite);
	}
	
	@Override
	void onUnitDisconnected(DeviceUnit unit) {
		// The old session is closed before a fresh one replaces it, so the next connection starts
		// from a new session.
		unit.stateMachine.close(unit);
		unit.stateMachine = new UnitSession(unit);
		if(listener != null) listener.onChannelDisconnected(this, unit);		
	}

	@Override
	void onConnect(DeviceUnit unit) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "onConnection");
		unit.stateMachine.onConnected(unit);
	}
	
	@Override
	void onUnitAvailable(DeviceUnit unit) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "onDQUnitAvailable");
		boolean ok = false;
		// The cache key is "DQObject-" followed by the unit id, so a unit with id 42 reads
		// "DQObject-42".
		String configuration = SdkManager.MAIN_INSTANCE.getPreference("DQObject-" + unit.unitId);
		if(configuration != null) ok = loadCachedConfiguration(unit, configuration);
		if(ok) DraleLixLog.info("DQuidDriverModuleV2", "using cached configuration for unit with serial '{}'", unit.unitId);
		else DraleLixLog.error("DQuidDriverModuleV2", "no configuration found for unit with serial '{}' (or error occurred while reading/parsing it).", unit.unitId);
	}
		
	@Override
	void onData(DeviceUnit unit, byte[] data) {
		DraleLixLog.log(2, "DQuidDriverModuleV2", "onDataReceivedFromUnit");
		unit.stateMachine.onData(unit, data);
	}
	
	@Override
	Integer getIdentifier() { return 3; }
	
	private boolean loadCachedConfiguration(DeviceUnit unit, String xmlConfiguration) {
		boolean ok = true;
		List<DraleLixProperty> rProperties = ConfigParser.parseProperties(unit, xmlConfiguration);
		// A configuration that parses to no properties counts as a failure, and the listener hears
		// nothing.
		if(rProperties == null || rProperties.isEmpty()) ok = false;
		if(ok) {				
			List<BaseProperty> parsedProperties = new ArrayList<BaseProperty>();
			for(DraleLixProperty p : rProperties) parsedProperties.add(p);
	        if(this.listener != null) listener.onChannelProperties(this, unit, parsedProperties); 
		}
		return ok;
	}
	
	private SparseArray<DraleLixProperty> toPropertyArray(Collection<? extends BaseProperty> properties) {
		if(properties == null) {
			DraleLixLog.error("DQuidDriverModuleV2", "readProperties() called with empty properties list");
			return null;
		}
			
		SparseArray<DraleLixProperty> ret = new SparseArray<DraleLixProperty>(properties.size());
		for(BaseProperty p : properties) {
			// One invalid property aborts the whole batch: null is returned and the caller sends
			// no request.
			if(!isPropertyReadable(p)) {
				DraleLixLog.error("DQuidDriverModuleV2", "Cannot use DQProperty {} for reading", p.getPropertyName());
				return null;
			}
			DraleLixProperty prop = (DraleLixProperty) p;
			// The short identifier is masked to an int key from 0 to 65535, so a short of -1
			// becomes 65535; two properties with the same identifier leave only the later in the
			// array.
			ret.put((prop.getReadInfo().identifier) & 0x0000FFFF, prop);
		}
		return ret;
	}

	private boolean isPropertyReadable(BaseProperty p) {
		if(p == null) {
			DraleLixLog.error("DQuidDriverModuleV2", "checkDraleLixPropertyReadness() on null DQProperty");
			return false;
		}

		// Availability means the owning unit is connected; it is checked before the cast and
		// readability.
		if(!p.isAvailable()) {
			DraleLixLog.info("DQuidDriverModuleV2", "DQProperty {} not available", p.getPropertyName());
			return false;
		}
		
		// A BaseProperty that is not a DraleLixProperty fails the cast and is rejected rather than
		// thrown.
		try {
			DraleLixProperty prop = (DraleLixProperty) p;
			PropertyInfo info = prop.getReadInfo();
			if(!p.isReadable() || info == null) {
				DraleLixLog.warn("DQuidDriverModuleV2", "DQProperty {} is not readable", p.getPropertyName());
				return false;
			}
		} catch (ClassCastException e) {
			DraleLixLog.error("DQuidDriverModuleV2", "The DQProperty is not an instance of DraleLixProperty");
			return false;
		}
		
		return true;
	}
}
