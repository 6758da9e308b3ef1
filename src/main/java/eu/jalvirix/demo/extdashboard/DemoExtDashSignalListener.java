/*
 * Receives the simulated value broadcasts, keeps only those whose property name matches its own,
 * and writes the number into one shared CachedPropertyValue. It then posts that same object to
 * every attached widget through each widget's post queue. A volatile flag makes starting and
 * stopping idempotent. The constructor registers immediately, and removeWidget can unregister once
 * no widget is left. All list access except getWidgetCount synchronizes on the widget list.
 */
package eu.jalvirix.demo.extdashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.Logger;

import eu.jalvirix.dailycompanion.sections.vehicle.ExtDashboardManager;
import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;

import java.util.LinkedList;

/**
 * ExtDashboard demo implementation
 **/
public class DemoExtDashSignalListener extends BroadcastReceiver implements ExtDashListener {

    /**
     * Prevents double registration or unregistration with the LocalBroadcastManager, and volatile
     * makes a change visible across threads.
     */
    private volatile boolean registered;
    private String propertyName;
    /**
     * A single value instance is shared by every widget, and each broadcast overwrites it before
     * posting.
     */
    private ExtDashboardManager.CachedPropertyValue value;
    private LinkedList<ExtDashboardWidget> widgets;
    private LocalBroadcastManager broadcastManager;

    /** Listens for the simulated values of one property, starting with the given widget. */
    public DemoExtDashSignalListener(String propertyName, ExtDashboardWidget widget) {
        this.propertyName = propertyName;
        this.value = new ExtDashboardManager.CachedPropertyValue();
        this.widgets = new LinkedList<>();
        // The manager comes from the first widget's context, so that widget must be non-null.
        this.broadcastManager = LocalBroadcastManager.getInstance(widget.getContext());
        addWidget(widget);
        startListening();
    }

    @Override
    public void stopListening(boolean remove) {
        // Unregisters only while registered, so repeated calls do nothing.
        if (registered) {
            broadcastManager.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void startListening() {
        if(!registered) {
            broadcastManager.registerReceiver(this, new IntentFilter("DEMO_EXT_DASH_VALUE_UPDATE_ACTION"));
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if("DEMO_EXT_DASH_VALUE_UPDATE_ACTION".equals(intent.getAction())) {
            if(propertyName.equals(intent.getStringExtra("DEMO_EXT_DASH_PROP_NAME_FIELD"))) {
                // If the value extra is absent, the default -999999 is stored and posted.
                value.setNumericValue(intent.getDoubleExtra("DEMO_EXT_DASH_NEW_VALUE_FIELD", -999999));
                postValue(value);
            }
        }
    }

    @Override
    public void addWidget(ExtDashboardWidget widget) {
        // The widget receives the current value at once, before locking and even when it is
        // already in the list.
        widget.setPropertyValue(value);
        synchronized (widgets) {
            if(!widgets.contains(widget)) {
                Logger.logSilent(this, "Adding view for ExtDashBoardListener for property " + propertyName);
                widgets.add(widget);
            }

            Logger.logSilent(this, "*** widget array size: "+widgets.size());
        }
    }

    @Override
    public void removeWidget(ExtDashboardWidget widget, boolean stop_listening_if_empty) {
        synchronized (widgets) {
            if(widgets.contains(widget)) {
                Logger.logSilent(this, "Removing view for ExtDashBoardListener for property " + propertyName);
                this.widgets.remove(widget);
            }
            Logger.logSilent(this, "---> widget array size: "+widgets.size());

            if(stop_listening_if_empty && widgets.size() == 0) {
                // This runs inside the lock, so a later postValue sees registered as false and
                // skips posting.
                stopListening(true);
            }
        }
    }

    @Override
    public int getWidgetCount() {
        // Reads the size without the list lock.
        return widgets.size();
    }

    private void postValue(ExtDashboardManager.CachedPropertyValue value) {
        synchronized (widgets) {
            if(registered) {
                for (ExtDashboardWidget widget : widgets) {
                    // The setter runs on the widget's own queue, and because value is shared, it
                    // applies whatever the object holds when the runnable executes.
                    widget.post( ()-> widget.setPropertyValue(value) );
                }
            }
        }
    }

}
