package com.dralelix.sdk.core;

/**
 * No session with the unit: every message is refused.
 */
class IdleState extends UnitState {
    IdleState(UnitSession session) {
        super(session);
    }
}
