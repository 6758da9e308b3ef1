/*
 * Adds nothing to FieldValuePacket: it parses the same two-byte code and four-byte value.
 */
package app.media.listview;

public class FieldValueSubPacket extends FieldValuePacket {

    public FieldValueSubPacket(com.belvanor.radiosdk.TimedValue unparsed) {
        super(unparsed);
    }
}
