/*
 * Turns a subscriber's read type into one of three low-level request kinds; requests compare and
 * hash by kind alone, so a set or map key holds at most one request per kind.
 */
package com.belvanor.radiosdk;

 class LowLevelRequest {
    LowLevelRequestType type;

    public LowLevelRequest(LowLevelRequestType type, long timer) {
        this.type = type;
    }

    LowLevelRequestType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        // Only the type decides equality, so any two requests of the same kind are equal.
        return other instanceof LowLevelRequest && ((LowLevelRequest) other).type == type;
    }

    @Override
    public int hashCode() {
        // Hashes on type only, which keeps hashCode consistent with equals.
        return type.hashCode();
    }

    /**
     * Read gives a read request, onTime a timer request, and onChange and onTimeorChange both a
     * subscribe request; a null read type throws NullPointerException from the switch.
     */
    static LowLevelRequest fromPropertyListener(PropertySubscriber listener) {
        switch (listener.getReadType()) {
            case Read: {
                return new LowLevelRequest(LowLevelRequestType.LLRead,0);
            }
            case onTime: {
                return new LowLevelRequest(LowLevelRequestType.LLTimer,listener.getCurrentTimer());
            }
            case onChange: {
                return new LowLevelRequest(LowLevelRequestType.LLSubscribe,0);
            }
            case onTimeorChange: {
                return new LowLevelRequest(LowLevelRequestType.LLSubscribe,0);
            }
        }
        // Reached only if no case matches, though the switch covers all four ReadType constants.
        return null;
    }
}
