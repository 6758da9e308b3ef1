/*
 * Abstract protocol driver that is told about unit connection, availability, disconnection and
 * incoming bytes, and is asked to write, subscribe, unsubscribe and request properties. SdkManager
 * keys each handler by getIdentifier() and gives it its listener through setListener.
 */
package com.dralelix.sdk.core;

abstract class ProtocolHandler {
    protected ProtocolHandlerListener listener;

    void setListener(ProtocolHandlerListener listener) {
        this.listener = listener;
    }

    abstract Integer getIdentifier();

    abstract void onConnect(DeviceUnit unit);

    abstract void onData(DeviceUnit unit, byte[] data);

    abstract boolean writeValue(BaseProperty property, DQData value, boolean compact);

    abstract boolean subscribeProperty(DeviceUnit unit, BaseProperty property, boolean full_id);

    abstract void onUnitAvailable(DeviceUnit unit);

    abstract boolean unsubscribeProperty(DeviceUnit unit, BaseProperty property, boolean full_id);

    abstract void onUnitDisconnected(DeviceUnit unit);

    abstract boolean requestProperty(DeviceUnit unit, BaseProperty property, boolean full_id);
}
