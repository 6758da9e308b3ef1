/*
 * Drives a classic Bluetooth serial link to a unit and runs a version handshake over it. connect
 * picks the BluetoothDevice from the unit's channels and starts a ConnectThread, which opens an
 * RFCOMM socket and passes it to onSocketConnected; that starts a ConnectedThread, which reads the
 * socket in a loop. After onAuthenticated, framingEnabled sends incoming chunks through
 * extractPayload so command 0 replies reach handleResponse, which promotes pendingConnection to
 * activeConnection. disconnect closes both threads and resets the shared flags; errors go to
 * activeConnection once a frame has been accepted, otherwise to pendingConnection.
 */
package com.belvanor.radiosdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import com.dralelix.sdk.core.ApplicationContextException;
import com.dralelix.sdk.core.BluetoothUnitConnection;
import com.dralelix.sdk.core.ConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DeviceUnit;
import com.dralelix.sdk.core.GenericHardwareModule;
import com.dralelix.sdk.core.ValueWrapper;

import com.dralelix.sdk.util.DQuidLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.UUID;

public class BluetoothHardwareModule extends GenericHardwareModule {

    static final private char[] hexArray = "0123456789ABCDEF".toCharArray();
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Set when handleResponse accepts the handshake and cleared by connect and disconnect;
     * reportException and reportMessage use it to pick which unit an error is reported against.
     */
    private boolean frameReceived = false;
    /**
     * Unit being connected or handshaken; handleResponse clears it only on success, so failure
     * paths can still pass it to disconnect.
     */
    private DeviceUnit pendingConnection;
    private DeviceUnit activeConnection;
    /**
     * While true, processData parses incoming bytes as handshake frames instead of passing them to
     * onDataReceived; set by onAuthenticated, cleared after a successful handshake or by
     * disconnect.
     */
    private boolean framingEnabled = false;

    @Override
    public boolean isConnected()
    {
        // Reports only whether the device has the Bluetooth system feature, not whether a socket
        // to the unit is open.
        return RadioManager.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    @Override
    public void onAuthenticated(DeviceUnit connection)
    {
        // The unit and framing mode are set before command 0 goes out, so the reply is already
        // routed to handleResponse when it arrives.
        pendingConnection = connection;
        framingEnabled = true;
        sendCommand(0);
    }


    @Override
	public synchronized boolean disconnect(DeviceUnit connection) {
		DQuidLog.debug("BTRHardwareModule", "disconnect");
        // The base class runs first. Clearing running through closeStreams stops the read loop,
        // and listeners are told only after every field is reset.
        super.disconnect(connection);
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.closeStreams();
            connectedThread.closeSocket();
            connectedThread = null;
        }
        frameReceived = false;
        activeConnection = null;
        framingEnabled = false;
        ConnectionNotifier.notifyDisconnected(this, connection);
		return true;
	}

	@Override
	public synchronized boolean connect(DeviceUnit connection) {
		DQuidLog.debug("BTRHardwareModule", "connect");
        // The base class can refuse the connection, in which case no socket work is done.
        if (!super.connect(connection)) {
            return false;
        }

        HashSet<ValueWrapper> connectionData = connection.getChannels();
        // Only the first channel that is a BluetoothUnitConnection wrapping a BluetoothDevice is
        // used. Older threads are closed so only one socket attempt is live. A true result means
        // the attempt started; the outcome arrives later through notifyConnected or notifyError.
        for (ValueWrapper wrapper: connectionData) {
            if (wrapper instanceof BluetoothUnitConnection) {
                if (wrapper.getValue() instanceof BluetoothDevice) {
                    pendingConnection = connection;
                    if (connectThread != null) {
                        connectThread.closeSocket();
                        connectThread = null;
                    }
                    if (connectedThread != null) {
                        connectedThread.closeSocket();
                        connectedThread = null;
                    }
                    frameReceived = false;
                    connectThread = new ConnectThread((BluetoothDevice) wrapper.getValue());
                    connectThread.start();
                    return true;
                }
            }
        }
        return false;
	}

	@Override
	public Integer getUnitType() {
		return 11;
	}

