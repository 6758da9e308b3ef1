// Stand-in part of the telematics box (see PcmBox): hands each Bluetooth socket that the app
// connects to the box, since Robolectric has no shadow for the insecure RFCOMM socket.
package pcmbox;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class PcmBoxSocketShadow extends ShadowBluetoothSocket {
    static final LinkedBlockingQueue<BluetoothSocket> CONNECTED = new LinkedBlockingQueue<>();
    @RealObject BluetoothSocket real;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        CONNECTED.offer(real);
    }

    @Resetter
    public static void reset() {
        CONNECTED.clear();
    }
}
