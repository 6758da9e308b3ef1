// Stand-in for the adorsys secure storage library's SecurePreferences (not served here): the
// members this app calls. Values are kept in memory for the life of the process.
package de.adorsys.android.securestoragelibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecurePreferences {

    private static final Map<String, String> values = new ConcurrentHashMap<>();

    private SecurePreferences() {
    }

    public static void setValue(String key, String value) {
        values.put(key, value);
    }

    public static String getStringValue(String key, String defValue) {
        return values.getOrDefault(key, defValue);
    }

    public static void clearAllValues() {
        values.clear();
    }
}
