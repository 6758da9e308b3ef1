/*
 * Gathers the units that reach one object and the properties they offer. Each request is routed by
 * property name to the unit owning that property and through that unit's protocol handler. Units
 * register through registerUnit, and their status changes set connected and stop the timers that
 * connect and disconnect start. Incoming data and ack results go first to the manager's listener,
 * then to the object's own listener.
 */
package com.dralelix.sdk.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thing the application talks to, such as a vehicle's radio: its info from the configuration,
 * the units that reach it and the properties they offer. The application reads, subscribes,
 * unsubscribes and writes properties by name; the answers come to {@link DQManagerListener} and
 * to this object's {@link #listener}.
 */
public class DQObject {
    /**
     * Only onUnitStatusChanged sets this, from the units' own flags.
     */
    public volatile boolean connected = false;
    /**
     * DQManager sets this on discovery when its listener also implements DQObjectListener; while
     * it is null, only the manager's listener hears events.
     */
    public volatile DQObjectListener listener;

    /**
     * A copy-on-write list lets the loops below run while another thread registers a unit.
     */
    final List<DeviceUnit> units = new CopyOnWriteArrayList<>();
    /**
     * Keyed by property name, so a later unit offering the same name takes over that name's
     * requests.
     */
    private final Map<String, BaseProperty> properties = new ConcurrentHashMap<>();
    private final String id;
    private final DQObjectTimers timers;
    private String name, visibility, createdBy;
    private PictureUrl picture;
    private double latitude, longitude;

    DQObject(String id) {
        this.id = id;
        this.timers = new DQObjectTimers(this);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    void setName(String name) { this.name = name; }
    public double getLatitude() { return latitude; }
    void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    void setLongitude(double longitude) { this.longitude = longitude; }
    void setVisibility(String visibility) { this.visibility = visibility; }
    void setPicture(PictureUrl picture) { this.picture = picture; }
    void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    /** Properties by name. */
    public Map<String, BaseProperty> getProperties() { return properties; }

    public boolean isConnected() { return connected; }

    /** Its info has arrived and at least one unit reaches it. */
    boolean isReady() { return name != null && !units.isEmpty(); }

    /**
     * A unit already present is not added again, but its properties still overwrite entries of the
     * same name.
     */
    void registerUnit(DeviceUnit unit, List<BaseProperty> unitProperties) {
        if (!units.contains(unit)) units.add(unit);
        for (BaseProperty property : unitProperties) properties.put(property.getPropertyName(), property);
    }

    /** The object is connected while any of its units is. */
    void onUnitStatusChanged(DeviceUnit unit) {
        // For example, with unit A down and unit B up, any becomes true, connected is true and the
        // connect timer stops. With both down, the disconnect timer stops instead.
        boolean any = false;
        for (DeviceUnit u : units) any |= u.connected;
        connected = any;
        if (connected) timers.stopConnectTimer();
        else timers.stopDisconnectTimer();
    }

    /** Asks every unit to connect; a connection that is not up within 15 s fails. */
    public boolean connect() {
        boolean requested = false;
        // The |= operator asks every unit even after one accepts; with no units the result is
        // false and no timer starts.
        for (DeviceUnit unit : units) requested |= unit.connect();
        if (requested) timers.startConnectTimer();
        return requested;
    }

    public boolean disconnect() {
        boolean requested = false;
        for (DeviceUnit unit : units) requested |= unit.disconnect();
        if (requested) timers.startDisconnectTimer();
        return requested;
    }

    public boolean requestRead(String propertyName, boolean replyNeeded) {
        BaseProperty property = properties.get(propertyName);
        // An unknown name returns false without contacting any unit.
        return property != null && property.unit.protocolHandler.requestProperty(property.unit, property, replyNeeded);
    }

    /** Subscribes to the property: the unit sends its value now and whenever it changes. */
    public boolean requestSubscribe(String propertyName, boolean replyNeeded) {
        BaseProperty property = properties.get(propertyName);
        return property != null && property.unit.protocolHandler.subscribeProperty(property.unit, property, replyNeeded);
    }

    /** Ends a subscription made with {@link #requestSubscribe}. */
    public boolean requestUnsubscribe(String propertyName, boolean replyNeeded) {
        BaseProperty property = properties.get(propertyName);
        return property != null && property.unit.protocolHandler.unsubscribeProperty(property.unit, property, replyNeeded);
    }

    public boolean writeData(DQData value, String propertyName, boolean replyNeeded) {
        BaseProperty property = properties.get(propertyName);
        // writeValue gets only the property, not its unit.
        return property != null && property.unit.protocolHandler.writeValue(property, value, replyNeeded);
    }

    void onDataReceivedFromUnit(Map<BaseProperty, List<DQData>> data) {
        // The manager's listener is read once, so a concurrent setListener cannot change it
        // between the check and the call.
        DQManagerListener manager = DQManager.MAIN_INSTANCE.listener;
        if (manager != null) manager.onDataReceived(this, data);
        if (listener != null) listener.onDataReceived(data);
    }

    void onRequestAcked(Packet request) {
        DQManagerListener manager = DQManager.MAIN_INSTANCE.listener;
        // Only WriteRequest and AttributeMessage are reported; any other packet is dropped
        // silently.
        if (request instanceof WriteRequest) {
            Map<? extends BaseProperty, ? extends DQData> values = ((WriteRequest) request).getValues();
            if (manager != null) manager.onWriteRequestACKed(this, values);
            if (listener != null) listener.onWriteRequestACKed(values);
        } else if (request instanceof AttributeMessage) {
            AttributeMessage message = (AttributeMessage) request;
            if (manager != null) manager.onCommandRequestACKed(this, message.getMode(), message.getProperties());
            if (listener != null) listener.onCommandRequestACKed(message.getMode(), message.getProperties());
        }
    }

    void onRequestAckError(Packet request, DQError error) {
        DQManagerListener manager = DQManager.MAIN_INSTANCE.listener;
        // This mirrors onRequestAcked and passes the error along to both listeners.
        if (request instanceof WriteRequest) {
            Map<? extends BaseProperty, ? extends DQData> values = ((WriteRequest) request).getValues();
            if (manager != null) manager.onWriteRequestACKError(this, values, error);
            if (listener != null) listener.onWriteRequestACKError(values, error);
        } else if (request instanceof AttributeMessage) {
            AttributeMessage message = (AttributeMessage) request;
            if (manager != null) manager.onCommandRequestACKError(this, message.getMode(), message.getProperties(), error);
            if (listener != null) listener.onCommandRequestACKError(message.getMode(), message.getProperties(), error);
        }
    }
}
