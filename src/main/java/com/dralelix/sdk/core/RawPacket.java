/*
 * A Packet2 with no extra fields, used by parse for 0x24, 0x25 and 0x31.
 */
package com.dralelix.sdk.core;

class RawPacket extends Packet2
{
  RawPacket()
  {
  }

  RawPacket(byte[] byteArray)
  {
    super(byteArray);
  }
}
