/*
 * Reads a signed big-endian int from payload bytes 2 to 5 into value, after BasePacket has read
 * bytes 0 and 1; a shorter payload leaves value at 0.
 */
package app.media.listview;

/**
 * To get field value from an unparsed property
 */

public class FieldValuePacket extends BasePacket {

    public int value;

    public FieldValuePacket(com.belvanor.radiosdk.TimedValue unparsed) {
        super(unparsed);
        parseLength();
    }

    private void parseLength() {
        byte[] val = new byte[4];
        if (payload == null || payload.length < 2 + val.length) {
            return;
        }
        System.arraycopy(payload, 2, val, 0, val.length);
        this.value = readInt(val);
    }
}
