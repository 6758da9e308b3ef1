package com.belvanor.radiosdk;

import com.dralelix.sdk.core.BaseProperty;
import com.dralelix.sdk.core.DQData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the data received from the radio into TimedValues stamped with their arrival time and
 * hands them to the listener. The CAN data properties carry entries of a 2-byte CAN parameter
 * id, a 1-byte length and the raw value (big-endian); each entry becomes a value of the
 * parameter's name, scaled as value * factor + offset (the ConfigRange's upper and lower value).
 * Values of the buffered CAN properties are flagged. Any other property becomes one value under
 * its own name.
 */
class DataConversionTask implements Runnable {

    private final Map<BaseProperty, List<DQData>> dataMap;
    private final RadioManager manager;

    DataConversionTask(Map<BaseProperty, List<DQData>> dataMap, RadioManager manager) {
        this.dataMap = dataMap;
        this.manager = manager;
    }

    @Override
    public void run() {
        ConcurrentHashMap<BaseProperty, List<TimedValue>> converted = new ConcurrentHashMap<>();
        for (Map.Entry<BaseProperty, List<DQData>> entry : dataMap.entrySet()) {
            String name = entry.getKey().getPropertyName();
            List<TimedValue> values = new ArrayList<>();
            for (DQData data : entry.getValue()) {
                if (name.startsWith("realTimeCANData") || name.startsWith("bufferedCANData")) {
                    addCanValues(entry.getKey(), data, name.startsWith("buffered"), values);
                } else {
                    values.add(stamped(new TimedValue(data, new NamedProperty(entry.getKey(), name), false), data));
                }
            }
            converted.put(entry.getKey(), values);
        }
        manager.dataConversionCompleted(converted);
    }

    private void addCanValues(BaseProperty property, DQData data, boolean buffered, List<TimedValue> values) {
        CanParameterTable table = manager.gateway;
        byte[] raw = data.getRaw();
        for (int i = 0; table != null && i + 2 < raw.length; ) {
            int id = ((raw[i] & 0xFF) << 8) | (raw[i + 1] & 0xFF);
            byte[] bytes = Arrays.copyOfRange(raw, i + 3, i + 3 + (raw[i + 2] & 0xFF));
            i += 3 + bytes.length;
            String key = table.findKeyById(id);
            if (key.isEmpty())
                continue;
            DQData value;
            if (bytes.length > 8) {
                value = new DQData(new String(bytes, StandardCharsets.US_ASCII).trim());
            } else {
                ConfigRange range = table.parameters.get(key);
                long number = 0;
                for (byte b : bytes)
                    number = (number << 8) | (b & 0xFF);
                value = new DQData(number * range.getUpperValue() + range.getLowerValue());
            }
            values.add(stamped(new TimedValue(value, new NamedProperty(property, key), buffered), data));
        }
    }

    private static TimedValue stamped(TimedValue value, DQData received) {
        value.arrivalTime = received.getTimestamp();
        return value;
    }
}
