/*
 * Finds classic Bluetooth devices by starting adapter discovery and listening for ACTION_FOUND
 * broadcasts through a registered receiver. Only devices whose name is "DQIO" followed by 16 more
 * characters are reported, with those 16 characters as the serial and a BluetoothUnitConnection
 * wrapping the device. startDiscovering stores the context and sets receiverRegistered, which
 * stopDiscovering uses to unregister once.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ClassicDiscoverer extends ConnectivityModule
{
	private ConnectivityType connectivityType;
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	private boolean receiverRegistered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		 @Override
		    public void onReceive(Context context, Intent intent) {
		        try{
			        String action = intent.getAction();
		
			        // A null action makes this switch throw NullPointerException, which the outer
			        // catch turns into a "Fatal exception" error.
			        switch (action) {  
			             
			        case BluetoothDevice.ACTION_FOUND:   
			                  // Get the BluetoothDevice object from the Intent  
			                  BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
			                  if(device == null || device.getName() == null || !device.getName().startsWith("DQIO"))
			                	  return;
			                  // The name must be 20 characters, "DQIO" plus 16, so substring(4)
			                  // yields a 16-character serial.
			                  if(device.getName().length() != 20)
			                  {
			                	  return;
			                  }
			                  try{
			                	  String serial = device.getName().substring(4); 

			                	  listener.onDeviceDiscovered(serial,new BluetoothUnitConnection(device));  
			                  }
			                  catch(Exception e)
			                  {
			                	  listener.onDiscoveryError(new DQError(e.getMessage()));
			                  }

			                  break; 
			        default:
			        	// The filter registers only ACTION_FOUND, so any other action is reported
			        	// as an error instead of ignored.
			        	listener.onDiscoveryError(new DQError(2, "Bluetooth discoverer received an action it can't handle!"));
			        }
		        }catch(IllegalStateException ise)
		        {
		        	listener.onDiscoveryError(new DQError(ise.getMessage()));
		        }
		        catch(Exception e)
		        {
		        	listener.onDiscoveryError(new DQError("Fatal exception"));
		        }
		    }
	};
	
	@Override
	public ConnectivityType getDQConnectivityType() {
		return connectivityType;
	}
	
	ClassicDiscoverer(DiscoveryListener h)
	{
		super(h);
		connectivityType = ConnectivityType.Bluetooth_2_1;
		// Fetched once; null on devices without Bluetooth, in which case start reports an error
		// and stop returns at once.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public Integer getIdentifier() {
		return 2;
	}

	@Override
	public void startDiscovering() {
			try 
			{				
				 context = SdkManager.MAIN_INSTANCE.getContext();

				 if(bluetoothAdapter == null)
				 {
					 listener.onDiscoveryError(new DQError(2,"Bluetooth"));
					 return;
				 }

				//is bluetooth active?
				if(!bluetoothAdapter.isEnabled())
				{
					listener.onDiscoveryError(new DQError(3, "Bluetooth not active"));
					return;
				}
				
				// Register the BroadcastReceiver for ACTION_FOUND
				IntentFilter filter = new IntentFilter();  
				filter.addAction(BluetoothDevice.ACTION_FOUND);  
				
				// The receiver is registered before discovery starts so no early result is missed,
				// and is unregistered with the flag cleared if startDiscovery refuses.
				context.registerReceiver(receiver, filter);
				receiverRegistered = true;
				if(!bluetoothAdapter.startDiscovery())
				{
					context.unregisterReceiver(receiver);
					receiverRegistered = false;
			        listener.onDiscoveryError(new DQError(Integer.MAX_VALUE ,"Bluetooth discoverer can't start"));								
				}
				
			} catch (ApplicationContextException e) {
				listener.onDiscoveryError(new DQError(Integer.MAX_VALUE ,"Bluetooth discoverer can't obtaing application context"));
			}
	}

	@Override
	public void stopDiscovering() {
		
		if(bluetoothAdapter == null)
			return;
        
		if(bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		// The flag keeps repeated stop calls from unregistering twice; the context is the one
		// saved by the last startDiscovering.
		if(receiverRegistered && context != null)
		{
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}

	}

}
