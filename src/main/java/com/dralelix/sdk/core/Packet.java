package com.dralelix.sdk.core;

import java.util.Vector;

/**
 * Class representing a communication packet with a unit
 */
public abstract class Packet {
	/** Payload of this packet */
	private Vector<Byte> payload;
	/** Mode of this packet */
	protected OperationType mode;
	
	/**
	 * Constructor
	 * @param payload the {@link #payload} for this object
	 */
	Packet(Vector<Byte> payload) { this.payload = payload; }
	
	/**
	 * Return the {@link #payload}
	 * @return the {@link #payload}
	 */
	Vector<Byte> getPayload() { return payload; }
	
	/**
	 * Return the {@link #mode}
	 * @return the {@link #mode}
	 */
	public OperationType getMode() { return mode; }
}
