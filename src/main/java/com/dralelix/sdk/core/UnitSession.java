/*
 * Runs one unit's session. onConnected makes a PacketAssembler for the connection, with this
 * session as its PacketHandler, and enters UnauthState; onData feeds received bytes to that
 * assembler. handlePacket routes each packet by its class to the matching method of the current
 * UnitState. Outgoing reads and writes are wrapped as messages and given to the assembler through
 * sendPacket, and handleData passes bytes to the protocol handler listener's onDataSent. Both
 * timeouts and close return the session to IdleState, which refuses every packet.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.util.SdkLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Version 2 protocol session with one unit: authentication, then the channel list, then
 * requests and data. The packets go through a {@link PacketAssembler}; the current
 * {@link UnitState} decides what an incoming packet means.
 */
class UnitSession implements PacketHandler {
    private final DeviceUnit unit;
    private final DataTranslator translator;
    /**
     * Volatile because handlePacket reads it without the lock that setState holds.
     */
    private volatile UnitState state;
    /**
     * Null before onConnected and after close; sendPacket and onData do nothing while it is null.
     */
    private PacketAssembler assembler;
    HashMap<Integer, Channel> channelMap = new HashMap<>();

    UnitSession(DeviceUnit unit) {
        this.unit = unit;
        this.translator = new DataTranslator(unit);
        this.state = new IdleState(this);
    }

    /** The channel type codes this session speaks: CAN and generic. */
    Collection<Integer> getChannels() {
        return Arrays.asList(0, 255);
    }

    synchronized void setState(UnitState newState) {
        // The outgoing state's thread is stopped before the new state takes over.
        state.quitThread();
        state = newState;
    }

    boolean sendPacket(Packet2 packet) {
        // Read into a local once, so a concurrent close that nulls the field cannot cause a null
        // dereference between the check and the call.
        PacketAssembler current = assembler;
        return current != null && current.onPacket(packet, false);
    }

    void onConnected(DeviceUnit unit) {
        // A fresh assembler for each connection, then UnauthState, so authentication is the first
        // step.
        assembler = new PacketAssembler(this, 0);
        setState(new UnauthState(this));
    }

    void close(DeviceUnit unit) {
        // The session goes idle before the assembler is shut down, so packets still arriving in
        // between are refused.
        setState(new IdleState(this));
        if (assembler != null) assembler.shutdown();
        assembler = null;
    }

    void onData(DeviceUnit unit, byte[] data) {
        PacketAssembler current = assembler;
        if (current != null) current.onBytesReceived(data, 0, data.length);
    }

    boolean requestProperties(DeviceUnit unit, SparseArray<DraleLixProperty> properties, int operation, boolean fullEncode) {
        return sendPacket(new AttributeReadMessage(properties, operation, translator, unit, fullEncode));
    }

    boolean writeProperties(HashMap<BaseProperty, DQData> values, DeviceUnit unit, boolean fullEncode) {
        return sendPacket(new DataWriteMessage(values, translator, unit, fullEncode));
    }

    @Override
    public boolean handlePacket(Packet2 p) {
        // A single read of state, so every branch uses the same state even if setState runs
        // meanwhile; a null packet fails every instanceof check and the last line then returns
        // false.
        UnitState current = state;
        if (p instanceof AuthCapaRepMessage) return current.onAuthMessage((AuthCapaRepMessage) p);
        if (p instanceof ChannelListMessage) return current.onChannelListMessage((ChannelListMessage) p);
        if (p instanceof ChannelPacket) return current.postUnitCommand((ChannelPacket) p);
        if (p instanceof RawPacket) return current.postUnitEvent((RawPacket) p);
        if (p instanceof RawDataMessage) return current.postUnitMessage((RawDataMessage) p);
        return p != null && current.postUnitNotification(p);
    }

    @Override
    public boolean handleData(byte[] data) {
        // Null data is refused without calling the listener.
        return data != null && unit.protocolHandler.listener.onDataSent(unit, data);
    }

    void onReady() {
        unit.protocolHandler.listener.onChannelConnected(unit.protocolHandler, unit);
    }

    void onAuthTimeout() {
        onTimeout("authentication");
    }

    void onConfigTimeout() {
        onTimeout("channel list");
    }

    private void onTimeout(String step) {
        // The listener gets DQError code 1 naming the step, then the session goes idle and the
        // unit is disconnected.
        unit.protocolHandler.listener.onChannelError(unit.protocolHandler, unit, new DQError(1, step));
        setState(new IdleState(this));
        unit.disconnect();
    }

    /** Channel values decoded by the unit's property layout go to the unit's object. */
    void handleCommand(ChannelPacket packet) {
        // The map is copied so its key type widens to BaseProperty; nothing is reported when the
        // frame does not decode or when no object is registered under the unit's serial number.
        HashMap<DraleLixProperty, List<DQData>> values = translator.decodeFrame(packet.data);
        DQObject object = SdkManager.MAIN_INSTANCE.findObject(unit.serialNumber);
        if (values != null && object != null)
            unit.protocolHandler.listener.onPropertiesReceived(object, new HashMap<BaseProperty, List<DQData>>(values));
    }

    void handleEvent(RawPacket packet) {
        // Events, messages and notifications are only logged.
        SdkLog.info("UnitSession", "Event of type {} from unit {}", packet.type, unit.unitId);
    }

    void handleMessage(RawDataMessage packet) {
        SdkLog.info("UnitSession", "Message of type {} from unit {}", packet.type, unit.unitId);
    }

    void handleNotification(Packet2 packet) {
        SdkLog.info("UnitSession", "Notification of type {} from unit {}", packet.type, unit.unitId);
    }
}
