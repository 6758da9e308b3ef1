/*
 * Bundles what is needed to check one object's signature: a verifier, the device unit, the key and
 * a forced flag, plus the object state found by the unit's serial when constructed.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.ByteHelper;

public class DQObjectContext {
	public volatile boolean connected = false;
	public volatile DQError lastError = null;

	private DQObject state;
	private SignatureVerifier verifier;
	private boolean forced;
	private DQKey key;
	private DeviceUnit connection;

	private DQObjectContext()
	{

	}

	public DQObject getState() {
		return state;
	}

	public DQKey getKey() {
		return key;
	}

	public SignatureVerifier getVerifier() {
		return verifier;
	}

	public boolean isReady()
	{
		return	verifier != null 		&&
				connection != null 		&&
				connection.connected 	&&
				key != null;
	}
	
	public boolean isForced()
	{
		return forced;
	}

	/**
	 * Dereferences verifier and key, so call it only after isReady returns true.
	 */
	public boolean verifySignature()
	{
		return verifier.verify(connection, ByteHelper.toBytes(key.getPayload()));
	}
	
	public DQObjectContext(SignatureVerifier verifier, DeviceUnit connection, DQKey key, boolean forced) {
		this.verifier = verifier;
		this.forced = forced;
		this.connection = connection;
		this.state = SdkManager.MAIN_INSTANCE.findObject(connection.serialNumber);
		this.key = key;
	}
}
