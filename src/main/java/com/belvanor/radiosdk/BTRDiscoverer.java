/*
 * Finds a paired radio among the devices connected over Bluetooth A2DP and reports it to the
 * discovery listener. startDiscovering first checks that an adapter exists and is enabled,
 * reporting error 2 or 3 if not. It then asks the platform for an A2DP profile proxy, using the
 * application context from RadioManager. The platform hands the proxy to mProfileListener later,
 * on a callback. That listener reports every connected device whose name contains BTFRIENDLYNAME,
 * closes the proxy and reports error 1 when nothing matched.
 */
package com.belvanor.radiosdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.dralelix.sdk.core.ApplicationContextException;
import com.dralelix.sdk.core.BluetoothUnitConnection;
import com.dralelix.sdk.core.ConnectivityModule;
import com.dralelix.sdk.core.ConnectivityType;
import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.DiscoveryListener;

import java.util.List;

public class BTRDiscoverer extends ConnectivityModule {

    /**
     * Matched as a case-sensitive substring of the device name, so longer names that contain it
     * also match.
     */
    public static String BTFRIENDLYNAME = "Daily DAB Radio";
    /**
     * Set by startDiscovering; the profile callbacks and the runnable dereference it, so they rely
     * on startDiscovering having run first.
     */
    BluetoothAdapter mBluetoothAdapter;
    Boolean firstConnection = true;
    /**
     * Reported as the serial for every matching device, so two matching radios would arrive with
     * the same serial.
     */
    static String SERIAL = "0100000000000003";

    public static String btFriendlyName = "Daily DAB Radio";
    static boolean firstRun = true;

    public BTRDiscoverer(DiscoveryListener listener) {
        super(listener);
    }

    @Override
    public ConnectivityType getDQConnectivityType() {
        return ConnectivityType.Bluetooth_2_1;
    }

    @Override
    public Integer getIdentifier() {
        return 6;
    }

    /**
     * Repeats the A2DP proxy request with its own error text; the profile listener receives the
     * proxy in the same way as in startDiscovering.
     */
    private Runnable mGetProfileRunnable = new Runnable() {

        @Override
        public void run() {

            try {
                boolean res = mBluetoothAdapter.getProfileProxy(
                        RadioManager.getInstance(2000).provideApplicationContext(), mProfileListener,
                        BluetoothProfile.A2DP);

                if (res)
                    System.out.println("BT TEST: Proxy Profile OK");
                else {
                    System.out.println("BT TEST: Proxy Profile Error");
                    listener.onDiscoveryError(new DQError(1, "BT Proxy not ready"));
                }
            } catch (ApplicationContextException ace) {
                // A missing application context is only printed; the listener gets no error in
                // this case.
                ace.printStackTrace();
            }
        }
    };

    BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        // implement what to do when a service has been connected to (get a List
        // of devices)

        @TargetApi(11)
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // Becomes true once any device matches; it decides whether error 1 is sent after the
            // scan.
            Boolean res = false;

            // Proxies for any other profile are ignored here.
            if (profile == BluetoothProfile.A2DP) {

                BluetoothA2dp a2dp = (BluetoothA2dp) proxy;

                // retrieve connected devices
                List<BluetoothDevice> devices = a2dp.getConnectedDevices();

                // An empty list skips the scan, so res stays false and error 1 follows.
                if (!devices.isEmpty()) {

                    for (BluetoothDevice device : devices) {

                        if (device != null) {
                            // Devices with no name are skipped, because getName can return null.
                            if (device.getName() != null && device.getName().contains(BTFRIENDLYNAME)) {

                                listener.onDeviceDiscovered(SERIAL,
                                        new BluetoothUnitConnection(device));
                                res = true;
                            }
                        } else {

                            System.out
                                    .println("BTRDiscoverer.java: onServiceConnected returned a null BluetoothDevice reference!");
                        }
                    }
                }

                // The proxy is released after this single scan, so each startDiscovering produces
                // at most one scan.
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);

                if (!res)
                    listener.onDiscoveryError(new DQError(1, "Proxy not ready"));
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

            System.out.println("BT TEST: Service Disconnected!");
        }
    };

    @TargetApi(11)
    @Override
    public void startDiscovering() {

        mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();

        // Error 2 means no adapter on the device; error 3 means an adapter that is switched off.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

            if (mBluetoothAdapter == null) {
                listener.onDiscoveryError(new DQError(
                        2, "Bluetooth"));
            } else {

                listener.onDiscoveryError(new DQError(
                        3,
                        "Bluetooth not active"));
            }
        } else {

            try {
                // A true result only means the request was accepted; devices arrive later through
                // mProfileListener.onServiceConnected.
                boolean res = mBluetoothAdapter.getProfileProxy(
                        RadioManager.getInstance(2000).provideApplicationContext(), mProfileListener,
                        BluetoothProfile.A2DP);

                if (!res)
                    listener.onDiscoveryError(new DQError(1, "Proxy not ready"));

            } catch (ApplicationContextException ace) {
                ace.printStackTrace();
            }
        }
    }

    private void _startDiscovering() {

    }

    @Override
    public void stopDiscovering() {

    }
}
