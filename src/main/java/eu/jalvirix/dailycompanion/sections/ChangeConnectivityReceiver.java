/*
 * Receives connectivity-change broadcasts and only logs a fixed message through Logger.logSilent,
 * without reading the intent.
 */
package eu.jalvirix.dailycompanion.sections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.Logger;

/** Logs network connectivity changes. */
public class ChangeConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.logSilent("TAG", "Connectivity Change.");
    }
}
