/*
 * Builds outgoing packets and validates and parses incoming ones for a framed byte protocol. Each
 * packet is a 4-byte header (0xfe, the flags ORed with 0x50, a big-endian payload length), the
 * payload after Codec encoding and ByteEscaper escaping, and a checksum byte that is the wrapped
 * sum of all bytes before it. On receive, skipToStartOfPacket drops bytes up to a plausible
 * header, isPacketComplete compares the buffered size with the header length, and extractPayload
 * or parsePayload check framing and decode; parsePayload splits the payload into key, length and
 * data entries grouped by key.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.dralelix.sdk.util.ByteHelper;
import com.dralelix.sdk.util.DraleLixLog;
import com.dralelix.sdk.util.ByteEscaper;

class DraleLixProtocolParser
{
	
    /**
     * The length is the unencoded payload length. Example: flags 6 and length 300 give fe 56 01
     * 2c.
     */
    private static Vector<Byte> buildHeader(byte flags, short packetLength)
    {
        Vector<Byte> headerVector = new Vector<Byte>();
        headerVector.add((byte) 0xfe); //Start Of Packet
        headerVector.add((byte) (flags | 0x50)); //flags | Protocol Version
        headerVector.add((byte) (packetLength >> 8)); //length of the packet
        headerVector.add((byte) (packetLength & 0xff));

        return headerVector;
    }

    /**
     * Addition wraps within the byte, so the result is the sum modulo 256: fe + 52 is 0x150 and
     * keeps 0x50.
     */
    private static byte sumBytes(byte[] bytes)
    {
        byte sum = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            sum += bytes[i];
        }
        return sum;
    }

    /**
     * Sums every byte except the last, which is where the checksum sits.
     */
    private static byte computeChecksum(byte[] bytes)
    {
        byte[] toChecksum = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, toChecksum, 0, bytes.length - 1);

        return DraleLixProtocolParser.sumBytes(toChecksum);
    }

    //get the payload length stored in header bytes 2 and 3
    private int getPayloadLength(byte[] unEscapedPacket)
    {
        if (unEscapedPacket == null || unEscapedPacket.length < 4)
        {
            DraleLixLog.warn("DraleLixIOProtocolParser", "Trying to getPayloadLen() on null or invalid packet");
            return 0;
        }

        // Big-endian: bytes 01 2c give 300. The mask turns a sign-extended high byte such as 0x81
        // into 0x8100.
        return (unEscapedPacket[3] & 0xff) | ((unEscapedPacket[2] << 8) & 0xffff);
    }

    //returns the total packet length (payload length + packet overhead)
	int getTotalLength(byte[] unEscapedPacket, Codec crypter)
	{	
		// Adds 5 framing bytes, the 4 header bytes and the trailing checksum, to the payload
		// length.
		return getTotalPayloadLength(unEscapedPacket, crypter) + 2 + 3;
	}

    boolean isChecksumValid(byte[] bytes)
    {
        
        if(bytes == null || bytes.length < 5)
        {
        	DraleLixLog.warn("DraleLixIOProtocolParser", "Packet invalid, please consider calling isPacketComplete() before checking validity");
            return false;
        }
        byte arrivedChecksum = bytes[bytes.length - 1];
    	byte calculatedChecksum = DraleLixProtocolParser.computeChecksum(bytes); 
        
    	if (calculatedChecksum != arrivedChecksum)
        {
        	DraleLixLog.warn("DraleLixIOProtocolParser", "Packet invalid, checksum mismatch! Calculated: {} Arrived: {}", calculatedChecksum, arrivedChecksum);
            return false;
        }
        return true;
    }

    boolean isEncrypted(byte[] bytes)
    {
    	if(bytes == null || bytes.length < 5)
    		return false;
    	
    	return (bytes[1] & 0x2) == 0x2;
    }

    /**
     * An acknowledgement has exactly 5 bytes, header plus checksum with no payload, and 0x02 in
     * the low nibble of the flags byte.
     */
    boolean isAckPacket(byte[] bytes)
    {
    	if(bytes == null || bytes.length != 5)
    		return false;
    	
    	return (bytes[1] & 0x0f) == 0x02;
    }

    /**
     * Returns a fixed 5-byte packet: fe + 52 + 00 + 00 wraps to 0x50, which is its last byte, so
     * it passes isChecksumValid.
     */
    byte[] buildHandshakePacket(byte[] challenge)
    {
        return new byte[]{(byte) 0xfe, (byte) 0x52, (byte) 0x00, (byte) 0x00, (byte) 0x50};
    }
    
    /**
     * Each value becomes three payload bytes: id, high byte, low byte. Returns null for null or
     * empty data, or when encode returns null. Codec must not be null.
     */
    static Vector<Byte> buildPacketFromShorts(short[] data, byte id, Codec crypter, boolean replyNeeded)
    {
    	if(data == null || data.length <= 0)
    	{
    		return null;
    	}
        byte flagsByte = 0;
        flagsByte |= (crypter instanceof NullCrypter)?0:4; //encrypted flag
        flagsByte |= replyNeeded?2:0; //reply needed flag
    	
        Vector<Byte> packetVector = DraleLixProtocolParser.buildHeader(flagsByte, (short) (data.length*3));
    	Vector<Byte> payloadVector = new Vector<Byte>();
        for (short value: data)
        {
        	payloadVector.add(id);
        	payloadVector.add((byte)(value >> 8));
        	payloadVector.add((byte)(value & 0xff));
        }
        byte[] payload = crypter.encode(ByteHelper.toBytes(payloadVector));
        if(payload != null)
        {
            packetVector.addAll(Arrays.asList(ByteEscaper.escape(payload)));
            // The checksum covers the header and the escaped payload, so it is computed after
            // escaping.
            packetVector.add(DraleLixProtocolParser.sumBytes(ByteHelper.toBytes(packetVector)));
        }else
        {
        	return null;
        }
        return packetVector;
    }
	
	/**
	 * Checks in order null, the 5-byte minimum, the start byte, the version nibble, a total of
	 * exactly 21 bytes and the checksum, returning null at the first failure; only then are the
	 * bytes between header and checksum decoded.
	 */
	static byte[] extractPayload(byte[] packet, Codec crypter)
	{
        if (packet == null)
        {
        	DraleLixLog.warn("DraleLixIOProtocolParser", "Called isPacketComplete() with a null packet");
            return null;
        }
        if (packet.length < 5)
        {
            DraleLixLog.info("DraleLixIOProtocolParser", "Packet not complete since it is shorter than {} bytes", (byte) 5);
            return null;
        }
        if (packet[0] != (byte) 0xfe)
        {
            DraleLixLog.info("DraleLixIOProtocolParser",String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", packet[0], (byte) 0xfe));
            return null;
        }
        if ((packet[1] & 0xf0) != 0x50)
        {
            DraleLixLog.info("DraleLixIOProtocolParser", String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", packet[0], (packet[1] & 0xf0), (byte) 0xfe, (byte) 0x50));
            return null;
        }
        if(packet.length != 21)
        {
        	DraleLixLog.info("DraleLixIOProtocolParser", "wrong packet");
            return null;
        }
        
        byte arrivedChecksum = packet[packet.length - 1];
    	byte calculatedChecksum = DraleLixProtocolParser.computeChecksum(packet); 
        
    	if (calculatedChecksum != arrivedChecksum)
        {
        	DraleLixLog.warn("DraleLixIOProtocolParser", "Packet invalid, checksum mismatch! Calculated: {} Arrived: {}", calculatedChecksum, arrivedChecksum);
            return null;
        }
        
        return crypter.decode(Arrays.copyOfRange(packet, 4, packet.length - 1));
	}
	
	/**
	 * Leaves the buffer starting at a 0xfe whose next byte has high nibble 0x5, at a lone trailing
	 * 0xfe, or empty. Example: fe 12 fe 53 loses fe and 12, since 0x12 is not a version byte, and
	 * stops at fe 53.
	 */
	static void skipToStartOfPacket(RingBuffer buffer)
	{
		if(buffer == null)
			return;
		// skip to the nearest SOP
        while (!buffer.isEmpty()) {
            
            // if we read a SOP, we must verify also the following byte
            // to check if it meets the protocol version
    		boolean verifiedNearest = false;
    		while(!verifiedNearest && !buffer.isEmpty())
    		{
    			if(buffer.peek() == (byte) 0xfe)
    			{
    				verifiedNearest = true;
    				break;
    			}
    			else
    			{
    				buffer.read();
                }
            }
    		if(buffer.isEmpty())
    			break;
    		// a lone 0xfe at the end: wait for the next chunk to check its version byte
    		if(buffer.size() < 2)
    			break;
    		
            // A rejected 0xfe is consumed so the next pass searches beyond it instead of matching
            // it again.
            if( (buffer.peekAt(1) & 0xf0) != 0x50)
            {
            	//skip for sure the actual SOP to check for another
            	buffer.read();
            	continue;
            }
     		
            break;
		}
		
	}
	
	/**
	 * Returns a map from each 16-bit key to its data arrays in payload order; a repeated key adds
	 * another array to the same list. Example: 00 05 02 aa bb gives key 5 with [aa bb]; a length
	 * byte 00 followed by 01 00 gives a 256-byte entry.
	 */
	SparseArray<List<byte[]>> parsePayload(byte[] packet, Codec crypter)
	{
    	if(packet == null || packet.length < 5 )
    	{
    		DraleLixLog.warn("DraleLixIOProtocolParser", "Trying to parse invalid packet, please call isPacketValid() and isPacketComplete() before parsing");
            return null;
    	}
    	
        if(crypter == null)
        {
        	DraleLixLog.error("DraleLixIOProtocolParser", "Crypter cannot be null! Use NullCrypter() if you don't want encryption");
            return null;
        }

        //payload sits between the 4 byte header and the checksum byte
        byte[] unescapedPacket = Arrays.copyOfRange(packet, 4, packet.length - 1);
        
        /*  each payload entry is:
        *
        *   Key (2 bytes)
        *   Length (1 byte, or 0x00 followed by a 2 byte length)
        *   Data */
        byte[] payload = crypter.decode(unescapedPacket);

        if(payload == null || payload.length == 0)
        {
        	DraleLixLog.warn("DraleLixIOProtocolParser", "Error while decrypting payload!");
            return null;
        }

        // The loop stops at the length stated in the header, so any decoded bytes beyond it are
        // not parsed.
        int payloadLength = getPayloadLength(packet);

        int i = 0;
        int key, len;
        SparseArray<List<byte[]>> map = new SparseArray<List<byte[]>>();
        try {
            while (i < payloadLength)
            {

                List<byte[]> currentData;

                // The masks undo sign extension so a key byte such as 0x81 contributes 0x8100, not
                // a negative value.
                key = ((payload[i++] << 8) & 0xff00) | (payload[i++] & 0xff);

                currentData = map.get(key);
                if (currentData == null)
                {
                    currentData = new ArrayList<byte[]>();
                    map.put(key, currentData);
                }

                //on 1 byte                                on 3 bytes
                len = (payload[i++] & 0xff);
                if (len == 0)
                {
                    len = ((payload[i++] << 8) & 0xff00) | (payload[i++] & 0xff);
                }

                currentData.add(Arrays.copyOfRange(payload, i, i + len));
                i += len;
            }
        }catch(IllegalArgumentException iae)
        {
            // a malformed entry stops the parsing, what was parsed so far is returned
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }

        return map;
	}
	
	/**
	 * Writes one entry per non-null value in the map's key order: 2-byte key, a length byte or,
	 * above 240, 0x00 plus a 2-byte length, then the data. The size limit counts map entries, not
	 * bytes, and the flags also get bit 1.
	 */
	Vector<Byte> buildMultiPacket(Map<Short, Collection<? extends Byte>> packet, Codec crypter, boolean replyNeeded)
	{
		if(packet == null || packet.size() > 0xffff)
    	{
    		return null;
    	}
    	Vector<Byte> payloadVector = new Vector<Byte>();
        
        int payloadLength = 0;
        
        Collection<? extends Byte> curr;
        for(Collection<? extends Byte> value: packet.values())
        {
        	if(value != null)
        	{
        		// The header needs the total before the payload is built, so this first pass sums
        		// it. Example: a 300-byte value adds 300 + 3 + 2 = 305 (key 2, marker 1, length 2,
        		// data 300); a 10-byte value adds 13.
        		payloadLength += (value.size() & 0xffff) + 3;
        		if(value.size() > 240)
        			payloadLength += 2;
        	}
        }
        
        
        byte flagsByte = 0;
        flagsByte |= (crypter instanceof NullCrypter)?0:4; //encrypted flag
        flagsByte |= replyNeeded?2:0; //reply needed flag
        flagsByte |= 1; //multimap flag
        
        Vector<Byte> packetVector = DraleLixProtocolParser.buildHeader(flagsByte, (short) payloadLength);
        
        for(Short key: packet.keySet())
        {
        	curr = packet.get(key);
        	if(curr == null)
        	{
        		DraleLixLog.warn("DraleLixIOProtocolParser", "Trying to write null data on id {}", key);
        		continue;
        	}
        	//key fill
        	payloadVector.add((byte)(key >> 8));
        	payloadVector.add((byte)(key & 0xff));
        	//len fill
        	int thisLength = curr.size() & 0xffff;
        	// The 0x00 marker tells parsePayload that a 2-byte length follows.
        	if(thisLength > 240)
        	{
        		payloadVector.add((byte)0x00);
        		payloadVector.add((byte)(thisLength >> 8));
        		payloadVector.add((byte)(thisLength));
        	}
        	else
        	{
        		payloadVector.add((byte)(thisLength));
        	}
        	
        	//data fill
        	payloadVector.addAll(curr);
        }
        
        byte[] payload = crypter.encode(ByteHelper.toBytes(payloadVector));
        if(payload != null)
        {
            packetVector.addAll(Arrays.asList(ByteEscaper.escape(payload)));
            packetVector.add(DraleLixProtocolParser.sumBytes(ByteHelper.toBytes(packetVector)));
        }else
        {
        	return null;
        }
        return packetVector;
	}
	
    /**
     * Same layout as buildPacketFromShorts. Example: data {0x1234}, id 7, reply needed and a
     * crypter other than NullCrypter give header fe 56 00 03 and unencoded payload 07 12 34.
     */
    Vector<Byte> buildPacket(short[] data, byte id, Codec crypter, boolean replyNeeded)
    {
    	if(data == null || data.length <= 0)
    	{
    		return null;
    	}
        byte flagsByte = 0;
        flagsByte |= (crypter instanceof NullCrypter)?0:4; //encrypted flag
        flagsByte |= replyNeeded?2:0; //reply needed flag
    	
        Vector<Byte> packetVector = DraleLixProtocolParser.buildHeader(flagsByte, (short) (data.length*3));
    	Vector<Byte> payloadVector = new Vector<Byte>();
        for (short value: data)
        {
        	payloadVector.add(id);
        	payloadVector.add((byte)(value >> 8));
        	payloadVector.add((byte)(value & 0xff));
        }
        byte[] payload = crypter.encode(ByteHelper.toBytes(payloadVector));
        if(payload != null)
        {
            packetVector.addAll(Arrays.asList(ByteEscaper.escape(payload)));
            packetVector.add(DraleLixProtocolParser.sumBytes(ByteHelper.toBytes(packetVector)));
        }else
        {
        	return null;
        }
        return packetVector;
    }
	
	
    
    //returns the length of the @unEscapedPacket payload
	//that is : total length - header - checksum
	//this also depends on the packet internal configuration.
	//example: If not encrypted, it computes the packet length without encryption bytes
	int getTotalPayloadLength(byte[] unEscapedPacket, Codec crypter)
	{	
		int payloadLength;
		
		if(unEscapedPacket == null || unEscapedPacket.length < 4)
		{
			DraleLixLog.warn("DraleLixIOProtocolParser", "Trying to getTotalPayloadLen() on null or invalid packet");
			return 0;
		}
		
		payloadLength = getPayloadLength(unEscapedPacket);
		
		// Bit 0x4 is the flag the build methods set for a crypter other than NullCrypter.
		boolean isEncrypted = (unEscapedPacket[1] & 0x4) == 0x4;
		
		//Encrypted payload might be a littler bit longer than plain text.
		//It depends on crypter mode.
		if(isEncrypted)
		{
			// Rounds up to a multiple of getBlockSize(). Example: block size 16 turns 9 into 16, and 32 stays
			// 32. getBlockSize() must be non-zero whenever this flag is set.
			payloadLength += (crypter.getBlockSize() - payloadLength % crypter.getBlockSize()) % crypter.getBlockSize();
		}
				
		return payloadLength;
	}
	
	/**
	 * The header checks run before the length test because getTotalLength reads bytes 1 to 3;
	 * surplus bytes belong to the next packet and still count as complete. Example: header fe 50
	 * 00 0a needs 15 bytes, so 14 buffered bytes are incomplete.
	 */
	boolean isPacketComplete(RingBuffer buffer, Codec crypter)
	{
		if (buffer == null)
		{
			DraleLixLog.warn("DraleLixIOProtocolParser", "Called isPacketComplete() with a null packet");
			return false;
		}
		
		int bufferSize = buffer.size();
		
		if(bufferSize < 5)
		{
			DraleLixLog.info("DraleLixIOProtocolParser", "Packet not complete since it is shorter than {} bytes", (byte) 5);
			return false;
		}
        if(buffer.peek() != (byte) 0xfe)
        {
        	DraleLixLog.info("DraleLixIOProtocolParser", String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", buffer.peek(), (byte) 0xfe));
            return false;
        }
        if((buffer.peekAt(1) & 0xf0) != 0x50)
        {
        	DraleLixLog.info("DraleLixIOProtocolParser", String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", buffer.peek(), (buffer.peekAt(1) & 0xf0), (byte) 0xfe, (byte) 0x50));
            return false;
        }
        if(bufferSize < getTotalLength(buffer.peekBytes(4), crypter))
        {
        	DraleLixLog.info("DraleLixIOProtocolParser", String.format("Packet incomplete, len: " + bufferSize + ", it should be " + getTotalLength(buffer.peekBytes(4), crypter)));
        	return false;
        }
        if(bufferSize > getTotalLength(buffer.peekBytes(4), crypter))
        {
        	DraleLixLog.info("DraleLixIOProtocolParser", String.format("Packet complete (we also received " + (bufferSize - getTotalLength(buffer.peekBytes(4), crypter)) + " bytes of the next one)"));
        }
        
		return true;
	}
}
