/*
 * Read modes a subscriber reports; LowLevelRequest maps onChange and onTimeorChange alike to
 * subscribe.
 */
package com.belvanor.radiosdk;

public enum ReadType {
    Read,
    onChange,
    onTime,
    onTimeorChange,
}
