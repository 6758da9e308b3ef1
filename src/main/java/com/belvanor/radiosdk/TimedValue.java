package com.belvanor.radiosdk;

import com.dralelix.sdk.core.DQData;

public class TimedValue extends DQData {

    long arrivalTime;
    private boolean flagged;
    private NamedProperty property;
    boolean pending;


    public TimedValue(DQData data, NamedProperty property, boolean flagged) {
        super(data);
        this.property = property;
        this.arrivalTime = System.currentTimeMillis();
        this.flagged = flagged;
    }

    /**
     * Reports arrivalTime rather than the base DQData time; the constructor sets it to the creation time.
     */
    @Override
    public long getTimestamp() {
        return this.arrivalTime;
    }

    public boolean isFlagged() {
        return flagged;
    }
    public NamedProperty getProperty(){ return this.property; }

    // The names the app's callers use for the DQData values.
    public double getValue() { return getNumber(); }
    public double getDoubleValue() { return getNumber(); }
    public String getStringValue() { return getString(); }
    public String getPayload() { return getString(); }
    public byte[] getBytes() { return getRaw(); }
    public byte[] getRawBytes() { return getRaw(); }
}