    /**
     * Three outcomes: a reply equal (case-insensitive) to the stored API version connects at once.
     * Otherwise the reply is looked up as a config timestamp: no match reports a mismatch and
     * disconnects; a match stores its JSON and the new version, then connects only if
     * applyConfiguration succeeds.
     */
    private void handleResponse(String response) {
        if (RadioConfigs.getApiVersion().equalsIgnoreCase(response)) {
            activeConnection = pendingConnection;
            frameReceived = true;
            pendingConnection = null;
            framingEnabled = false;
            ConnectionNotifier.notifyConnected(this, activeConnection);
        } else {
            String json = RadioConfigs.readConfig(RadioConfigs.findConfigByTimestamp(response));
            if (json == null) {
                try {
                    // A failure to get the manager is ignored so the error notification and
                    // disconnect below still run.
                    RadioManager.getInstance(2000).notifyJsonMismatch(RadioConfigs.getApiVersion(), response);
                } catch (ApplicationContextException ignored) {
                }
                ConnectionNotifier.notifyError(this, pendingConnection, new DQError("Version mismatch"));
                disconnect(pendingConnection);
            } else {
                RadioConfigs.putPreference("DQObject-0100000000000003", json);
                RadioConfigs.setApiVersion(response);
                if (DQManager.MAIN_INSTANCE.applyConfiguration(pendingConnection)) {
                    activeConnection = pendingConnection;
                    frameReceived = true;
                    pendingConnection = null;
                    framingEnabled = false;
                    ConnectionNotifier.notifyConnected(this, activeConnection);
                } else {
                    ConnectionNotifier.notifyError(this, pendingConnection, new DQError("Version mismatch"));
                    disconnect(pendingConnection);
                }
            }
        }
    }



    @Override
	public boolean send(DeviceUnit connection, byte[] data) {
        // The connection argument is not used; false means there is no reading thread or the write
        // threw.
        return connectedThread != null && connectedThread.write(data);
	}

    @Override
	public ConnectivityType getDeviceInfo() {
		return ConnectivityType.Bluetooth_2_1;
	}

    private void reportException(Exception e) {
        DQuidLog.debug("BTRHardwareModule", "manageError");
        ConnectionNotifier.notifyError(this, frameReceived ? activeConnection : pendingConnection, new DQError(e.getMessage()));
    }

    private void reportMessage(String message) {
        DQuidLog.debug("BTRHardwareModule", "manageError");
        ConnectionNotifier.notifyError(this, frameReceived ? activeConnection : pendingConnection, new DQError(message));
    }

    /**
     * The identity check keeps a thread that has already been replaced or cleared from tearing
     * down the current link; being synchronized, it waits for a running connect or disconnect to
     * finish.
     */
    private synchronized void onReadFailed(ConnectedThread thread) {
        if (connectedThread == thread) {
            disconnect(activeConnection != null ? activeConnection : pendingConnection);
        }
    }

