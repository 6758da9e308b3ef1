/*
 * Keeps a map from VIN strings to long timestamps as one JSON string in SecurePreferences under
 * VIN_TIMESTAMP_MAP. storeVinTimestamps loads the current map, merges in the new entries and
 * writes the whole map back. Both store and load are synchronized on the object, so a merge cannot
 * interleave with another synchronized call.
 */
package app.storage

import de.adorsys.android.securestoragelibrary.SecurePreferences

import org.json.JSONObject

object VinTimestampStore {

    enum class StorageKey(private val key: String) {
        VIN_TIMESTAMP_MAP("VIN_TIMESTAMP_MAP");

        fun getKey() = key
    }

    @Synchronized
    fun storeVinTimestamps(value: Map<String, Long>) {
        // An empty map writes nothing.
        if (value.isNotEmpty()) {
            val existingVinTimestamps = loadVinTimestamps().toMutableMap()
            // every entry of value is merged into the stored map
            existingVinTimestamps += value
            SecurePreferences.setValue(StorageKey.VIN_TIMESTAMP_MAP.getKey(), JSONObject(existingVinTimestamps as Map<*, *>).toString())
        }
    }

    @Synchronized
    fun loadVinTimestamps(): Map<String, Long> {
        val existingVinTimestamps = SecurePreferences.getStringValue(StorageKey.VIN_TIMESTAMP_MAP.getKey(), null)
        return if (existingVinTimestamps != null) {
            val json = JSONObject(existingVinTimestamps)
            return parseVinTimestamps(json)
        } else {
            emptyMap()
        }
    }

    private fun parseVinTimestamps(json: JSONObject): Map<String, Long> {
        val vinTimestamps = HashMap<String, Long>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // getLong throws if a stored value isn't numeric.
            val value = json.getLong(key)
            vinTimestamps[key] = value
        }
        return vinTimestamps
    }

    fun clear() {
        SecurePreferences.clearAllValues()
    }
}
