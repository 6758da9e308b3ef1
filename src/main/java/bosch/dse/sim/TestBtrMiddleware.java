package bosch.dse.sim;

import android.content.Context;

import bosch.dse.btr.BtrMiddlewareAbstraction;

import com.belvanor.radiosdk.DDCConnectionListener;
import com.belvanor.radiosdk.PropertySubscriber;
import com.belvanor.radiosdk.ResultCode;
import com.belvanor.radiosdk.TimedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A test implementation of {@link BtrMiddlewareAbstraction}.
 */
public class TestBtrMiddleware implements BtrMiddlewareAbstraction {
    private static final String TAG = "TestBtrMiddleware";
    private boolean connected;

    private List<DDCConnectionListener> connectionListeners;
    private List<PropertySubscriber> propertyListeners;
    private Context context;

    /**
     * Delegates to clear so a new instance and a reset instance start out the same: disconnected
     * and with no listeners.
     */
    public TestBtrMiddleware() {
        clear();
    }

    /**
     * Replaces both lists instead of emptying them, so a list a test read earlier through the
     * counts is not changed by a later reset.
     */
    public void clear() {
        propertyListeners = new ArrayList<>();
        connectionListeners = new ArrayList<>();
        context = null;
        connected = false;
    }

    public void command_Connect() {
        String.format("[%s] Connect", this);
        // The flag is set before listeners are told, so a listener that subscribes to properties
        // from onConnection gets SUCCEDED rather than NO_CONNECT.
        connected = true;
        for (DDCConnectionListener connectionListener : connectionListeners)
            connectionListener.onConnection();
    }

    public void command_Disconnect() {
        String.format("[%s] Disconnect", this);
        connected = false;
        for (DDCConnectionListener connectionListener : connectionListeners)
            connectionListener.onDisconnection();
        // Runs after the disconnection callbacks, so those listeners could still unregister while
        // their subscription existed.
        propertyListeners.clear();
    }

    /**
     * Each subscriber gets a new list holding only the values whose property name it requested, in
     * input order. For example, input [A, B, C] and a requested set {A, C} give [A, C]. A
     * subscriber with no match is still called, with an empty list.
     */
    public void command_OnPropertyUpdate(List<TimedValue> timedValueList) {
        if (!connected)
            return;
        for (PropertySubscriber propertyListener : propertyListeners) {
            List<TimedValue> broadcastValues = new ArrayList<>();

            Set<String> listenerRequestedProperties = propertyListener.getRequestedPropertiesName();
            for (TimedValue propertyValue : timedValueList) {
                if (listenerRequestedProperties.contains(propertyValue.getProperty().getName()))
                    broadcastValues.add(propertyValue);
            }
            propertyListener.onPropertyUpdate(broadcastValues);
        }
    }

    public int connectionListenersCount() {
        return connectionListeners.size();
    }

    @Override
    public boolean getConnectionStatus() {
        return connected;
    }

    public int propertyListenersCount() {
        return propertyListeners.size();
    }

    @Override
    public void setDDCConnectionListener(DDCConnectionListener connectionListener) {
        String.format("[%s] setDDCConnectionListener %s", this, connectionListener);
        // The contains check means a listener registered twice is notified once per event.
        if (!connectionListeners.contains(connectionListener))
            connectionListeners.add(connectionListener);
    }

    @Override
    public ResultCode setDDCPropertyListener(PropertySubscriber propertyListener) {
        String.format("[%s] setDDCPropertyListener %s", this, propertyListener);
        // When disconnected, the subscriber is not stored and the caller gets NO_CONNECT.
        if (connected) {
            if (!propertyListeners.contains(propertyListener))
                propertyListeners.add(propertyListener);
            return ResultCode.SUCCEDED;
        }
        return ResultCode.NO_CONNECT;
    }

    @Override
    public ResultCode unregisterListener(PropertySubscriber listener) {
        String.format("[%s] unregisterListener %s", this, listener);
        if (connected) {
            // Removing a subscriber that was never added still reports SUCCEDED.
            propertyListeners.remove(listener);
            return ResultCode.SUCCEDED;
        }
        return ResultCode.NO_CONNECT;
    }

    @Override
    public void saveSignalsConfiguration() {
    }
}
