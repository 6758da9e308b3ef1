/*
 * Manages one Bluetooth RFCOMM link to a unit. connect() picks the unit's Bluetooth channel and
 * starts a ConnectThread that blocks on the socket; on success that thread hands the socket to a
 * ConnectedThread, which reads in a loop. Incoming bytes go through onDataReceived, which first
 * runs a two-step handshake (at least 128 bytes of key block answered and used to build the unit's
 * AesCipher session, then at least 16 bytes of acknowledgement checked against it) and only then
 * forwards data to the listener. The thread references, flags and pending or connected unit are
 * shared between callers and both threads, so connect, disconnect and onSocketConnected
 * synchronize on the module.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

import com.dralelix.sdk.util.ByteUtils;
import com.dralelix.sdk.util.DraleLixLog;
import com.dralelix.sdk.util.HexUtils;

class Bluetooth21HardwareModule extends HardwareModule {
	private final static String TAG = "Bluetooth21HardwareModule";
	
	/**
	 * Becomes true only once the authentication acknowledgement has been verified; until then
	 * incoming bytes are treated as handshake data.
	 */
	private boolean connected = false;
	/**
	 * Set once the key-block response has been written; it switches onDataReceived from collecting
	 * the key block to collecting the acknowledgement.
	 */
	private boolean authSent = false;
	
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	/**
	 * pendingUnit is the unit whose handshake is in progress; it moves to connectedUnit when the
	 * acknowledgement passes.
	 */
	private DeviceUnit connectedUnit, pendingUnit;
	
	Vector<Byte> readBuffer = new Vector<Byte>(128);
	Vector<Byte> authBuffer = new Vector<Byte>(16);
	
	private ConnectivityType moduleType = ConnectivityType.Bluetooth_2_1;
	
	private class ConnectThread extends Thread {
		/** Socket used to actually connect to the unit */
		private final BluetoothSocket socket;
		/** Bluetooth device instance for connection calls */
		private final BluetoothDevice mDevice;
		
		/**
		 * If socket creation throws, socket stays null, the error is reported here and run()
		 * reports it again and disconnects.
		 */
		public ConnectThread(BluetoothDevice device) {
			mDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				DraleLixLog.info(TAG, "Bt 2.1 Socket created");
			} catch (Exception e) {
				DraleLixLog.info(TAG, "Bt 2.1 Socket creation error");
				socket = null;
				onError(e.getMessage());
				return;
			}
			socket = tmp;
		}

		/**
		 * Connect to a unit (blocking)
		 */
		@Override
		public void run() {
			if(socket == null) {
				onError("ConnectThread socket not created");
				disconnect(pendingUnit);
				return;
			}
			
			try {
				// Blocks until the link is up or fails, which is why it runs on its own thread.
				socket.connect();
				DraleLixLog.info(TAG, "Bt 2.1 Socket connected");
			} catch (Exception e) {
				try {
					DraleLixLog.info(TAG, "Bt 2.1 Socket connection error: {}", e.getLocalizedMessage());
					socket.close();
				} catch (Exception e2) { onError(e2.getMessage()); }
				onError(e.getMessage());
				disconnect(pendingUnit);
				return;
			}
			
			synchronized (Bluetooth21HardwareModule.this) {
				// connect() or disconnect() may have replaced or cleared this thread while
				// connect() was blocking; a stale attempt closes its socket instead of taking over
				// the link.
				if(connectThread != this) {
					closeSocket();
					return;
				}
				// Cleared before onSocketConnected, which closes any current connectThread's
				// socket and would otherwise close the socket just handed over.
				connectThread = null;
				onSocketConnected(socket, mDevice);
			}
		}
		
		/**
		 * Close the connection. After this, operations on this {@link ConnectThread} object may fail
		 */
		public void closeSocket() {
			try {
				if(socket != null) socket.close();
				else onError("ConnectThread socket not created");
	        } catch (IOException e) { onError(e.getMessage()); }
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream inStream;
		private final OutputStream outStream;
		boolean running = true;
		
		public ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) { onError(e.getMessage()); }

			inStream = tmpIn;
			outStream = tmpOut;
		}

		@Override
		public void run() {
			// Stream lookup failures were already reported in the constructor; the thread then
			// ends and tears the attempt down.
			if(inStream == null || outStream == null) {
				onError("Unable to open Streams");
				disconnect(pendingUnit);
				return;
			}
			
			// Keep listening to the InputStream while connected
			byte[] buffer = new byte[1024];

			while (running) {
				try {
					// Read from the InputStream
					int bytes = inStream.read(buffer);
					// read() returns -1 at end of stream; turning it into an IOException sends it
					// through the same teardown path as a read failure.
					if(bytes < 0) throw new IOException("Stream closed");
					// Copies only the bytes read so the 1024-byte buffer can be reused by the next
					// read; a 20-byte read yields a 20-element array.
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					onDataReceived(data);
				} catch (IOException e) {
					DraleLixLog.error(TAG, "Error while reading data from unit: {}", e.getLocalizedMessage());
					onError(e.getMessage());
					synchronized (Bluetooth21HardwareModule.this) {
						// Only the current reader disconnects; when disconnect() itself closed the
						// streams, it nulls connectedThread while holding the lock, so this check
						// fails and no second disconnect is reported.
						if(connectedThread == this) disconnect(connected ? connectedUnit : pendingUnit);
					}
					break;
				}
			}
		}

		public boolean write(byte[] buffer) {
			try {
				outStream.write(buffer);
			} catch (Exception e) { 
				onError(e.getMessage());
				return false;
			}
			return true;
			
		}
		
		public void closeStreams() {
			// Cleared before the streams close so the loop stops after the blocked read fails.
			running = false;
			try {
				if(inStream != null) inStream.close();
				if(outStream != null) outStream.close();
			} catch (IOException e) { onError(e.getMessage()); }
		}
		
		public void closeSocket() {
			try { 
				if(socket != null) socket.close();
				else onError("ConnectedThread socket not created");
			} catch (IOException e) { onError(e.getMessage()); }
		}
	}
	
	// Overrides
	@Override
	public synchronized boolean disconnect(DeviceUnit unit) { 
		DraleLixLog.info(TAG, "disconnect");	
		if(connectThread != null) {
			connectThread.closeSocket();
			connectThread = null;
		}
		
		if(connectedThread != null) {
			connectedThread.closeStreams();
			connectedThread.closeSocket();
			connectedThread = null;	
		}
		
		connected = false;
		authSent = false;
		connectedUnit = null;
		// Always reports the unit passed in and returns true, even when no thread was open.
		listener.onUnitDisconnected(this, unit);
		
		return true;
	}

	@Override
	public boolean isConnected() {
		try {
			// Reports whether the platform has the Bluetooth feature; the state of the link is not
			// consulted.
			if(!SdkManager.MAIN_INSTANCE.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return false;
		} catch (ApplicationContextException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public synchronized boolean connect(DeviceUnit unit) { 
		DraleLixLog.info(TAG, "connect");
		BluetoothDevice device = null;
		if(unit == null) {
			DraleLixLog.error(TAG, "Connect  method called on a null DraleLix Unit!");
			return false;
		}
		if(unit.connected) {
			DraleLixLog.info(TAG, "Called connect to a unit that is already connected (serial: {})", unit.unitId);
			return false;
		}
		// The first channel wrapping a BluetoothDevice is used; if none does, nothing starts and
		// false is returned.
		for(ValueWrapper c : unit.channels) {
			if((c instanceof BluetoothUnitConnection) && (c.getValue() instanceof BluetoothDevice)) {
				device = (BluetoothDevice) c.getValue();
				pendingUnit = unit;

				// Any earlier attempt or link is dropped first; a ConnectThread that finishes
				// later sees it is no longer current and closes its own socket.
				if(connectThread != null) {
					connectThread.closeSocket();
					connectThread = null;
				}

				if(connectedThread != null) {
					connectedThread.closeSocket();
					connectedThread = null;
				}

				connected = false;
				authSent = false;
				connectThread = new ConnectThread(device); 
				connectThread.start();

				// Fresh buffers keep bytes from an earlier handshake from mixing into this one.
				readBuffer = new Vector<Byte>(128);
				authBuffer = new Vector<Byte>(16);
				return true;
			}
		}
		return false; 
	}
	
	@Override
	public Integer getUnitType() { return 2; }

	@Override
	public boolean send(DeviceUnit unit, byte[] data) { 
		// Read once into a local so a concurrent disconnect that nulls the field cannot strike
		// between the check and the write.
		ConnectedThread thread = connectedThread;
		if(thread == null) return false;
		return thread.write(data);
	}
	
	// Callbacks
	private synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device) {
		DraleLixLog.info(TAG, "connected");	
		if(connectThread != null) {
			connectThread.closeSocket();
			connectThread = null;
		}
		if(connectedThread != null) {
			connectedThread.closeSocket();
			connectedThread = null;	
		}

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
	}

	private void onDataReceived(byte[] data) {
		DraleLixLog.debug(TAG, "receivedData " + HexUtils.toHex(data));
		if(!connected) {
			if(!authSent) {
				// collect the key block before answering the authentication
				for(byte b : data) readBuffer.add(b);
				// The key block is decoded once 128 or more bytes have arrived, with everything
				// collected passed in; chunks of 100 and 60 bytes give a 160-byte buffer.
				if(readBuffer.size() >= 128) {
					byte[] response = null;
					Vector<byte[]> packet = null;
					Object[] bytes = readBuffer.toArray();
					byte[] buffer = new byte[readBuffer.size()];
					for(int i = 0; i < readBuffer.size(); i++) buffer[i] = (Byte) bytes[i];

					// The first element is the reply sent to the unit; the second and third are
					// passed to the AesCipher that becomes the pending unit's session.
					packet = (Vector<byte[]>) PacketCrypto.decodeKeyBlock(buffer);
					if(packet != null) response = packet.elementAt(0);
					if(response != null) {
						readBuffer = new Vector<Byte>(128);
						connectedThread.write(response);
						authSent = true;
						pendingUnit.session = new AesCipher(packet.elementAt(1), packet.elementAt(2));
					}
				}
			}
			else {
				// receiving auth ack
				for(byte b : data) authBuffer.add(b);
				// The buffer is reset after each attempt of 16 or more bytes, pass or fail, so
				// after a failed check the unit stays pending and the next bytes are checked
				// afresh.
				if(authBuffer.size() >= 16) {
					if(data != null && pendingUnit != null && pendingUnit.session != null) {
						if(PacketCrypto.checkOkResponse(ByteUtils.toByteArray(authBuffer), pendingUnit.session)) {
							DraleLixLog.debug(TAG, "Auth ack received, Connected!");
							connected = true;
							connectedUnit = pendingUnit;
							pendingUnit = null;
							listener.onUnitConnected(this, connectedUnit);
						}
						else DraleLixLog.warn(TAG, "Expecting auth ack, received \"{}\" instead", HexUtils.toHex(data));
					}
					authBuffer = new Vector<Byte>(16);
				}
			}
		} else {
			// After the handshake each received chunk is forwarded as read, with no framing here.
			listener.onDataReceived(this, connectedUnit, data);
		}
	}

	private void onError(String error) {
		DraleLixLog.info(TAG, "manageError");	
		// The error goes to the connected unit once the handshake has finished, otherwise to the
		// unit still pending.
		listener.onUnitError(this, connected ? connectedUnit : pendingUnit, new DQError("Driver Manage Error"));
	}

	@Override
	public ConnectivityType getDeviceInfo() { return moduleType; }
}
