/*
 * Connects to a device unit over Bluetooth LE through a bound BluetoothLEService and carries its
 * data. connect binds the service or reuses it, and onServiceConnected registers a receiver for
 * the service's GATT broadcasts and starts the link. onServicesDiscovered enables notifications
 * and remembers the write characteristic, and onDataReceived runs a key exchange before forwarding
 * data to the listener. A 10-second timeout, posted on a private handler thread, disconnects if
 * authentication has not finished. Connection state lives in the authenticated, authStarted,
 * pendingUnit and connectedUnit fields, which the synchronized methods and the broadcast callbacks
 * share.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dralelix.sdk.util.ByteArrayUtils;
import com.dralelix.sdk.util.HexUtils;
import com.dralelix.sdk.util.SdkLog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@TargetApi(18)
class BluetoothLEHardwareModule extends HardwareModule {
    private static final String TAG = "BluetoothLEHardwareModule";
    private BluetoothLEService bleService = null;
    private BluetoothDevice device = null;
    /**
     * authStarted becomes true once the key reply has been written. authenticated becomes true
     * once the unit's OK response checks out, after which incoming data goes straight to the
     * listener.
     */
    private boolean authenticated = false;
    private boolean authStarted = false;
    /**
     * Collects notification bytes until at least 128 have arrived for the key block.
     */
    Vector<Byte> receiveBuffer;
    /**
     * The unit being connected and authenticated. It moves to connectedUnit on success and is
     * cleared on failure or disconnect.
     */
    private DeviceUnit pendingUnit = null;
    private DeviceUnit connectedUnit = null;
    /**
     * Set when connect forces a disconnect itself, so the service's later disconnect broadcast is
     * ignored once instead of reporting the unit twice.
     */
    private boolean staleDisconnect = false;
    /**
     * Found during service discovery; writeChunks returns false while it is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private ConnectivityType connectivityType = ConnectivityType.Bluetooth_LE;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * In this class the handler only posts and cancels the connect timeout.
     */
    BluetoothLEHardwareModule() {
        super();
        receiveBuffer = new Vector<Byte>();
        handlerThread = new HandlerThread("com,dralelix.sdk.core.BluetoothLEHardwareModule.mHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Static, so every instance of this class shares the bound state.
     */
    private static boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The receiver is registered here rather than in connect, so broadcasts arrive only
            // while the service is bound. If registration fails, no connection is started.
            serviceBound = true;
            bleService = ((BluetoothLEService.LocalBinder) service).getService();
            try {
                SdkManager.MAIN_INSTANCE.getContext().registerReceiver(gattReceiver, createGattIntentFilter());
            } catch (ApplicationContextException e) {
                e.printStackTrace();
                return;
            }
            // removeCallbacks comes first so at most one timeout is pending when the new 10-second
            // one is posted.
            handler.removeCallbacks(connectTimeout);
            handler.postDelayed(connectTimeout, 10000);
            // connect set device before bindService returned true.
            bleService.connect(device);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                SdkManager.MAIN_INSTANCE.getContext().unregisterReceiver(gattReceiver);
            } catch (ApplicationContextException e) {
                e.printStackTrace();
            }
            serviceBound = false;
            bleService = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the four actions from createGattIntentFilter and ignores any others.
            final String action = intent.getAction();
            if ("com.dralelix.sdk.ACTION_GATT_CONNECTED".equals(action)) {
                onGattConnected();
            } else if ("com.dralelix.sdk.ACTION_GATT_DISCONNECTED".equals(action)) {
                onGattDisconnected();
            } else if ("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                onServicesDiscovered(bleService.getSupportedGattServices());
            } else if ("com.dralelix.sdk.ACTION_DATA_AVAILABLE".equals(action)) {
                // bleService is assigned before the receiver is registered, so it is set by the
                // time these broadcasts arrive.
                byte[] data = intent.getByteArrayExtra("com.dralelix.sdk.EXTRA_DATA");
                onDataReceived(data);
            }
        }
    };

    /**
     * Fires 10 seconds after a connection attempt unless onDataReceived cancels it on a successful
     * OK response.
     */
    private Runnable connectTimeout = new Runnable() {

        @Override
        public void run() {
            disconnect(pendingUnit);
        }

    };

    @Override
    public Integer getUnitType() {
        return 1;
    }

    @Override
    public ConnectivityType getDeviceInfo() {
        return this.connectivityType;
    }

    @Override
    public boolean isConnected() {
        boolean hasBluetoothLE;
        try {
            hasBluetoothLE = SdkManager.MAIN_INSTANCE.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (ApplicationContextException e) {
            e.printStackTrace();
            return false;
        }
        if (!hasBluetoothLE) {
            return false;
        }

        return true;
    }

    @Override
    public synchronized boolean disconnect(DeviceUnit dqUnit) {
        if (serviceBound) {
            bleService.disconnect();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean connect(DeviceUnit dqUnit) {
        if (this.connectedUnit == dqUnit) {
            // already connected to this unit
            return false;
        }
        SdkLog.info(TAG, "connect");
        if (serviceBound) {
            // If a previous unit was connected or mid-authentication, onGattDisconnected runs now
            // to reset state and notify the listener, and staleDisconnect is set only afterwards.
            // Setting it first would make this call just clear the flag.
            boolean linked = connectedUnit != null || authStarted;
            bleService.disconnect();
            if (linked) {
                onGattDisconnected();
                staleDisconnect = true;
            }
        }
        // A fresh buffer keeps bytes from an earlier attempt out of the new key block.
        receiveBuffer = new Vector<Byte>(128);
        ValueWrapper wrapper;
        // Uses the first BluetoothChannel found that wraps a BluetoothDevice, and returns false if
        // there is none.
        for (Iterator<ValueWrapper> channel = dqUnit.getChannels().iterator(); channel.hasNext(); ) {
            wrapper = channel.next();
            if (wrapper instanceof BluetoothChannel) {
                if (wrapper.getValue() instanceof BluetoothDevice) {
                    if (!serviceBound) {
                        Context context;
                        try {
                            context = SdkManager.MAIN_INSTANCE.getContext();
                        } catch (ApplicationContextException e) {
                            e.printStackTrace();
                            listener.onUnitError(this, dqUnit,
                                    new DQError(Integer.MAX_VALUE, "Context error"));
                            return false;
                        }
                        boolean serviceStarted = false;
                        Intent intent = new Intent(context, BluetoothLEService.class);

                        // Binds the service.
                        // Parent service will start automatically if it hasn't been started yet.
                        serviceStarted = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                        // With a fresh binding, connect returns true at once; the actual link and
                        // timeout start in onServiceConnected.
                        if (serviceStarted) {
                            device = (BluetoothDevice) wrapper.getValue();
                            pendingUnit = dqUnit;
                            return true;
                        } else {
                            SdkLog.error(TAG, "Unable to start BLE service");
                            listener.onUnitError(this, dqUnit, new DQError(Integer.MAX_VALUE, "Unable to start BLE service"));
                            return false;
                        }
                    }
                    // When the service is already bound, the link is started directly and its
                    // result returned.
                    device = (BluetoothDevice) wrapper.getValue();
                    pendingUnit = dqUnit;
                    handler.removeCallbacks(connectTimeout);
                    handler.postDelayed(connectTimeout, 10000);
                    return bleService.connect(device);
                }
            }
        }
        return false;
    }

    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dralelix.sdk.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Resets authentication state and reports connectedUnit to the listener; that unit is null if
     * authentication never finished. Then clears both unit fields.
     */
    private void onGattDisconnected() {
        SdkLog.debug(TAG, "gattDisconnected");
        if (staleDisconnect) {
            staleDisconnect = false;
            return;
        }
        authenticated = false;
        authStarted = false;
        listener.onUnitDisconnected(this, connectedUnit);
        connectedUnit = null;
        pendingUnit = null;
    }

    private void onGattConnected() {
        SdkLog.debug(TAG, "gattConnected");
    }

    /**
     * Examines only the service matching SERVICE_UUID, comparing UUIDs as case-insensitive
     * strings. A notification failure is reported against pendingUnit. A missing write
     * characteristic surfaces later, when writeChunks returns false.
     */
    private void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        SdkLog.debug(TAG, "gattServicesDiscovered");
        for (BluetoothGattService gattService : gattServices) {
            SdkLog.debug(TAG, "Service UUID: {}", new Object[]{gattService.getUuid().toString()});
            if (gattService.getUuid().toString().equalsIgnoreCase(BluetoothLEService.SERVICE_UUID) != false) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    SdkLog.debug(TAG, "Characteristic UUID: {}", new Object[]{gattCharacteristic.getUuid().toString()});
                    if (gattCharacteristic.getUuid().toString().
                            equalsIgnoreCase(BluetoothLEService.NOTIFY_CHARACTERISTIC_UUID) != false) {
                        if (bleService.setCharacteristicNotification(gattCharacteristic, true) == false) {
                            listener.onUnitError(this, pendingUnit, new DQError(Integer.MAX_VALUE, "Unable to start notification"));
                        }
                    }
                    if (gattCharacteristic.getUuid().toString().
                            equalsIgnoreCase(BluetoothLEService.WRITE_CHARACTERISTIC_UUID) != false) {
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * Synchronized with connect and disconnect, which change the same state.
     */
    private synchronized void onDataReceived(byte[] data) {
        SdkLog.debug(TAG, "gattDataReceived");
        if (!authenticated) {
            if (!authStarted) {
                for (byte b : data) {
                    receiveBuffer.add(b);
                }
                // Decoding is tried only once the buffer holds 128 bytes or more; shorter input
                // just accumulates across notifications.
                if (receiveBuffer.size() >= 128) {
                    Object[] objects = receiveBuffer.toArray();
                    byte[] blob = new byte[receiveBuffer.size()];
                    for (int k = 0; k < receiveBuffer.size(); k++) {
                        blob[k] = (byte) objects[k];
                    }
                    Vector<byte[]> auth = (Vector<byte[]>) PacketCrypto.decodeKeyBlock(blob);
                    // The decoded block must have exactly three parts: the reply to write back,
                    // then the two values that build the unit's AesCipher session.
                    if (auth == null || (auth.size() != 3)) {
                        SdkLog.severe(TAG,
                                "Authentication - compute password failed! bytes received (size {} )",
                                blob.length);
                        receiveBuffer = new Vector<Byte>();
                        listener.onUnitError(this, pendingUnit, new DQError(Integer.MAX_VALUE, "Connection Failed"));
                        pendingUnit = null;
                        return;
                    }
                    byte[] authMessage = auth.elementAt(0);
                    if (authMessage != null) {
                        receiveBuffer = new Vector<Byte>();
                        // A failed write abandons the attempt. On success, authStarted routes
                        // later notifications to the OK check below.
                        if (!writeChunks(authMessage)) {
                            listener.onUnitError(this, pendingUnit, new DQError(Integer.MAX_VALUE, "Connection Failed"));
                            pendingUnit = null;
                            return;
                        }
                        authStarted = true;
                        pendingUnit.session = new AesCipher(auth.elementAt(1),
                                auth.elementAt(2));
                    }
                }
            } else {
                /* Authentication on-going.
                 * Try to read an Authenticated packet containing an OK packet
                 * If the decryption succeeds and the message is an OK, we're connected.
                 */

                if (data != null && pendingUnit != null && pendingUnit.session != null) {
                    // Responses that are not a valid OK are logged and skipped, leaving the
                    // timeout to end the attempt.
                    boolean connected = PacketCrypto.checkOkResponse(data, pendingUnit.session);
                    if (connected) {
                        SdkLog.debug(TAG, "Auth ack received, Connected!");
                        handler.removeCallbacks(connectTimeout);
                        authenticated = true;
                        connectedUnit = pendingUnit;
                        pendingUnit = null;
                        listener.onUnitConnected(this, connectedUnit);
                    } else {
                        SdkLog.warn(TAG, "Expecting auth ack, received \"{}\" instead",
                                new Object[]{HexUtils.toHex(data)});
                    }
                }
            }
        } else {
            // Once authenticated, every notification is handed on unchanged for connectedUnit.
            listener.onDataReceived(this, connectedUnit, data);
        }
    }

    @Override
    public boolean send(DeviceUnit destination, byte[] packet) {
        // Writes go to the single linked device through writeChunks.
        return writeChunks(packet);
    }

    boolean writeChunks(byte[] packet) {
        SdkLog.debug(TAG, "sendToDraleLixUnit");
        if (packet != null) {
            // Splits the packet into 16-byte chunks and passes each through ByteArrayUtils.pad
            // with length 16 and a zero byte before writing. A 40-byte packet gives chunks of 16,
            // 16 and 8 bytes.
            int chunkNumber = packet.length / 16;
            int lastChunkLen = packet.length % 16;
            // An empty packet makes chunkNumber 0, so nothing is written and true is returned.
            if (lastChunkLen != 0) {
                chunkNumber = chunkNumber + 1;
            } else {
                lastChunkLen = 16;
            }
            for (int i = 0; i < chunkNumber; i++) {
                int offset = i * 16;
                byte[] dataChunk = Arrays.copyOfRange(packet,
                        offset, offset + ((i == chunkNumber - 1) ? lastChunkLen : 16));
                // send this.mDataChunk
                BluetoothGattCharacteristic ch;
                if ((ch = writeCharacteristic) != null) {
                    byte[] protoMsg = ByteArrayUtils.pad(dataChunk, 16, Byte.valueOf((byte) 0), false);
                    // Stops at the first failed write; chunks already written stay sent.
                    if(bleService.writeCharacteristic(ch, protoMsg) == false){
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
