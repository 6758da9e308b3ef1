package com.dralelix.sdk.core;

/**
 * An object that contains a raw value.
 *
 */
public abstract class ValueWrapper {
    private Object value;

    /**
     *
     * @param value
     */
    public ValueWrapper(Object value) {
        // Stored as given, with no copy or null check.
        this.value = value;
    }

    /**
     * Extract value
     * @return
     */
    public Object getValue() {
        return value;
    }
}
