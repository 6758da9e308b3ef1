/*
 * Keeps one value listener per vehicle property name and fans each listener's readings out to the
 * dashboard widgets that show that property. Widgets enter and leave through addWidget,
 * removeWidget and refreshWidget, and the radio reports connection changes through the
 * DDCConnectionListener callbacks. Each of these, and shutDown, starts a new thread that locks the
 * listeners map, so the caller returns at once and the change takes effect later. A listener is
 * either the nested ExtDashboardListener, which subscribes to the radio, or, when the demo system
 * property is true, a demo listener fed by a service that starts with the first listener and stops
 * with the last. CachedPropertyValue holds the latest reading that a radio listener passes to its
 * widgets.
 */
package eu.jalvirix.dailycompanion.sections.vehicle;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.WorkerThread;

import app.drive.data.DseConstants;
import app.prefs.GlobalProperties;
import app.log.Logger;

import com.dralelix.sdk.core.DQError;
import com.dralelix.sdk.core.ApplicationContextException;
import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.RadioManager;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ReadType;

import eu.jalvirix.dailycompanion.application.DailyApplication;
import eu.jalvirix.dailycompanion.widget.ExtDashboardWidget;
import eu.jalvirix.demo.extdashboard.DemoExtDashSignalListener;
import eu.jalvirix.demo.extdashboard.ExtDashListener;
import eu.jalvirix.demo.extdashboard.ExtDashSignalService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExtDashboardManager implements DDCConnectionListener
{
    /** The system property that, set to true, feeds the widgets from the demo signal source instead of the radio. */
    public static final String DEMO_SETTING = "dailycompanion.extDashDemo";
    /**
     * Keyed by property name, so all widgets of one property share one listener; the map is also
     * the lock that every background block synchronizes on.
     */
    private final Map<String, ExtDashListener> listeners;
    /**
     * The one radio connection shared by all radio listeners; the constructor also registers this
     * manager on it for connection events.
     */
    private RadioManager connection;
    private static ExtDashboardManager instance = null;


    private ExtDashboardManager()
    {
        super();

        this.listeners = new HashMap<String, ExtDashListener>(7);

        try
        {
            this.connection = RadioManager.getInstance(2000);
        }
        catch (ApplicationContextException e)
        {
            e.printStackTrace();
        }

        this.connection.addListener(this);
    }




    /**
     * Reads the field without a lock and only enters the synchronized createInstance while it is
     * null; createInstance checks again under the lock, so two first callers still end up with one
     * manager.
     */
    public static ExtDashboardManager getInstance()
    {
        if(instance == null)
        {
            instance =  ExtDashboardManager.createInstance();

        }
        return instance;
    }


    private static synchronized ExtDashboardManager createInstance()
    {
        if(instance == null)
        {
            instance =  new ExtDashboardManager();
        }
        return instance;
    }


    /**
     * Re-sends the current value to a widget and does nothing when no listener exists for its
     * property. A radio listener's notifyWidget is posted on the widget after 250 ms without
     * adding the widget to its list, while any other listener gets addWidget.
     */
    public void refreshWidget(final ExtDashboardWidget widget)
    {
        Thread t = new Thread(() ->
        {
            synchronized (ExtDashboardManager.this.listeners)
            {


                final ExtDashListener listener = ExtDashboardManager.this.listeners.get(widget.getProperty().getPropertyName());
                if(listener instanceof ExtDashboardListener)
                {

                    // The radio's listener is reached through its private notifyWidget.
                    widget.postDelayed(() -> ((ExtDashboardListener) listener).notifyWidget(widget), 250);
                }
                else if(listener != null)
                {
                    // The demo listener gives a widget its last value as it adds it.
                    listener.addWidget(widget);
                }
            }
        });

        t.start();
    }


    @Override
    public void onFirmwareVersion(String s, int i) {

    }

    /**
     * Stops every listener with isUserAction false, so each radio listener unsubscribes but keeps
     * its widgets and its map entry, ready for onConnection to subscribe it again.
     */
    @Override
    public void onDisconnection()
    {

        Thread t = new Thread(() ->
        {

            synchronized (ExtDashboardManager.this.listeners)
            {

                Logger.logSilent(this, "*** start sync block -> onConnection()");
                for(String property: ExtDashboardManager.this.listeners.keySet())
                {
                    final ExtDashListener listener = ExtDashboardManager.this.listeners.get(property);
                    listener.stopListening(false);
                }
                Logger.logSilent(this, "*** end sync block -> onConnection()");
            }
        });

        t.start();
    }

    /**
     * Calls startListening on every listener in the map; a radio listener that is already
     * registered only logs, so repeated connection events do no harm. This also subscribes VIN
     * listeners, which the constructor leaves unsubscribed.
     */
    @Override
    public void onConnection()
    {
        Thread t = new Thread(() -> {

            synchronized (ExtDashboardManager.this.listeners)
            {

                Logger.logSilent(this, "*** start sync block -> onConnection()");
                for(String property: ExtDashboardManager.this.listeners.keySet())
                {
                    final ExtDashListener listener = ExtDashboardManager.this.listeners.get(property);
                    listener.startListening();
                }
                Logger.logSilent(this, "*** end sync block -> onConnection()");
            }
        });
        t.start();
    }

    @Override
    public void onJsonConfigVersionFailed()
    {

    }

    @Override
    public void onSoftwareAboutInfo(String s, String s1, int i, String s2)
    {

    }



    /**
     * Stops each listener as a user action, which also empties a radio listener's widget list,
     * then clears the map and stops the demo service. It runs on its own thread, so it returns
     * before any of this is done.
     */
    void shutDown()
    {
        Thread t = new Thread(() -> {

            synchronized (ExtDashboardManager.this.listeners)
            {

                Logger.logSilent(this, "*** start sync block -> shutDown()");
                for(String property: ExtDashboardManager.this.listeners.keySet())
                {
                    final ExtDashListener listener = ExtDashboardManager.this.listeners.get(property);
                    listener.stopListening(true);
                }
                ExtDashboardManager.this.listeners.clear();
                simulation("STOP_SIMULATION");
                Logger.logSilent(this, "*** end sync block -> shutDown()");
            }
        });
        t.start();
    }



    /**
     * With the demo setting on, starts or stops the demo signal source; without it, does nothing.
     */
    private static void simulation(String action)
    {
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true" in
        // any letter case; an unset property means false and the call does nothing.
        if(Boolean.getBoolean(DEMO_SETTING))
        {
            Context context = DailyApplication.getInstance();
            // The action string is passed as the Intent action, START_SIMULATION or
            // STOP_SIMULATION in this file, and the Intent is addressed explicitly to
            // ExtDashSignalService.
            context.startService(new Intent(action, null, context, ExtDashSignalService.class));
        }
    }



    /**
     * Under the map lock, either creates the property's listener with this widget as its first
     * widget, or hands the widget to the existing listener. The choice between demo and radio
     * listener is made for each new listener from the system property as it reads at that moment.
     */
    public void addWidget(final ExtDashboardWidget widget)
    {

        Thread t = new Thread(() -> {

            synchronized (ExtDashboardManager.this.listeners)
            {

                Logger.logSilent(this, "*** start sync block -> addWidget(...)");

                ExtDashListener listener = ExtDashboardManager.this.listeners.get(widget.getProperty().getPropertyName());

                if(listener == null)
                {
                    listener = Boolean.getBoolean(DEMO_SETTING) ? new DemoExtDashSignalListener(widget.getProperty().getPropertyName(), widget)
                            : new ExtDashboardListener(ExtDashboardManager.this.connection, widget.getProperty().getPropertyName(), widget);
                    // Checked before the put, so the demo service is started only when this is the
                    // first listener in an empty map.
                    if (ExtDashboardManager.this.listeners.isEmpty()) simulation("START_SIMULATION");
                    // A later widget with the same property name finds this entry and takes the
                    // else branch instead of creating a second subscription.
                    ExtDashboardManager.this.listeners.put(widget.getProperty().getPropertyName(),listener);
                }
                else
                {
                    //now the listener will notify also the new widget
                    listener.addWidget(widget);
                }

                Logger.logSilent(this, "on ADD: listener map size:  " + ExtDashboardManager.this.listeners.size());
                Logger.logSilent(this, "*** end sync block -> addWidget(...)");
            }
        });

        t.start();
    }



    /**
     * Only a user action can remove the listener from the map, and only once its widget count
     * reaches 0. A removal with isUserAction false keeps the listener and its subscription even
     * when no widgets are left. When no listener exists for the property, nothing happens.
     */
    public void removeWidget(final ExtDashboardWidget widget, final boolean isUserAction)
    {

        Thread t = new Thread(() -> {

            synchronized (ExtDashboardManager.this.listeners) {

                Logger.logSilent(this, "*** start sync block -> removeWidget(...)");

                final ExtDashListener listener = ExtDashboardManager.this.listeners.get(widget.getProperty().getPropertyName());

                if (listener != null) {

                    Logger.logSilent(this, "Ext dashboard widget removed. By user ? " + isUserAction);
                    listener.removeWidget(widget, isUserAction);
                    if (isUserAction && listener.getWidgetCount() == 0) {
                        Logger.logSilent(this, "removing listener from list!! ");
                        ExtDashboardManager.this.listeners.remove(widget.getProperty().getPropertyName());
                        // Stops the demo service together with the last listener, matching the
                        // start in addWidget.
                        if (ExtDashboardManager.this.listeners.isEmpty()) simulation("STOP_SIMULATION");
                    }
                    Logger.logSilent(this, "on REMOVE: listener map size:  " + ExtDashboardManager.this.listeners.size());
                }

                Logger.logSilent(this, "*** end sync block -> removeWidget(...)");
            }
        });

        t.start();
    }






    /**
     * Radio subscriber for a single property. It registers itself with the RadioManager, copies
     * each matching reading into one CachedPropertyValue and posts it to every widget in its list.
     * VIN and engine-hours widgets take their value from the connection or GlobalProperties in
     * notifyWidget instead of from the reading.
     */
    private static class ExtDashboardListener implements PropertySubscriber, ExtDashListener
    {

        private boolean isVinProperty;
        private boolean isHoursProperty;
        /**
         * volatile because onPropertyUpdate reads it without the object lock, while startListening
         * and stopListening write it under that lock.
         */
        private volatile boolean registered;
        private String propertyName;
        private RadioManager connection;
        /**
         * Its own monitor guards every add, remove, clear and iteration in this class.
         */
        private final LinkedList<ExtDashboardWidget> widgets;
        /**
         * One instance handed by reference to every widget; applyUpdate and the engine-hours
         * branch overwrite it in place.
         */
        private CachedPropertyValue cachedValue;


        @Override
        public long getCurrentTimer()
        {
            return 1000;
        }


        @Override
        public long getBufferSize()
        {
            return 0;
        }


        /**
         * Asks for this listener's property only, so each subscription carries exactly one name.
         */
        @Override
        public HashSet<String> getRequestedPropertiesName()
        {
            HashSet<String> requested = new HashSet<String>(1);
            requested.add(this.propertyName);
            return requested;
        }


        @Override
        public ReadType getReadType()
        {
            return ReadType.onChange;
        }


        /**
         * The first widget is added before any subscription is started, so it is already in the
         * list when the first reading arrives.
         */
        ExtDashboardListener(RadioManager connection, String property, ExtDashboardWidget widget)
        {
            Logger.logSilent(this, "Creating ExtDashBoardListener for property " + property);
            this.connection = connection;
            this.propertyName = property;
            this.widgets = new LinkedList<ExtDashboardWidget>();
            // Compared ignoring case, so a property name that differs only in letter case from the
            // DseConstants names still selects the special branch in notifyWidget.
            this.isVinProperty = property.equalsIgnoreCase(DseConstants.ScoreKind.VIN.getPropertyName());
            this.isHoursProperty = property.equalsIgnoreCase(DseConstants.ScoreKind.ENGINE_TOTAL_HOURS_OPERATION.getPropertyName());
            this.cachedValue = new CachedPropertyValue();
            this.addWidget(widget);

            // Subscribes on a separate thread only when connection.isConnected() is true, and never for VIN
            // here; VIN widgets read connection.c() in notifyWidget instead.
            if(this.connection.isConnected() && !this.isVinProperty)
            {
                Thread loop = new Thread(ExtDashboardListener.this::startListening);
                loop.start();
            }

        }



        @Override
        public void onError(DQError error)
        {
        }


        // buffered message handling
        @Override
        public void onBufferedPropertyUpdate(List<TimedValue> updates)
        {
        }


        // not buffered message handling
        @Override
        public void onPropertyUpdate(final List<TimedValue> updates)
        {

            // Readings that arrive after stopListening are dropped here. The rest are handled on a
            // new thread so that the SDK callback returns at once. The loop logs each value
            // through routeSignal but applies only the first one named like this listener's
            // property, then stops.
            if(this.registered)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (TimedValue ddcData : updates)
                        {
                            // must be one only, the one related to this listener
                            String propertyName = ddcData.getProperty().getName();
                            routeSignal(propertyName, ddcData);
                            Logger.logSilent(this, "received update for property: " + propertyName);

                            if (ExtDashboardListener.this.propertyName.equals(propertyName))
                            {
                                Logger.logSilent(this, "notifying for property: " + ExtDashboardListener.this.propertyName + "  - ddcdata: " + ddcData);
                                ExtDashboardListener.this.applyUpdate(ddcData); //notify all the widgets for this property

                                break;
                            }
                        }
                    }
                }).start();
            }
            else
            {
                Logger.logSilent(this, "listener received update but is not registered");
            }
        }


        /**
         * Synchronized on the listener, so it cannot run between the steps of stopListening. It
         * waits on the radio call, which is why it is run on worker threads.
         */
        @Override
        @WorkerThread
        synchronized public void startListening()
        {
            // Repeated calls are harmless. registered becomes true only when the call returns
            // ResultCode.SUCCEDED, so a failed attempt is retried on the next call.
            if(!this.registered)
            {
                //add self as property subscriber at the connection instance
                this.registered = this.connection.addPropertyListener((PropertySubscriber) this).equals(ResultCode.SUCCEDED);
                Logger.logSilent(this, "Register listener for property: " + this.propertyName + " - OK? " + this.registered);
            }
            else
            {
                Logger.logSilent(this, "Listener already registered for property: " + this.propertyName);
            }
        }


        /**
         * All widgets of this listener receive the same CachedPropertyValue instance. Engine hours
         * come from GlobalProperties while connection.isConnected() is true, otherwise the widget gets null.
         */
        private void notifyWidget(ExtDashboardWidget widget)
        {
            if(this.isVinProperty)
            {
                // VIN widgets get connection.getRadioId() whatever the cache holds, so radio
                // readings never change what they show.
                widget.setPropertyVinValue(this.connection.getRadioId());
            }
            else if(this.isHoursProperty)
            {
                if(this.connection.isConnected())
                {
                    // Writes into the shared cache, so the other widgets of this listener also see
                    // the engine-hours number until the next update overwrites it.
                    cachedValue.setNumericValue(GlobalProperties.getEngineHours());
                    widget.setPropertyValue(cachedValue);
                }
                else
                {
                    widget.setPropertyValue(null);
                }
            }
            else
            {
                // Before the first reading this is a fresh cache: numeric value -999999, valid
                // false and text null.
                widget.setPropertyValue(this.cachedValue);
            }
        }


        /**
         * If the widget has no handler yet, waits once for 150 ms; an interrupt only logs, and the
         * add goes ahead either way. A widget already in the list is not added twice, but every
         * call schedules a notifyWidget 100 ms later, so a repeated add still refreshes it.
         */
        @Override
        @WorkerThread
        public void addWidget(ExtDashboardWidget widget)
        {
            if(widget.getHandler() == null)
            {
                try
                {
                    Thread.sleep(150);
                }
                catch (InterruptedException e)
                {
                    Logger.logSilent(this, "Interrupted thread sleep while adding ext dashboard widget");
                }
            }
            synchronized (this.widgets)
            {
                if(!this.widgets.contains(widget))
                {
                    Logger.logSilent(this, "Adding view for ExtDashBoardListener for property " + this.propertyName);
                    this.widgets.add(widget);
                }

                // refresh the widget every time it is added
                widget.postDelayed(() -> ExtDashboardListener.this.notifyWidget(widget), 100);
            }
        }


        /**
         * Removing a widget that is not in the list changes nothing. The radio subscription ends
         * only when a user action leaves the list empty; otherwise it stays, even with no widgets.
         */
        @Override
        public void removeWidget(ExtDashboardWidget widget, boolean isUserAction)
        {
            synchronized (this.widgets)
            {

                if(this.widgets.contains(widget))
                {
                    Logger.logSilent(this, "Removing view for ExtDashBoardListener for property " + this.propertyName);
                    this.widgets.remove(widget);
                }
                Logger.logSilent(this, "---> widget array size: " + this.widgets.size());
                if(isUserAction == true && this.widgets.size() == 0)
                {
                    this.stopListening(true);
                }
            }
        }


        @Override
        public int getWidgetCount()
        {
            return this.widgets != null ? this.widgets.size() : 0;
        }


        /**
         * The cache is written under the widgets lock even when registered has turned false
         * meanwhile; only the posts are skipped then. Each post reads the shared cache when it
         * runs, so it shows whatever value the cache holds at that moment.
         */
        private void applyUpdate(TimedValue ddcData)
        {

            synchronized (this.widgets)
            {

                this.cachedValue.updateFrom(ddcData);

                // notify all the widget of this listener for updating

                if(this.registered)
                {
                    for(ExtDashboardWidget widget : this.widgets)
                    {
                        widget.post(()-> ExtDashboardListener.this.notifyWidget(widget));
                    }
                }
            }
        }


        /**
         * Always clears registered and unsubscribes from the radio, so a later startListening
         * subscribes again. With isUserAction true it also forgets every widget, which
         * onDisconnection avoids by passing false.
         */
        @Override
        @WorkerThread
        synchronized public void stopListening(boolean isUserAction)
        {
            Logger.logSilent(this, "Unregister listener for property: " + this.propertyName);
            this.registered = false;
            this.connection.removeListener((PropertySubscriber) this);
            if(isUserAction == true)
            {
                synchronized (this.widgets)
                {
                    this.widgets.clear();
                }
            }
        }

        /**
         * Only logs: the four names below go under the "Signal_to_check_for_CNG" tag and every
         * other name under "Signal_to_check", with no effect on what the widgets receive.
         */
        private void routeSignal(String property, TimedValue ddcData)
        {
            switch (property){
                case "CCVS1.CcSetSpeed":{
                    Logger.logSilent("Signal_to_check_for_CNG", "CCVS1.CcSetSpeed ---> " + ddcData);
                    break;
                }
                case "PTO_EEC.PtoSetSpeed":{
                    Logger.logSilent("Signal_to_check_for_CNG", "PTO_EEC.PtoSetSpeed ---> " + ddcData);
                    break;
                }
                case "DD_BC.FuelLev1":{
                    Logger.logSilent("Signal_to_check_for_CNG", "DD_BC.FuelLev1 ---> " + ddcData);
                    break;
                }
                case "ET1.EngFuel1Temp1":{
                    Logger.logSilent("Signal_to_check_for_CNG", "ET1.EngFuel1Temp1 ---> " + ddcData);
                    break;
                }
                default: {
                    Logger.logSilent("Signal_to_check", "Property name: " + property + " ---> " + ddcData);
                    break;
                }
            }
        }
    }


    /**
     * Mutable holder for one property's latest reading, shared by reference between a listener and
     * its widgets.
     */
    public static class CachedPropertyValue
    {

        private boolean valid;
        private double numericValue;
        private String textValue;


        public CachedPropertyValue()
        {
            super();
            // -999999 is the number a fresh cache reports; valid stays false and text stays null
            // until updateFrom runs.
            this.numericValue = -999999d;
        }


        public void updateFrom(TimedValue updatedPD)
        {
            // valid mirrors TimedValue.isFlagged(); the text and number are copied from the same
            // reading, so all three fields always describe one update.
            this.valid = updatedPD.isFlagged();
            this.textValue = updatedPD.getString();
            this.numericValue = updatedPD.getNumber();
            updatedPD.getRaw();
        }

        public double getNumericValue()
        {
            return this.numericValue;
        }


        public String getTextValue()
        {
            return this.textValue;
        }


        /**
         * Changes only the number; valid and text keep whatever the last updateFrom set, which is
         * how the engine-hours branch uses it.
         */
        public void setNumericValue(double value)
        {
            this.numericValue = value;
        }


        // === read - only

        public boolean isValid()
        {
            return this.valid;
        }
    }


}
