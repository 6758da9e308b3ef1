/*
 * Parses one tuner list entry: the code and value from FieldValuePacket, then two length-prefixed
 * strings and a flag byte, then fields chosen by tunerType. offset moves past each field as it is
 * read. The type string selects a case number, and a second switch reads frequency, level or
 * quality only for the fields that type carries, and only when the flag byte is zero.
 */
package app.media.listview;

/**
 * Tuner state parsed from an unparsed property
 */

public class TunerStatePacket extends FieldValuePacket {

    public String name;
    public String secondaryName;
    public boolean enabled;
    public int frequency;
    /**
     * Starts past the two-byte code and the four-byte value, so the name's length sits at bytes 6
     * and 7.
     */
    int offset = 6;
    public int level;
    public int quality;
    // the entry's place in its list: the value that follows the two-byte list code
    public int index, position;

    // Layout: name, secondary name, enabled flag, then fields depending on the tuner type
    public TunerStatePacket(com.belvanor.radiosdk.TimedValue unparsed, String tunerType) {
        super(unparsed);
        index = position = value;
        // Both strings must be present, because a null from readString makes the getBytes call
        // throw. Example: the name "FM1" moves offset from 6 to 11, and an empty secondary name
        // then moves it to 13.
        name = readString(offset);
        offset += name.getBytes().length + 2;
        secondaryName = readString(offset);
        offset += secondaryName.getBytes().length + 2;
        // Any nonzero byte sets enabled; the type-specific fields below are read only when this
        // byte is zero.
        if (payload[offset] == 0) {
            enabled = false;
        } else {
            enabled = true;
        }
        offset++;
        int i = -1;
        // An unknown type leaves i at -1, which matches no case, so parsing ends after the flag
        // byte.
        switch (tunerType) {
            case "AM":
                i = 0;
                break;
            case "FM":
                i = 1;
                break;
            case "AMPresets":
                i = 2;
                break;
            case "FMPresets":
                i = 3;
                break;
            case "DAB":
                i = 4;
                break;
            case "DTC":
                i = 5;
                break;
        }
        // Example: FM with its flag at byte 13 reads frequency from bytes 14 to 17, level from 18
        // and quality from 19.
        switch (i) {
            case 0:
                if (!enabled) {
                    readFrequency();
                    offset += 4;
                    readQuality();
                    offset += 1;
                }
                break;
            case 1:
                if (!enabled) {
                    readFrequency();
                    offset += 4;
                    readLevel();
                    offset += 1;
                    readQuality();
                    offset += 1;
                }
                break;
            case 2:
                if (!enabled) {
                    readFrequency();
                    offset += 4;
                }
                break;
            case 3:
                if (!enabled) {
                    readFrequency();
                    offset += 4;
                    readLevel();
                    offset += 1;
                }
                break;
            case 4:
                if (!enabled) {
                    readLevel();
                    offset += 1;
                    readQuality();
                    offset += 1;
                }
                break;
            // Case 5 steps offset over 2 + 4 + 1 + 1 = 8 bytes and sets no field.
            case 5:
                if (!enabled) {
                    readShort();
                    offset += 2;
                    readTimestamp();
                    offset += 4;
                    parseLength();
                    offset += 1;
                    readReserved();
                    offset += 1;
                }
                break;
        }
    }

    private void parseLength() {
        byte[] length = new byte[1];
        System.arraycopy(payload, offset, length, 0, 1);
        byte l = length[0];
    }

    /**
     * Each reader copies from the current offset and throws IndexOutOfBoundsException if the
     * payload ends too soon; the caller advances offset after the read.
     */
    private void readFrequency() {
        byte[] freqBytes = new byte[4];
        System.arraycopy(payload, offset, freqBytes, 0, 4);
        frequency = readInt(freqBytes);
    }

    private void readReserved() {
        byte[] reserv = new byte[1];
        System.arraycopy(payload, offset, reserv, 0, 1);
        byte r = reserv[0];
    }

    /**
     * Level and quality are stored as signed bytes, so 0xC8 gives -56.
     */
    private void readLevel() {
        byte[] levl = new byte[1];
        System.arraycopy(payload, offset, levl, 0, 1);
        level = levl[0];
    }

    private void readTimestamp() {
        byte[] stamp = new byte[4];
        System.arraycopy(payload, offset, stamp, 0, 4);
        readInt(stamp);
    }

    private void readQuality() {
        byte[] qual = new byte[1];
        System.arraycopy(payload, offset, qual, 0, 1);
        quality = qual[0];
    }

    private void readShort() {
        byte[] shortVal = new byte[2];
        System.arraycopy(payload, offset, shortVal, 0, 2);
        readUnsignedShort(shortVal);
    }

}
