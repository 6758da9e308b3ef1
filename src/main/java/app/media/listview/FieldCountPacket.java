package app.media.listview;

/**
 * To get count of Fields from an unparsed property
 */

public class FieldCountPacket extends BasePacket {

    public int count;
    // the two-byte list code that opens the packet ("MD" = 19780 for the media list)
    public int signature;

    public FieldCountPacket(com.belvanor.radiosdk.TimedValue unparsed) {
        super(unparsed);
        parseLength();
    }

    private void parseLength() {
        signature = length;
        byte[] cnt = new byte[4];
        if (payload == null || payload.length < 2 + cnt.length) {
            return;
        }
        System.arraycopy(payload, 2, cnt, 0, cnt.length);
        count = readInt(cnt);
    }
}
