/*
 * Callbacks for one DQObject: connection outcome and loss, property updates, received data, and
 * the acknowledgement or failure of its command and write requests, each failure carrying a
 * DQError.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Events of one {@link DQObject}, set as its {@code listener}.
 */
public interface DQObjectListener {
    void onConnectionEstablished();

    void onConnectionFailed(DQError error);

    void onDisconnection();

    void onPropertiesUpdated();

    void onErrorOccurred(DQError error);

    /**
     * Received values come grouped by property, with a list of values for each property.
     */
    void onDataReceived(Map<BaseProperty, List<DQData>> data);

    void onCommandRequestACKed(OperationType operationType, Collection<? extends BaseProperty> properties);

    void onCommandRequestACKError(OperationType operationType, Collection<? extends BaseProperty> properties, DQError error);

    void onWriteRequestACKed(Map<? extends BaseProperty, ? extends DQData> values);

    void onWriteRequestACKError(Map<? extends BaseProperty, ? extends DQData> values, DQError error);
}
