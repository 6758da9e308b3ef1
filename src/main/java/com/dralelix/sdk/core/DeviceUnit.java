/*
 * Represents one device unit by its id. It holds the hardware module and protocol handler that
 * serve it, its channels, its session codec and its state machine. connect and disconnect hand off
 * to the hardware module.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

import java.util.HashSet;

public class DeviceUnit {
    private static final String TAG = "DQUnit";
    ProtocolHandler protocolHandler;
    HardwareModule hardwareModule;
    String unitId = null;
    boolean connected = false;
    Codec session = null;
    HashSet<ValueWrapper> channels = null;
    String serialNumber = null;
    UnitSession stateMachine;

    /**
     * Every unit starts with a NullCrypter session; the BLE module replaces it with an AesCipher
     * after its key exchange.
     */
    private DeviceUnit() {
        session = new NullCrypter();
    }

    DeviceUnit(String unitId) {
        this();
        this.unitId = unitId;
        this.channels = new HashSet<ValueWrapper>();
        this.stateMachine = new UnitSession(this);
    }

    /**
     * Returns false without calling the module when already marked connected or when no module is
     * set; otherwise returns the module's result.
     */
    boolean connect() {
        if(this.connected)
            return false;
        SdkLog.debug(TAG, "DQUnit ({}) calling connect on its hw module", new Object[]{this.unitId});
        if(this.hardwareModule != null)
            return this.hardwareModule.connect(this);
        else
            return false;
    }

    boolean disconnect() {
        if(!this.connected)
            return false;
        SdkLog.debug(TAG, "DQUnit ({}) calling disconnect on its hw module", new Object[]{this.unitId});
        if(this.hardwareModule != null)
            return this.hardwareModule.disconnect(this);
        else
            return false;
    }

    public HashSet<ValueWrapper> getChannels() {
        return this.channels;
    }

    /**
     * Ready only once the hardware module, protocolHandler and serial number are all set.
     */
    synchronized boolean isReady() {
        return hardwareModule != null &&
                protocolHandler != null &&
                serialNumber != null;
    }

    /**
     * Equality rests on unitId alone.
     */
    @Override
    public boolean equals(Object dqUnit) {
        return dqUnit instanceof DeviceUnit ? ((DeviceUnit)dqUnit).unitId.equals(this.unitId)
                : false;
    }
}
