package com.dralelix.sdk.core;

/**
 * Adds no behaviour; both constructors defer to PacketBase.
 */
class DataPacket2 extends PacketBase{
	
	DataPacket2()
	{
	}
	
	DataPacket2(byte[] packetBytes)
	{
		super(packetBytes);
	}
}
