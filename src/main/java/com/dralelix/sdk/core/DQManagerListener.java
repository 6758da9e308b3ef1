/*
 * Declares the callbacks the application implements to hear from the SDK. DQManager forwards
 * discovery, error and connection events, and DQObject forwards data and acks: the write callbacks
 * for a WriteRequest and the command callbacks for an AttributeMessage.
 */
package com.dralelix.sdk.core;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The application's side of {@link DQManager}: discovery, connection and data events of every
 * object, and the application context the SDK works with.
 */
public interface DQManagerListener {
    /**
     * DQManager.setListener calls this before it stores the listener.
     */
    Context provideApplicationContext();

    void onDiscoveryError(DQError error);

    void onErrorOccurred(DQError error);

    void onNewObjectDiscovered(DQObject object);

    void onObjectPropertiesUpdated(DQObject object);

    void onObjectConnected(DQObject object);

    void onObjectConnectionFail(DQObject object, DQError error);

    void onObjectDisconnected(DQObject object);

    void onDataReceived(DQObject object, Map<BaseProperty, List<DQData>> data);

    /**
     * operationType is the acked message's mode.
     */
    void onCommandRequestACKed(DQObject object, OperationType operationType, Collection<? extends BaseProperty> properties);

    void onCommandRequestACKError(DQObject object, OperationType operationType, Collection<? extends BaseProperty> properties, DQError error);

    void onWriteRequestACKed(DQObject object, Map<? extends BaseProperty, ? extends DQData> values);

    void onWriteRequestACKError(DQObject object, Map<? extends BaseProperty, ? extends DQData> values, DQError error);
}
