package com.dralelix.sdk.core;

/**
 * Enum defining the different types of values.
 *
 */

public enum DataType {
    /**
     * Mirrors the four representations DQData keeps.
     */
    DQ_NUMBER,
    DQ_STRING,
    DQ_BOOLEAN,
    DQ_RAW
}
