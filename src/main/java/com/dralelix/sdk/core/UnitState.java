package com.dralelix.sdk.core;

/**
 * A state of a {@link UnitSession}. Each state takes the messages it expects and refuses
 * (returns false for) the others.
 */
abstract class UnitState {
    protected final UnitSession session;

    UnitState(UnitSession session) {
        this.session = session;
    }

    boolean onAuthMessage(AuthCapaRepMessage p) { return false; }
    boolean onChannelListMessage(ChannelListMessage p) { return false; }
    boolean postUnitCommand(ChannelPacket packet) { return false; }
    boolean postUnitEvent(RawPacket packet) { return false; }
    boolean postUnitMessage(RawDataMessage packet) { return false; }
    boolean postUnitNotification(Packet2 packet) { return false; }
    /** Stops the state's thread, if it has one. */
    boolean quitThread() { return true; }
}
