/*
 * Keeps one shared instance that listens on a LocalBroadcastManager for the radio/Bluetooth
 * connection-change and help-request actions and forwards the boolean carried by a
 * connection-change broadcast to PanelListener objects held through weak references. start must
 * run before registerListener or unregisterListener, since they reach the instance without
 * creating it. stop unregisters the receiver and empties the list, and a later start registers it
 * again.
 */
package eu.jalvirix.dailycompanion.sections.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.help2.PanelListener;
import app.log.Logger;

import common.check.ColorArrayCheck;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConnectionPropagator {

    //Singleton generation
    private static ConnectionPropagator instance;


    /**
     * Weak references let listeners be garbage collected without unregistering; cleared entries
     * are pruned during dispatch or removal.
     */
    private List<WeakReference<PanelListener>> listeners;
    private LocalBroadcastManager broadcastManager;
    /**
     * True between startUp and releaseResources; decides whether startUp registers the receiver or
     * only clears the list.
     */
    private boolean started;

    private ConnectionPropagator() {
    }

    private static synchronized ConnectionPropagator getInstance() {
        if (instance == null) {
            instance = new ConnectionPropagator();
        }
        return instance;
    }

    private synchronized void dropListener(PanelListener listener) {
        if (listeners != null) {
            // Walks backwards so removing index i does not shift the entries still to be visited.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<PanelListener> reference = listeners.get(i);
                // Removes entries equal to the listener and entries whose referent was already
                // collected; all other entries are kept.
                if (reference.get() != null && !reference.get().equals(listener)) {
                    continue;
                }
                listeners.remove(i);
            }
        }
    }

    public static void unregisterListener(PanelListener listener) {
        if (listener != null) {
            instance.dropListener(listener);
        }
    }

    public static void stop() {
        if (instance != null) {
            instance.releaseResources();
        }
    }

    private void startUp(LocalBroadcastManager broadcastManager) {
        Logger.logSilent(this, "preparing propagator");
        // Receiver registration happens only on the first start after creation or release, so a
        // repeated start does not register it twice.
        if (!started) {
            this.broadcastManager = broadcastManager;
            if (listeners == null) {
                listeners = new ArrayList<>(6);
            } else {
                listeners.clear();
            }
            IntentFilter intentFilter = new IntentFilter("eu.jalvirix.dailycompanion.ON_RADIO_BT_CXN_CHANGE_BROADCAST");
            intentFilter.addAction("eu.jalvirix.dailycompanion.ON_HELP_REQUEST_CHANGE_BROADCAST");
            this.broadcastManager.registerReceiver(receiver, intentFilter);
            started = true;
        } else {
            // On a repeated start the earlier broadcast manager is kept and only the listener list
            // is emptied.
            Logger.logSilent(this, "propagator already started!! - clearing prev references:");
            listeners.clear();
        }
    }

    public static void start(LocalBroadcastManager broadcastManager) {
        if (instance == null) {
            instance = getInstance();
        }
        instance.startUp(broadcastManager);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();
                if ("eu.jalvirix.dailycompanion.ON_RADIO_BT_CXN_CHANGE_BROADCAST".equals(action)) {
                    // A missing extra reads as false, so listeners are told the connection is off.
                    boolean state = bundle.getBoolean("eu.jalvirix.dailycompanion.ON_CHANGE_BROADCAST_BOOLEAN_FIELD", false);
                    dispatchState(state);
                }
            }
        }
    };

    public static void registerListener(PanelListener listener) {
        if (listener != null) {
            instance.addListener(listener);
        }
    }

    private synchronized void releaseResources() {
        Logger.logSilent(this, "releasing propagator resources");
        // Release requires a prior start; the started flag goes to ColorArrayCheck.checkState
        // before the receiver is unregistered.
        ColorArrayCheck.checkState("propagator not setup correctly -> must call startUp method before", true, started);
        broadcastManager.unregisterReceiver(receiver);
        broadcastManager = null;
        listeners.clear();
        started = false;
    }

    private synchronized void addListener(PanelListener listener) {
        // If the propagator is stopped but still holds a manager, it restarts through start, which
        // clears the list before this listener is added.
        if (!started && broadcastManager != null) {
            start(this.broadcastManager);
        } else {
            ColorArrayCheck.checkState("propagator not setup correctly -> must call startUp method before", true, started);
        }
        listeners.add(new WeakReference<>(listener));
    }

    private synchronized void dispatchState(boolean state) {
        // Notifies newest first and drops collected entries in the same pass: with [A, cleared,
        // B], B is notified, index 1 is removed, then A is notified.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            PanelListener listener = listeners.get(i).get();
            if (listener != null) {
                listener.onVisibilityChanged(state);
            } else {
                listeners.remove(i);
            }
        }
    }

}
