/*
 * DQError carrying a message, which the constructor also assigns to the inherited message field.
 */
package com.belvanor.radiosdk;

import com.dralelix.sdk.core.DQError;

public class RadioError extends DQError {
    public RadioError(String message) {
        super(message);
        this.message =  message;
    }
}
