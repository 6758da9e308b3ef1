/*
 * Callbacks a protocol handler uses to report request acknowledgements and errors, received
 * property values, and channel connection, errors, property lists and disconnection. onDataSent
 * passes outgoing bytes for a unit and returns a boolean.
 */
package com.dralelix.sdk.core;

import java.util.List;
import java.util.Map;

interface ProtocolHandlerListener {

    void onRequestAcked(DQObject object, Packet key);

    void onRequestAckError(DQObject object, Packet key, DQError error);

    void onPropertiesReceived(DQObject object, Map<BaseProperty, List<DQData>> properties);

    void onChannelConnected(ProtocolHandler channel, DeviceUnit unit);

    void onChannelError(ProtocolHandler channel, DeviceUnit unit, DQError error);

    void onChannelProperties(ProtocolHandler channel, DeviceUnit unit, List<BaseProperty> properties);

    boolean onDataSent(DeviceUnit unit, byte[] data);

    void onChannelDisconnected(ProtocolHandler channel, DeviceUnit unit);
}
