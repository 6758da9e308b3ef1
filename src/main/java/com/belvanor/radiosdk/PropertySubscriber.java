/*
 * Callback contract for property consumers: they supply read type, timer, buffer size and wanted
 * property names, and receive updates, buffered updates and errors.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.DQError;

import java.util.HashSet;
import java.util.List;

public interface PropertySubscriber {
    long getBufferSize();
    long getCurrentTimer();

    HashSet<String> getRequestedPropertiesName();
    void onPropertyUpdate(List<TimedValue> value);
    void onBufferedPropertyUpdate(List<TimedValue> values);
    void onError(DQError error);

    ReadType getReadType();

}
