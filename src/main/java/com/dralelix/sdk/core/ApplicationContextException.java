package com.dralelix.sdk.core;

/**
 * Thrown when the SDK needs the application context and none was handed in.
 */
public class ApplicationContextException extends Exception {
    public ApplicationContextException() {
        super("Application context not available");
    }
}
