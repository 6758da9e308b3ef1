/*
 * Holds a raw property payload and offers big-endian readers for two-byte unsigned values,
 * four-byte ints and length-prefixed UTF-8 strings; the constructor stores the first two bytes as
 * length.
 */
package app.media.listview;

import java.nio.charset.Charset;

/**
 * Basic packet that can be inherited
 */

public class BasePacket {

    public byte[] payload;
    public int length;

    public BasePacket(com.belvanor.radiosdk.TimedValue unparsed) {
        this.payload = unparsed.getRaw();
        parseLength();
    }

    /**
     * A null payload or one shorter than two bytes gives length 0.
     */
    private void parseLength() {
        if (payload == null || payload.length < 2) {
            this.length = 0;
            return;
        }
        byte[] length = new byte[2];
        System.arraycopy(payload, 0, length, 0, 2);
        this.length = readUnsignedShort(length);
    }

    /**
     * Big-endian: {0x01, 0x2C} gives 300, and results range from 0 to 65535.
     */
    int readUnsignedShort(byte[] in) {
        int c1 = ((in[0] << 8) & 0xFF00);
        return (c1 | (in[1] & 0xFF)) & 0xFFFF;
    }

    /**
     * index must point at a two-byte length: {0x00, 0x03, 'a', 'b', 'c'} starting there gives
     * "abc". It returns null when no room is left for the length or when the length overruns the
     * payload.
     */
    String readString(int index) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        if (index < 0 || index > payload.length - 2) {
            return null;
        }
        byte[] length = new byte[2];
        System.arraycopy(payload, index, length, 0, 2);
        int l = readUnsignedShort(length);
        if (l > payload.length - index - length.length) {
            return null;
        }
        byte[] name = new byte[l];
        int idx = 0;
        while (idx < name.length) {
            name[idx] = payload[idx + index + length.length];
            idx++;
        }
        Charset charset = Charset.forName("UTF-8");
        return new String(name, charset);
    }

    /**
     * Big-endian and signed: a first byte of 0x80 or more gives a negative result. It needs at
     * least four bytes.
     */
    int readInt(byte[] in) {
        int c1 = ((in[0] << 24) & 0xFF000000);
        int c2 = ((in[1] << 16) & 0x00FF0000);
        int c3 = ((in[2] << 8) & 0x0000FF00);
        return (c1 | c2 | c3 | (in[3] & 0xFF)) & 0xFFFFFFFF;
    }
}
