/*
 * Reacts to A2DP connection-state broadcasts. onReceive reads the new state and the device from
 * the intent extras and passes them to handleA2dpState, which logs each state. On a connection, it
 * starts the app's launch activity if startup has completed and the device name equals
 * BTRDiscoverer.BTFRIENDLYNAME. The context from the latest onReceive is kept in a field for
 * launchApp to use.
 */
package eu.jalvirix.dailycompanion.sections;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.Logger;

import com.belvanor.radiosdk.BTRDiscoverer;

import eu.jalvirix.dailycompanion.application.DailyApplication;

/** Receives bluetooth intents so that it can relaunch the app when bluetooth connects. */
public class BluetoothConnectionReceiver extends BroadcastReceiver
{
    /**
     * Set on each onReceive before handleA2dpState can reach launchApp, which relies on it.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if((intent != null))
        {
            this.context = context;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // Without extras there is no state or device to read, so the broadcast is ignored.
            if(extras == null)
            {
                return;
            }

            switch(action)
            {
                // Any other action matches no case and is ignored.
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // A missing EXTRA_STATE becomes -1, which matches no case in handleA2dpState.
                    handleA2dpState(
                        extras.getInt(BluetoothA2dp.EXTRA_STATE, -1),
                        (BluetoothDevice)extras.get(BluetoothDevice.EXTRA_DEVICE)
                    );
                    Logger.logSilent("Bluetooth TAG", "A2dp Bluetooth STATE CHANGED");
                    break;
            }
        }
    }

    /**
     * Determines if it should launch the app
     * @param newState bluetooth state.
     * @param device bluetooth device.
     */
    private void handleA2dpState(int newState, BluetoothDevice device)
    {
        switch(newState)
        {
            case BluetoothA2dp.STATE_DISCONNECTED:
            {
                Logger.logSilent("Bluetooth TAG", "A2DP STATE DISCONNECTED");
                break;
            }
            case BluetoothA2dp.STATE_CONNECTING:
            {
                Logger.logSilent("Bluetooth TAG", "A2DP STATE CONNECTING");
                break;
            }
            case BluetoothA2dp.STATE_CONNECTED:
            {
                Logger.logSilent("Bluetooth TAG", "A2DP STATE CONNECTED. Dev name: " + device.getName());
                // Both conditions are required: a matching device that connects before startup is
                // complete does not launch the app.
                if( (DailyApplication.getStartupComplete()) &&
                    BTRDiscoverer.BTFRIENDLYNAME.equals(device.getName()) )
                {
                    launchApp();
                }
                break;
            }
            case BluetoothA2dp.STATE_DISCONNECTING:
            {
                Logger.logSilent("Bluetooth TAG", "A2DP STATE DISCONNECTING");
                break;
            }
        }
    }

    /** Launches the app through its launcher intent. */
    private void launchApp()
    {
        Logger.logSilent("Bluetooth TAG", "Starting application from bluetooth auto launch");
        // Resolves the launch intent of this app's own package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(intent);
    }
}