    /**
     * Runs on the connecting thread once the socket is up.
     */
    private void onSocketConnected(BluetoothSocket socket) {
		DQuidLog.debug("BTRHardwareModule", "connected");
        // ConnectThread.run clears connectThread before calling here, so this block does not close
        // the socket just connected.
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.closeSocket();
            connectedThread = null;
        }
		connectedThread = new ConnectedThread(socket);
        connectedThread.start();
	}

    private class ConnectThread extends Thread {

        private final BluetoothSocket socket;

        /**
         * If socket creation fails, socket stays null and the error is reported; run then reports
         * again and disconnects.
         */
        ConnectThread(BluetoothDevice device) {
            BluetoothSocket tempSocket;

            // Serial Port Profile UUID
            try {
                tempSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                DQuidLog.debug("BTRHardwareModule", "Bt 2.1 Socket created");
            } catch (Exception e) {
                DQuidLog.debug("BTRHardwareModule", "Bt 2.1 Socket creation error");
                tempSocket = null;
                reportException(e);
            }
            socket = tempSocket;
        }

        void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                } else {
                    reportMessage("ConnectThread socket not created");
                }
            } catch (IOException e) {
                reportException(e);
            }
        }

        @Override
        public void run() {
            if (socket == null) {
                reportMessage("ConnectThread socket not created");
                disconnect(pendingConnection);
            } else {
                try {
                    // Blocks until the RFCOMM connection is made or fails. On failure the socket
                    // is closed and the pending unit disconnected before returning.
                    socket.connect();
                    DQuidLog.debug("BTRHardwareModule", "Bt 2.1 Socket connected");
                } catch (Exception e) {
                    try {
                        DQuidLog.debug("BTRHardwareModule", "Bt 2.1 Socket connection error: {}", e.getLocalizedMessage());
                        socket.close();
                    } catch (Exception ie) {
                        reportException(ie);
                    }
                    reportException(e);
                    disconnect(pendingConnection);
                    return;
                }

                // Cleared before onSocketConnected so that method does not close this thread's
                // socket.
                connectThread = null;
                onSocketConnected(socket);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        boolean running = true;

        /**
         * Both streams are taken once here. If either call throws, both are left null and run
         * exits at once with a disconnect.
         */
        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tempInputStream;
            OutputStream tempOutputStream;

            try {
                tempInputStream = socket.getInputStream();
                tempOutputStream = socket.getOutputStream();
            } catch (IOException e) {
                tempInputStream = null;
                tempOutputStream = null;
                reportException(e);
            }

            inputStream = tempInputStream;
            outputStream = tempOutputStream;
        }

        /**
         * A null outputStream raises an exception that the catch turns into a reported error and a
         * false result.
         */
        boolean write(byte[] buffer) {
            try {
                outputStream.write(buffer);
                return true;
            } catch (Exception e) {
                reportException(e);
            }
            return false;
        }

        void closeStreams() {
            // A read blocked in run fails once the input is closed. disconnect holds the lock and
            // clears connectedThread, so onReadFailed then sees a different thread and does not
            // disconnect again.
            running = false;
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                reportException(e);
            }
        }

        @Override
        public void run() {
            if (inputStream == null || outputStream == null) {
                reportMessage("Unable to open Streams");
                disconnect(pendingConnection);
                return;
            }

            // Each chunk is copied into an array of the exact size read, so processData sees only
            // received bytes. A read of -1 (end of stream) is treated as the unit hanging up.
            int BUFFER_SIZE = 2048;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;

            while (running) {
                try {
                    read = inputStream.read(buffer);
                    if (read < 0) {
                        throw new IOException("The unit hung up");
                    }
                    byte[] data = new byte[read];
                    System.arraycopy(buffer, 0, data, 0, read);
                    processData(data);
                } catch (IOException e) {
                    DQuidLog.error("BTRHardwareModule", "Error while reading data from unit: {}", e.getLocalizedMessage());
                    reportException(e);
                    onReadFailed(this);
                    break;
                }
            }
        }

        void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                } else {
                    reportMessage("ConnectedThread socket not created");
                }
            } catch (IOException e) {
                reportException(e);
            }
        }

        /**
         * Frame layout: bytes 0–1 are a big-endian command, byte 2 the payload length, then that
         * many UTF-8 bytes. Example: {0x00,0x00,0x03,'1','.','0'} gives command 0, length 3,
         * response "1.0". Messages of three bytes or fewer, other commands and lengths past the
         * end are dropped silently.
         */
        private void processData(byte[] data)
        {
            if (!framingEnabled) {
                onDataReceived(data);
            } else {
                byte[] message = extractPayload(data);
                if (message != null && message.length > 3) {
                    // Extract message from frame
                    int command = ((message[0] << 8) & 0xFF00) | (message[1] & 0xFF);
                    // Masking keeps the length in 0–255, so the lower-bound check below always
                    // passes.
                    int length = (message[2] & 0xFF) << 0;
                    if (command == 0) {
                        if (length >= 0 && length <= (message.length - 3)) {
                            String response = new String(message, 3, length, Charset.forName("UTF-8"));
                            handleResponse(response);
                        }
                    }
                }
            }
        }
    }
}
