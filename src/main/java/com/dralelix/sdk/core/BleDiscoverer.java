/*
 * Finds nearby devices over Bluetooth LE by filtering raw advertising records and reporting each
 * accepted one to the listener as a serial string plus a BluetoothChannel. startDiscovering lazily
 * obtains the BluetoothManager and adapter through initBluetooth, which reports most failures to
 * the listener, then starts the inner BleScanner and posts a 30-second timeout that calls
 * stopDiscovering. A record is accepted only when fixed bytes hold the expected values and bytes 5
 * to 8 read "DQIO"; the 16 bytes from offset 13, reversed, form the serial. Below API 18 no
 * scanner exists, so start and stop return at once.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.dralelix.sdk.util.DraleLixLog;

@TargetApi(18)
class BleDiscoverer extends ConnectivityModule
{	
	private interface BleScanController{
		void stopScan();
		void startScan();
	}
		
	private class BleScanner implements BleScanController{
		
		private BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
			
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				
		        // Guards every index used below. With the current constants the byte-30 test is
		        // the tightest, so a record needs at least 31 bytes; the serial ends at byte 28
		        // and the name at byte 8.
		        if(scanRecord == null ||
		        		scanRecord.length <= BleDiscoverer.DQCOMPATIBILITY_DRALELIX_LENGTH_POS ||
		        		scanRecord.length < BleDiscoverer.SERIAL_START_POS + BleDiscoverer.SERIAL_NUMBER_LENGTH ||
		        		scanRecord.length < BleDiscoverer.DQCOMPATIBILITY_DQID_NAME_POS + BleDiscoverer.DQCOMPATIBILITY_DQID_NAME_LENGTH)
		        {
		        	return;
		        }
		        // The & 0xFF is needed because Java bytes are signed: a raw 0xFF byte reads as -1
		        // and would never equal 255, while the other two bytes are compared by casting the
		        // constant to byte instead.
		        if(!
		        		(	scanRecord[BleDiscoverer.DQCOMPATIBILITY_LENGTH_POS] == (byte) DQCOMPATIBILITY_DATATYPE &&
		        			(scanRecord[BleDiscoverer.DQCOMPATIBILITY_MADATA_TYPE_POS] & 0xFF) == DQCOMPATIBILITY_MADATA_TYPE &&
		        			scanRecord[BleDiscoverer.DQCOMPATIBILITY_DRALELIX_LENGTH_POS] == (byte) DQCOMPATIBILITY_DRALELIX_LENGTH
		        		)
		        	)
		        {
		        	return;
		        }
		        // Bytes 5 to 8 are decoded with the platform default charset and must spell
		        // exactly "DQIO".
		        if(!(new String( scanRecord, BleDiscoverer.DQCOMPATIBILITY_DQID_NAME_POS, BleDiscoverer.DQCOMPATIBILITY_DQID_NAME_LENGTH)).equals(BleDiscoverer.DQCOMPATIBILITY_DQID_MADATA_TYPE))
		        {	
		        	return;
		        }
				byte[] serial = new byte[BleDiscoverer.SERIAL_NUMBER_LENGTH];
				
				//once we know where the serial is present in a scanRecord
				//we can copy it to a shared place
				System.arraycopy(scanRecord, BleDiscoverer.SERIAL_START_POS, serial, 0, BleDiscoverer.SERIAL_NUMBER_LENGTH);
				
				//need to be reversed, cause little-endianness
				for(int i = 0; i < serial.length / 2; i++){
					// Swaps positions i and 15 - i for i from 0 to 7, so the last copied byte
					// becomes the first character.
					byte temp = serial[i];
					serial[i] = serial[serial.length - 1 - i];
					serial[serial.length - 1 - i] = temp;
				}
				
				String serialStr = new String(serial,0,BleDiscoverer.SERIAL_NUMBER_LENGTH);
				DraleLixLog.info("BLEDiscoverer" ,"BLEDiscovery - found new device with serial: " + serialStr);
					
				// Every accepted record reaches the listener, so a device that keeps advertising
				// is reported again on each scan result, with a new BluetoothChannel each time.
				listener.onDeviceDiscovered(serialStr, new BluetoothChannel(device));
			}
		};
		
		@Override
		public void stopScan()
		{
			DraleLixLog.info("BLEDiscoverer" ,"BLEDiscovery - stopDiscovery");
			if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
				bluetoothAdapter.stopLeScan(leCallback);
		}
		
		@Override
		public void startScan()
		{
			DraleLixLog.info("BLEDiscoverer" ,"BLEDiscovery - startDiscovery");
			if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
				bluetoothAdapter.startLeScan(leCallback);
		}		
	}
	
	private static final int DQCOMPATIBILITY_LENGTH_POS = 4;
	private static final int DQCOMPATIBILITY_MADATA_TYPE_POS = 10;
	private static final int DQCOMPATIBILITY_MADATA_TYPE = 0xFF;
	private static final int DQCOMPATIBILITY_DRALELIX_LENGTH_POS = 30;
	private static final int DQCOMPATIBILITY_DRALELIX_LENGTH = 0x06;
	private static final int DQCOMPATIBILITY_DATATYPE = 0x09;
	private static final String DQCOMPATIBILITY_DQID_MADATA_TYPE = "DQIO";
	private static final int DQCOMPATIBILITY_DQID_NAME_POS = 5;
	private static final int DQCOMPATIBILITY_DQID_NAME_LENGTH = 4;
	private static final int SERIAL_START_POS = 13;
	public static final int SERIAL_NUMBER_LENGTH = 16;
	
	private ConnectivityType connectivityType;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BleScanController scanner;
	
	/**
	 * Holds the pending timeout; null when no scan started here is running, which lets
	 * startScanning tell a restart from a first start.
	 */
	private Handler handler;
	private Runnable stopRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopDiscovering();				
		}
	};

	@Override
	public ConnectivityType getDQConnectivityType() {
		return connectivityType;
	}
	
	BleDiscoverer(DiscoveryListener host) {
		super(host);
		connectivityType = ConnectivityType.Bluetooth_LE;

        if(Build.VERSION.SDK_INT >= 18)
        {
            scanner = new BleScanner();
        }
        else
        {
            DraleLixLog.warn("BLEDiscoverer", "Will not use BLE since Android API < 18");
            //without a scanner, starting and stopping the discovery do nothing
            scanner = null;
        }
	}
	
	/**
	 * Order matters: the old timeout is removed and the running scan stopped before a new handler
	 * and timeout are made, so at most one timeout is pending and a restart gets a fresh 30
	 * seconds.
	 */
	private void startScanning() {
		
		if(scanner == null)
			return;
		
		// initBluetooth runs only while bluetoothManager is null; if it failed after storing the
		// manager, later calls skip it and rely on the null and isEnabled checks inside
		// BleScanner.
		if(bluetoothManager == null && ! initBluetooth())
			return;
		
		if(handler != null)
		{
			handler.removeCallbacks(stopRunnable);
			stopDiscovering();
		}
		
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, and the timeout fires on that thread.
		handler = new Handler();
		handler.postDelayed(stopRunnable, 30_000L);//timeout 30 seconds
		scanner.startScan();
	}

	@Override
	public Integer getIdentifier() {
		return 1;
	}
	
	/**
	 * Returns true only when a context is available, the device reports BLE support, and a
	 * manager, an adapter and enabled Bluetooth are all present. Each failure except the context
	 * one is reported to the listener, with code 3 for disabled Bluetooth and 2 otherwise.
	 */
	private boolean initBluetooth()
	{

		Context context;
		try {
            context = SdkManager.MAIN_INSTANCE.getContext();
        } catch (ApplicationContextException e) {
            e.printStackTrace();
            return false;
        }
		// Use this check to determine whether BLE is supported on the device.	Then you can
		// selectively disable BLE-related features.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			DraleLixLog.warn("BLEDiscoverer", "Bluetooth LE not supported.");
			listener.onDiscoveryError(new DQError(2, "Bluetooth LE not supported."));
			return false;
		}
		
		if(bluetoothManager == null)
		{
			// Initializes a Bluetooth adapter.	For API level 18 and above, get a reference to
			// BluetoothAdapter through BluetoothManager.
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				DraleLixLog.warn("BLEDiscoverer", "Unable to initialize BluetoothManager.");
				listener.onDiscoveryError(new DQError(2, "Unable to initialize BluetoothManager."));
				return false;
			}
		}
		
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			DraleLixLog.warn("BLEDiscoverer", "Unable to obtain a BluetoothAdapter.");
			listener.onDiscoveryError(new DQError(2, "Unable to obtain a BluetoothAdapter."));
			return false;
		}
		
		if(! bluetoothAdapter.isEnabled())
		{
			DraleLixLog.warn("BLEDiscoverer", "Bluetooth not enabled.");
			listener.onDiscoveryError(new DQError(3, "Bluetooth LE"));
			return false;
		}
		
		return true;
	}
	
	@Override
	public void startDiscovering() {
		startScanning();
	}

	@Override
	public void stopDiscovering() {
		stopScanning();
	}
	
	private void stopScanning() {
		
		if(scanner == null)
			return;
		
		if(bluetoothManager == null && ! initBluetooth())
			return;
		
		scanner.stopScan();
		if(handler != null)
			handler.removeCallbacks(stopRunnable);
		// Clearing the handler marks that no timeout is pending, so the next startScanning does
		// not stop first.
		handler = null;
	}

}
