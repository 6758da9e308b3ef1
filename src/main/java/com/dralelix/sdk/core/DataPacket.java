/*
 * Packet type with no fields of its own; all behaviour comes from PacketBase.
 */
package com.dralelix.sdk.core;

class DataPacket extends PacketBase{
	
	DataPacket()
	{
	}
	
	DataPacket(byte[] packetBytes)
	{
		super(packetBytes);
	}
}
