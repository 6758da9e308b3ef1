/*
 * Receives the result of a data conversion: each property mapped to its list of timed values.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.BaseProperty;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface BTRDataConverterListener {

    public void dataConversionCompleted(ConcurrentHashMap<BaseProperty, List<TimedValue>> convertedPropertyMap);
}
