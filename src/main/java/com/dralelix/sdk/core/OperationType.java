/*
 * Kinds of attribute operation; SubscribeMessage sets its mode to SUBSCRIBE.
 */
package com.dralelix.sdk.core;

public enum OperationType {
    READ,
    SUBSCRIBE,
    UNSUBSCRIBE,
    WRITE
}
