/*
 * Holds a lower and an upper bound, each an index paired with a value, set once by the constructor
 * and read through package-private getters.
 */
package com.belvanor.radiosdk;

public class ConfigRange {

    Double upperValue;
    Double lowerValue;
    Integer upperIndex;
    Integer lowerIndex;

    /**
     * Arguments come lower pair first, then upper, unlike the field order; nothing checks that
     * lower lies below upper.
     */
    public ConfigRange(Integer lowerIndex, Double lowerValue, Integer upperIndex, Double upperValue) {
        this.lowerIndex = lowerIndex;
        this.lowerValue = lowerValue;
        this.upperIndex = upperIndex;
        this.upperValue = upperValue;
    }

    Integer getLowerIndex() {
        return this.lowerIndex;
    }
    Integer getUpperIndex() {
        return this.upperIndex;
    }

    Double getUpperValue() {
        return upperValue;
    }

    Double getLowerValue() {
        return lowerValue;
    }
}
