package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's entry to the SDK: it hands in its listener (and with it the application
 * context), registers module classes of its own, starts and stops discovery, and hears about
 * the objects found, connected and lost.
 */
public enum DQManager {
    MAIN_INSTANCE;

    volatile DQManagerListener listener;

    public void setListener(DQManagerListener listener) throws ApplicationContextException {
        SdkManager.MAIN_INSTANCE.setContext(listener.provideApplicationContext());
        this.listener = listener;
    }

    /**
     * Registers a discovery, hardware or protocol module class; false when it can't be built or
     * one with its identifier is already there.
     */
    public boolean registerModule(Class<?> moduleClass) {
        return SdkManager.MAIN_INSTANCE.registerModule(moduleClass);
    }

    public void registerModules(SparseArray<Class> moduleClasses) {
        for (int i = 0; i < moduleClasses.size(); i++) registerModule(moduleClasses.valueAt(i));
    }

    /** Starts every discovery module whose connectivity type is enabled; stopDiscovering stops them. */
    public void startDiscovering() {
        SparseArray<ConnectivityModule> modules = SdkManager.MAIN_INSTANCE.discoveryModules;
        for (int i = 0; i < modules.size(); i++) {
            ConnectivityType type = modules.valueAt(i).getDQConnectivityType();
            if (type != null && type.enabled) modules.valueAt(i).startDiscovering();
        }
    }

    public void stopDiscovering() {
        SparseArray<ConnectivityModule> modules = SdkManager.MAIN_INSTANCE.discoveryModules;
        for (int i = 0; i < modules.size(); i++) {
            ConnectivityType type = modules.valueAt(i).getDQConnectivityType();
            if (type != null && type.enabled) modules.valueAt(i).stopDiscovering();
        }
    }

    /** Forgets the units and objects found so far; the next discovery builds them anew. */
    public void releaseUnits() {
        SdkManager.MAIN_INSTANCE.releaseUnits();
    }

    /**
     * Applies the configuration stored for the unit ("DQObject-" + its id) to it and its object;
     * false when there is none or it holds no property.
     */
    public boolean applyConfiguration(DeviceUnit unit) {
        String configuration = SdkManager.MAIN_INSTANCE.getPreference("DQObject-" + unit.unitId);
        List<DraleLixProperty> properties = configuration == null ? null : ConfigParser.parseProperties(unit, configuration);
        if (properties == null || properties.isEmpty()) return false;
        CoreLogic.MAIN_INSTANCE.onChannelProperties(unit.protocolHandler, unit, new ArrayList<BaseProperty>(properties));
        return true;
    }

    void onDiscoveryError(DQError error) {
        DQManagerListener l = listener;
        if (l != null) l.onDiscoveryError(error);
    }

    void onErrorOccurred(DQError error) {
        DQManagerListener l = listener;
        if (l != null) l.onErrorOccurred(error);
    }

    /** A listener that also listens to objects becomes the object's listener. */
    void onNewObjectDiscovered(DQObject object) {
        DQManagerListener l = listener;
        if (l instanceof DQObjectListener) object.listener = (DQObjectListener) l;
        if (l != null) l.onNewObjectDiscovered(object);
    }

    void onObjectPropertiesUpdated(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) l.onObjectPropertiesUpdated(object);
    }

    void onObjectConnected(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) l.onObjectConnected(object);
    }

    void onObjectConnectionFail(DQObject object, DQError error) {
        DQManagerListener l = listener;
        if (l != null) l.onObjectConnectionFail(object, error);
    }

    void onObjectDisconnected(DQObject object) {
        DQManagerListener l = listener;
        if (l != null) l.onObjectDisconnected(object);
    }

    void onObjectDisconnectedWithError(DQObject object, DQError error) {
        onObjectDisconnected(object);
        onErrorOccurred(error);
    }
}
