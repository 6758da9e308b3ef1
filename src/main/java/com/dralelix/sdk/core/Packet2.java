/*
 * Base frame type and factory. parse checks for an ack frame first, then requires at least six
 * bytes, then maps the message type code to a subclass and returns null for unknown codes. The
 * byte-array constructor stores the type read from the frame, while the no-argument constructor
 * keeps the default 0x71.
 */
package com.dralelix.sdk.core;

/**
 * Base frame type. The type defaults to 0x71, and the byte-array constructor replaces it with the
 * value DQV2ProtocolParser.getMessageType reads.
 */
class Packet2
{
  short type = 0x71;

  Packet2()
  {
    this.getClass().getSimpleName();
  }

  static Packet2 parse(byte[] packet_bytes)
  {
    // Ack frames become RawDataMessage before the length check, so a short ack frame still parses.
    if (DQV2ProtocolParser.isAckFrame(packet_bytes))
      return new RawDataMessage(packet_bytes);

    // Any other frame shorter than six bytes gives null.
    if (packet_bytes.length < 6)
      return null;

    // The value from getMessageType, masked to 0..65535, selects the subclass.
    int packetType = DQV2ProtocolParser.getMessageType(packet_bytes) & 0xffff;

    // Several codes share a class: 0x12 to 0x14 all map to GenericMessage, and 0x24, 0x25 and 0x31
    // map to RawPacket. Any unlisted code, such as 0x08, returns null.
    switch (packetType)
    {
    case 0:
      return new ConfigPacket(packet_bytes);
    case 1:
      return new SimpleMessage(packet_bytes);
    case 2:
      return new AuthCapaRepMessage(packet_bytes);
    case 3:
      return new BytePayload(packet_bytes);
    case 4:
      return new PingPacket(packet_bytes);
    case 5:
      return new EmptyMessage(packet_bytes);
    case 6:
      return new ClosePacket(packet_bytes);
    case 7:
      return new DataPacket(packet_bytes);

    case 0x10:
      return new ResponseMessage(packet_bytes);
    case 0x11:
      return new ChannelListMessage(packet_bytes);
    case 0x12:
      return new GenericMessage(packet_bytes);
    case 0x13:
      return new GenericMessage(packet_bytes);
    case 0x14:
      return new GenericMessage(packet_bytes);

    case 0x20:
      return new AttributeReadMessage(packet_bytes);
    case 0x21:
      return new AttributeReadMessage(packet_bytes);
    case 0x22:
      return new AttributeReadMessage(packet_bytes);
    case 0x23:
      return new AttributeReadMessage(packet_bytes);
    case 0x24:
      return new RawPacket(packet_bytes);
    case 0x25:
      return new RawPacket(packet_bytes);
    case 0x26:
      return new AttributeReadMessage(packet_bytes);
    case 0x27:
      return new DataWriteMessage(packet_bytes);

    case 0x30:
      return new Type30Packet(packet_bytes);
    case 0x31:
      return new RawPacket(packet_bytes);
    case 0x70:
      return new Type70Packet(packet_bytes);
    case 0x71:
      return new StatusMessage(packet_bytes);
    case 0x7f:
      return new Type7FPacket(packet_bytes);

    default:
      return null;
    }
  }

  Packet2(byte[] packet_bytes)
  {
    this();
    // The short cast keeps the low 16 bits, so a code above 0x7fff is stored as a negative number,
    // while parse compares the masked 0..65535 value.
    this.type = (short) DQV2ProtocolParser.getMessageType(packet_bytes);
  }

  byte[] toBytes()
  {
    // An empty array at this level; PacketAssembler.onPacket frames whatever toBytes returns
    // together with type.
    return new byte[0];
  }
}
