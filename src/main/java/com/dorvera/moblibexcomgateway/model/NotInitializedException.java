package com.dorvera.moblibexcomgateway.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * The exception that indicates if the 'ECGWebSocketManager' or the 'ECGRestManager'
 * are not initialized before invoking the 'connect', or 'exchange' operation.
 *
 * @param message the string message of the exception.
 *
 * */
public final class NotInitializedException extends Exception {
    /**
     * super must run first in a constructor, so the message reaches Exception before k.b sees it.
     */
    public NotInitializedException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
