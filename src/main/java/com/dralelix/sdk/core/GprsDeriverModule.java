/*
 * Turns property operations on a unit into calls on the unit's MqttHardwareDriver and relays unit
 * events to the registered listener. Subscribe and unsubscribe map each property name to a topic,
 * while writes build a name-to-string command map. The single-property methods wrap their argument
 * in a one-element collection and delegate to the plural methods. When a unit becomes available, a
 * cached configuration is read from SdkManager preferences under "DQObject-" plus the unit id. If
 * none is cached, a ConfigDownloader is started with this module as its result listener, and
 * cacheConfiguration stores a configuration only when it parses. Incoming payloads of the form
 * serial/property/value are turned into a one-value update for the listener.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.DQuidLog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class GprsDeriverModule extends ProtocolHandler implements ResultListener {

	@Override
	Integer getIdentifier() {
		return 2;
	}

	@Override
	boolean unsubscribeProperty(DeviceUnit unit, BaseProperty property, boolean synchronous) { 
		// A Vector of capacity 1 lets one property reuse the collection-based unsubscribe path.
		Vector<BaseProperty> properties = new Vector<BaseProperty>(1);
		properties.add(property);
		
		return unsubscribeProperties(unit, properties, synchronous);
	}

	@Override
	void onUnitDisconnected(DeviceUnit unit) {
		DQuidLog.info("DraleLixIOGprsDeriverModule", String.format("onDisconnection(%s)", unit.toString()));  
		
		if (listener != null)
			listener.onChannelDisconnected(this, unit);
	}

	@Override
	void onConnect(DeviceUnit unit) {
		DQuidLog.info("DraleLixIOGprsDeriverModule", String.format("onConnection(%s)", unit.toString()));
		
		if (listener != null)
			listener.onChannelConnected(this, unit);
	}

	/**
	 * The topics array is sized to the collection and filled in iteration order, one topic per
	 * property name; unit.hardwareModule must be an MqttHardwareDriver, otherwise the cast throws
	 * ClassCastException.
	 */
	boolean subscribeProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean synchronous) { 
		MqttHardwareDriver hw = (MqttHardwareDriver) unit.hardwareModule;

		String[] topics = new String[properties.size()];
		int i = 0;
		
		for (BaseProperty property : properties) {
			topics[i++] = property.getPropertyName();
		}
		
		return hw.subscribeTopics(topics);
	}

	@Override
	boolean requestProperty(DeviceUnit unit, BaseProperty property, boolean synchronous) {
		Vector<BaseProperty> properties = new Vector<BaseProperty>(1);
		properties.add(property);
		
		return requestProperties(unit, properties, synchronous);
	}

	@Override
	boolean subscribeProperty(DeviceUnit unit, BaseProperty property, boolean synchronous) {
		Vector<BaseProperty> properties = new Vector<BaseProperty>(1);
		properties.add(property);
		
		return subscribeProperties(unit, properties, synchronous);
	}

	boolean unsubscribeProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean synchronous) {
		MqttHardwareDriver hw = (MqttHardwareDriver) unit.hardwareModule;

		String[] topics = new String[properties.size()];
		int i = 0;
		
		for (BaseProperty property : properties) {
			topics[i++] = property.getPropertyName();
		}
		
		return hw.unsubscribeTopics(topics);
	}

	boolean requestProperties(DeviceUnit unit, Collection<? extends BaseProperty> properties, boolean synchronous) {
		return false;
	}	

	@Override
	boolean writeValue(BaseProperty property, final DQData value, boolean synchronous) {
		
		// Copied into a final local so the anonymous HashMap initializer below can reference it,
		// since the parameter itself is not declared final.
		final BaseProperty _final_property = property; 
		
		// just call writeProperties with a map of size=1
		return writeProperties(property.getUnit(), new HashMap<BaseProperty, DQData>() {
			{
				put(_final_property, value);
			}						
		}, synchronous);		
	}
	
	/**
	 * Returns false at once when no listener is set. Each entry is then dropped if its value is
	 * null, if the property is unavailable, or if it is not writable or has no write info.
	 * Survivors become property name to value string, so two properties sharing a name keep only
	 * the later value. For example, with one writable and one read-only entry, a single command is
	 * published.
	 */
	boolean writeProperties(DeviceUnit unit, Map<BaseProperty, DQData> properties, boolean synchronous) { 

		if (listener == null)
			return false;
		
		MqttHardwareDriver hw = (MqttHardwareDriver) unit.hardwareModule;
		
		Map<String, String> commands = new HashMap<String, String>(); 
		
		for (BaseProperty p : properties.keySet()) {

			DQData d = properties.get(p);
			if (d == null) {
				DQuidLog.error("DraleLixIOGprsDeriverModule", "Trying to write a null DQData");
				continue;
			}				
			
			if (!p.isAvailable()) {
				DQuidLog.info("DraleLixIOGprsDeriverModule", "DQProperty {} not available", p.getPropertyName());
				continue;
			}
			
			// This cast runs before the writability check, so any property that is not a
			// DraleLixProperty throws here rather than being skipped.
			PropertyInfo info = ((DraleLixProperty)p).getWriteInfo();

			if (!p.isWritable() || info == null) {
				DQuidLog.warn("DraleLixIOGprsDeriverModule", "Trying to write a non-writable DQProperty: {}", p.getPropertyName());
				continue;
			}

			// add to payload
			commands.put(p.getPropertyName(), d.getString());
		}

		// False is returned both when every entry was filtered out and when publishing fails.
		if (commands.size() > 0)
			return hw.publishCommands(unit, commands);

		return false;
	}

	@Override
	void onUnitAvailable(DeviceUnit unit) {
		DQuidLog.info("DraleLixIOGprsDeriverModule", "onUnitAvaiable()");

		// configuration request
		// first check into cache.
		String cached = SdkManager.MAIN_INSTANCE.getPreference("DQObject-" + unit.unitId);
		// Short-circuit evaluation means the cache is parsed only when an entry exists. An entry
		// that fails to parse is removed below, so later availability events go to the server
		// instead of retrying it.
		if (cached == null || !loadConfiguration(unit, cached)) {
			DQuidLog.info("DraleLixIOGprsDeriverModule", "no configuration found for unit with serial '" + unit.unitId
							+ "' (or error occurred while reading/parsing it). Asking server");
			SdkManager.MAIN_INSTANCE.removePreference("DQObject-" + unit.unitId);

			// no usable cached configuration, ask server
			ConfigDownloader downloader = new ConfigDownloader(unit, this);
			downloader.start();
		} else {
			DQuidLog.info("DraleLixIOGprsDeriverModule", "using cached configuration for unit with serial '" + unit.unitId + "'");
		}
	}

	/**
	 * Returns true only when the parser yields at least one property; a null or empty list gives
	 * false. The copy into an ArrayList of BaseProperty is needed because a List of
	 * DraleLixProperty is not a List of BaseProperty under Java generics. The result stays true
	 * even when no listener is set.
	 */
	public boolean loadConfiguration(DeviceUnit unit, String config) { 
		List<DraleLixProperty> properties = ConfigParser.parseProperties(unit, config);

		if (properties != null && properties.size() > 0) {
			
			ArrayList<BaseProperty> _properties = new ArrayList<BaseProperty>();
			for (DraleLixProperty p : properties) 
				_properties.add(p);
			
			if (listener != null)			
				listener.onChannelProperties(this, unit, _properties);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	void onData(DeviceUnit unit, byte[] data) {
		
		DQuidLog.info("DraleLixIOGprsDeriverModule", "onDataReceivedFromUnit()");

		// handle unit's incoming message. Select the right property and
		// populate data
		String payload = new String(data);

		// obtain serial, property and value from received string
		String[] parts = payload.split("/");

		if (parts.length != 3)
			return;

		String serial = parts[0];

		// check serial
		if (!serial.equals(unit.serialNumber))
			return;

		String property = parts[1];
		String value = parts[2];

		DQObject o = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);
		if (o == null)
			return;
		
		// The property is looked up in the found object's properties by the name from the payload.
		BaseProperty propertyUid = (BaseProperty) o.getProperties().get(property);

		// update property value
		DQData data_value = new DQData(value);

		// build array with received values
		Map<BaseProperty, List<DQData>> received_data = new HashMap<BaseProperty, List<DQData>>();
		List<DQData> list = new ArrayList<DQData>();
		list.add(data_value);

		received_data.put(propertyUid, list);

		listener.onPropertiesReceived(o, received_data);			
	}

	@Override
	public void cacheConfiguration(DeviceUnit unit, String config) {
		if (unit == null)
			return;

		// A null unit is ignored, and a configuration is persisted only after it parses into at
		// least one property, so a config that fails to parse is never cached.
		if (loadConfiguration(unit, config)) {
			DQuidLog.info("DraleLixIOGprsDeriverModule", "caching configuration for unit with serial '" + unit.unitId + "'");
			SdkManager.MAIN_INSTANCE.putPreference("DQObject-" + unit.unitId, config);
		}
	}

	@Override
	public void onUnitEvent(DeviceUnit unit, DQError error) {
		if (listener != null)
			listener.onChannelError(this, unit, error);
	}	
}
