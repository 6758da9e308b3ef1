/*
 * Serializes one string as a two-byte big-endian length followed by one byte per char, zero-padded
 * to at least 100 bytes.
 */
package app.media.listview;

/**
 * Single length-prefixed string serialized into a 100-byte buffer, or one that just holds a longer
 * string
 */

public class NamedRequest {

    String text;

    public NamedRequest(String text) {
        this.text = text;
    }

    /**
     * "abc" gives {0, 3, 'a', 'b', 'c'} followed by 95 zeros; a 200-char string gives exactly 202
     * bytes with no padding.
     */
    byte[] toBytes() {
        byte[] text = encodeString(this.text);
        byte[] buffer = new byte[Math.max(100, text.length)];
        int counter = 0;
        for (int i = 0; i < text.length; i++) {
            buffer[counter] = text[i];
            counter++;
        }
        return buffer;
    }

    private byte[] encodeString(String in) {
        byte[] out = new byte[in.length() + 2];
        byte[] length = encodeShort(in.length());
        char[] chars = in.toCharArray();
        out[0] = length[0];
        out[1] = length[1];
        for (int i = 0; i < chars.length; i++) {
            // The cast keeps each char's low eight bits, and the prefix counts chars, not encoded
            // bytes; text must be non-null.
            out[i + 2] = (byte) chars[i];
        }
        return out;
    }

    private byte[] encodeShort(int in) {
        byte[] out = new byte[2];
        out[1] = (byte) (in & 0xFF);
        out[0] = (byte) ((in >> 8) & 0xFF);
        return out;
    }
}
