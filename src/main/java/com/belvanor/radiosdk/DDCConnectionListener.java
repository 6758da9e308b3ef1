/*
 * Callbacks for a device's connection state and for the firmware, software and config-version
 * details it reports.
 */
package com.belvanor.radiosdk;

public interface DDCConnectionListener {

	public void onConnection();
	
	public void onDisconnection();
	
	public void onFirmwareVersion(String version, int code);
	
	public void onSoftwareAboutInfo(String version, String codice, int id, String beta);
	
	public void onJsonConfigVersionFailed();
}
