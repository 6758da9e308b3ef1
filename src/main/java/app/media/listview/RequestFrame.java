/*
 * Serializes a request as big-endian fields in a fixed order: a two-byte code, the key string, a
 * four-byte index, a four-byte count, the value string and the extra string. Each string is
 * written as a two-byte length followed by one byte per char.
 */
package app.media.listview;

/**
 * Request frame serialized into a 100-byte buffer, or one that just holds a longer frame
 */

public class RequestFrame {

    int code;
    String key;
    int index;
    int count;
    String value;
    String extra;

    public RequestFrame(int code, String key, int index, int count, String value, String extra) {
        this.code = code;
        this.key = key;
        this.index = index;
        this.count = count;
        this.value = value;
        this.extra = extra;
    }

    byte[] toBytes() {
        byte[] code = encodeShort(this.code);
        byte[] key = encodeString(this.key);
        byte[] index = encodeInt(this.index);
        byte[] count = encodeInt(this.count);
        byte[] value = encodeString(this.value);
        byte[] extra = encodeString(this.extra);
        // The fixed fields and the three length prefixes take 14 bytes. Code 1, key "ab" and empty
        // value and extra give 2+4+4+4+2+2 = 18 bytes, zero-padded to 100; only frames over 100
        // bytes get an exact-size buffer.
        byte[] buffer = new byte[Math.max(100, code.length + key.length + index.length + count.length + value.length + extra.length)];
        int counter = 0;
        // All six loops share counter, so each field starts right where the previous one ended,
        // with no gaps.
        for (int i = 0; i < code.length; i++) {
            buffer[counter] = code[i];
            counter++;
        }
        for (int i = 0; i < key.length; i++) {
            buffer[counter] = key[i];
            counter++;
        }
        for (int i = 0; i < index.length; i++) {
            buffer[counter] = index[i];
            counter++;
        }
        for (int i = 0; i < count.length; i++) {
            buffer[counter] = count[i];
            counter++;
        }
        for (int i = 0; i < value.length; i++) {
            buffer[counter] = value[i];
            counter++;
        }
        for (int i = 0; i < extra.length; i++) {
            buffer[counter] = extra[i];
            counter++;
        }
        return buffer;
    }

    /**
     * key, value and extra must all be non-null; each char keeps its low eight bits, and the
     * prefix counts chars.
     */
    private byte[] encodeString(String in) {
        byte[] out = new byte[in.length() + 2];
        byte[] length = encodeShort(in.length());
        char[] chars = in.toCharArray();
        out[0] = length[0];
        out[1] = length[1];
        for (int i = 0; i < chars.length; i++) {
            out[i + 2] = (byte) chars[i];
        }
        return out;
    }

    /**
     * Big-endian: 258 gives {0, 0, 1, 2}. Negative values keep their two's-complement bytes, so -1
     * gives four 0xFF bytes.
     */
    private byte[] encodeInt(int in) {
        byte[] out = new byte[4];
        out[3] = (byte) (in & 0xFF);
        out[2] = (byte) ((in >> 8) & 0xFF);
        out[1] = (byte) ((in >> 16) & 0xFF);
        out[0] = (byte) ((in >> 24) & 0xFF);
        return out;
    }

    /**
     * Keeps only the low 16 bits, so a code of 65536 is written as 0.
     */
    private byte[] encodeShort(int in) {
        byte[] out = new byte[2];
        out[1] = (byte) (in & 0xFF);
        out[0] = (byte) ((in >> 8) & 0xFF);
        return out;
    }
}
