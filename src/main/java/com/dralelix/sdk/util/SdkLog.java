/*
 * Formats each message with format, then writes it to the Android log. Each alias ends in one of
 * six Log calls: v, d, i, w, e, or wtf for critical and fatal. The int-level overloads drop the
 * level before forwarding.
 */
package com.dralelix.sdk.util;

import android.util.Log;

/**
 * Log of the connectivity SDK. Messages hold "{}" placeholders that take the arguments in order;
 * the leading int some callers pass is a verbosity level and is not filtered on.
 */
public final class SdkLog {
    private SdkLog() {}

    static String format(String message, Object... args) {
        // A null message gives "null"; a null args array returns the message untouched,
        // placeholders included.
        if (message == null || args == null) return String.valueOf(message);
        StringBuilder out = new StringBuilder();
        int from = 0, arg = 0, at;
        // Stops when either the args or the placeholders run out. Example: format("a {} b {} c",
        // 1) appends "a 1", then copies the rest, giving "a 1 b {} c". Surplus args are dropped,
        // and a null arg prints as "null".
        while (arg < args.length && (at = message.indexOf("{}", from)) >= 0) {
            out.append(message, from, at).append(args[arg++]);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }

    public static void verbose(String tag, String message, Object... args) { Log.v(tag, format(message, args)); }
    public static void debug(String tag, String message, Object... args) { Log.d(tag, format(message, args)); }
    public static void info(String tag, String message, Object... args) { Log.i(tag, format(message, args)); }
    public static void info(int level, String tag, String message, Object... args) { info(tag, message, args); }
    public static void warn(String tag, String message, Object... args) { Log.w(tag, format(message, args)); }
    public static void warn(int level, String tag, String message, Object... args) { warn(tag, message, args); }
    public static void warnAt(int level, String tag, String message, Object... args) { warn(tag, message, args); }
    public static void warning(String tag, String message, Object... args) { warn(tag, message, args); }
    public static void error(String tag, String message, Object... args) { Log.e(tag, format(message, args)); }
    public static void error(int level, String tag, String message, Object... args) { error(tag, message, args); }
    public static void errorAt(int level, String tag, String message, Object... args) { error(tag, message, args); }
    public static void severe(String tag, String message, Object... args) { error(tag, message, args); }
    public static void critical(String tag, String message, Object... args) { Log.wtf(tag, format(message, args)); }
    public static void fatal(String tag, String message, Object... args) { Log.wtf(tag, format(message, args)); }
}
