/*
 * Outcome codes that RadioManager's listener and write methods return instead of throwing
 * exceptions.
 */
package com.belvanor.radiosdk;

public enum ResultCode {
    SUCCEDED,
    NULL_PAR,
    WRONG_PAR,
    NO_CONNECT
}
