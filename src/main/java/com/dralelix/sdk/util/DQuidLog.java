package com.dralelix.sdk.util;

/**
 * Log of the GPRS driver and the radio's hardware module; same "{}" message format as
 * {@link SdkLog}.
 */
public final class DQuidLog {
    private DQuidLog() {}

    public static void debug(String tag, String message, Object... args) { SdkLog.debug(tag, message, args); }
    public static void info(String tag, String message, Object... args) { SdkLog.info(tag, message, args); }
    public static void warn(String tag, String message, Object... args) { SdkLog.warn(tag, message, args); }
    public static void error(String tag, String message, Object... args) { SdkLog.error(tag, message, args); }
}
