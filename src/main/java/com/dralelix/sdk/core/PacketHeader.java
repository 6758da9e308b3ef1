package com.dralelix.sdk.core;

/**
 * Computes frame sizes from two header bytes. In header1, bit 0x20 flags a payload and bit 0x80 or
 * 0x40 adds a length byte; in header2, bit 0x80 adds an optional field.
 */
final class PacketHeader
{
  // Minimum header size
  static int headerSize(int header1)
  {
    int toReturn = 3;// We need 3 bytes anyway

    // Payload length in further one byte?
    if (hasLengthFlag(header1))
    {
      // Payload length needs a further byte
      toReturn += 1;
    }

    return toReturn & 0xFF;
  }

  // Header size including the optional field, if flagged
  static int extendedHeaderSize(int header1, int header2)
  {
    int toReturn = 4;// We need 4 bytes anyway

    // Payload length in further one byte?
    if (hasLengthFlag(header1))
    {
      // Payload length needs a further byte
      toReturn += 1;
    }

    // Optional part in further one byte?
    if (hasExtendedFlag(header2))
    {
      // Optional field needs a further byte
      toReturn += 1;
    }

    return toReturn & 0xFF;
  }

  /**
   * Returns 4, or 5 with the length flag (for example 5 when header1 is 0x40), and -1 without the
   * extended flag.
   */
  static int optionalFieldSize(int header1, int header2)
  {
    int toReturn = 4;// We need 4 bytes anyway

    // No optional part unless header2 flags it
    if (!hasExtendedFlag(header2))
    {
      return -1;
    }

    // Payload length in further one byte?
    if (hasLengthFlag(header1))
    {
      // Payload length needs a further byte
      toReturn += 1;
    }

    return toReturn & 0xFF;
  }

  /**
   * Adds one byte to the header size. For example, header1 0x20 with header2 0x80 gives 5 + 1 = 6,
   * plus 1 = 7.
   */
  static int totalSize(int header1, int header2)
  {
    int tmp = hasPayloadFlag(header1) ? flaggedHeaderSize(header1, header2) : extendedHeaderSize(header1, header2);
    return tmp + 1;
  }

  static int flaggedHeaderSize(int header1, int header2)
  {
    if (!hasPayloadFlag(header1))
    {
      // Returns -1 without the payload flag; totalSize calls this only when the flag is set.
      return -1;
    }
    int toReturn = 5;// We need 5 bytes anyway

    // Payload length in further one byte?
    if (hasLengthFlag(header1))
    {
      // Payload length needs a further byte
      toReturn += 1;
    }

    // Optional part in further one byte?
    if (hasExtendedFlag(header2))
    {
      // Optional field needs a further byte
      toReturn += 1;
    }

    return toReturn & 0xFF;
  }

  static boolean hasPayloadFlag(int header1)
  {
    return (header1 & 0x20) == 0x20;
  }

  static boolean hasExtendedFlag(int header2)
  {
    return (header2 & 0x80) == 0x80;
  }

  static boolean hasLengthFlag(int header1)
  {
    return (header1 & 0x80) == 0x80 || (header1 & 0x40) == 0x40;
  }
}
