package app.media.listview;

/**
 * To get count of Fields from an unparsed property
 */

public class FieldCountPacket extends BasePacket {

    public int count;

    public FieldCountPacket(com.belvanor.radiosdk.TimedValue unparsed) {
        super(unparsed);
        parseLength();
    }

    private void parseLength() {
        byte[] cnt = new byte[4];
        if (payload == null || payload.length < 2 + cnt.length) {
            return;
        }
        System.arraycopy(payload, 2, cnt, 0, cnt.length);
        count = readInt(cnt);
    }
}
