package com.dralelix.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads of a configuration's JSON: a missing key or a null object gives null.
 */
public final class JsonHelper {
    private JsonHelper() {}

    public static String getString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    public static String getOptString(JSONObject json, String key) {
        return getString(json, key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }
}
