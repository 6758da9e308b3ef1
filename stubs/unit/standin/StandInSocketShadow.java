package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in part (tests only): Robolectric 4.18.1 has no shadow call for an insecure RFCOMM socket's
 * connection, so this shadow hands each socket the app connects to the device stand-ins.
 */
@Implements(BluetoothSocket.class)
public class StandInSocketShadow extends ShadowBluetoothSocket {
    public static final LinkedBlockingQueue<BluetoothSocket> CONNECTED = new LinkedBlockingQueue<>();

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
