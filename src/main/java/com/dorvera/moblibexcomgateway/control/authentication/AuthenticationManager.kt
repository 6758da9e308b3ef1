package com.dorvera.moblibexcomgateway.control.authentication

import android.content.Context
import android.util.Log

import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult

import java.util.UUID

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AuthenticationManager {

    private val LOG_TAG = AuthenticationManager::class.java.simpleName
    private var uniqueId: String? = null
    var authToken: String? = null
    const val authTokenId = "X-ExComGw-Auth-Token"

    /**
     * An authentication performed through the ExComGw will return an authentication token stored
     * in an HTTP header with the X-ExComGw-Auth-Token tag. Such value is sent as a header
     * with the logout and denied capabilities requests towards the ExComGw.
     */
    enum class TypeOfRequest(val uri: String) {
        LOGIN("ExComGw/login"),
        LOGOUT("ExComGw/logout"),
        GET_DENIED_CAPABILITIES("ExComGw/denyCapabilities")
    }

    /**
     * Synchronized.
     * ```
     *
     * A Unique ID is read from shared preferences.
     * Note: a new unique id is generated if no one was found and stored in the shared preferences.
     *
     * \param context The Android application context.
     */
    @Synchronized
    fun id(context: Context): String {

        // The id is cached in memory after the first lookup. The preferences file name and the key
        // are both PREF_UNIQUE_ID.
        if (uniqueId == null) {
            val sharedPrefId = "PREF_UNIQUE_ID"
            val sharedPreferences = context.getSharedPreferences(
                sharedPrefId, Context.MODE_PRIVATE)
            uniqueId = sharedPreferences.getString(sharedPrefId, null)
            if (uniqueId == null) {
                // The new UUID is saved with apply(), which writes asynchronously, while the
                // cached copy is returned at once. This keeps the id stable for later calls in
                // this process.
                uniqueId = UUID.randomUUID().toString()
                val editor = sharedPreferences.edit()
                editor.putString(sharedPrefId, uniqueId)
                editor.apply()
            }
        }
        return uniqueId!!
    }

    /**
     * Synchronized.
     * ```
     *
     * Every time this function is called a new authentication process towards the remote
     * ExComGw is performed.
     *
     * \param context: The Android application context.
     * \param username: User's username.
     * \param password: User's password.
     * \param completion: A completion block called whenever the requested operation has ended.
     */
    @Synchronized fun performAuthentication(context: Context,
                              username: String,
                              password: String,
                              completion: (ECGResult<ECGConstants.Outcome, String?>) -> Unit) {

        val reqBody = JSONObject().apply {
            put("username", username)
            put("password", password)
            // deviceId ties the login to the id persisted by id().
            put("deviceId", id(context))
        }.toString()

        val request = Request.Builder()
            .url(NetworkManager.getInstance().getDefaultUrlString() + ":"
                 + NetworkManager.getInstance().getDefaultPort() + "/"
                 + TypeOfRequest.LOGIN.uri)
            .method("POST", RequestBody.create(MediaType.parse("application/json"), reqBody))
            .addHeader("Accept", "application/json")
            .build()

        NetworkManager.getInstance().performHttpRequest(request, request.method()) { result ->

            if (result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {

                // The token is read from the result's extra map under the header name. A missing
                // entry sets authToken to null even on success.
                val cookies = result.extra?.extra as MutableMap<String, String>?
                authToken = cookies?.get(authTokenId)

                completion(ECGResult(result.outcome, authToken))
            } else { /**< An error occurred while authenticating. */
                // On failure, authToken keeps its previous value.
                completion(ECGResult(result.outcome, null))
            }
        }
    }

    /**
     * Synchronized.
     * ```
     *
     * Every time this function is called a new logout request towards the remote
     * ExComGw is sent.
     *
     * \param completion: A completion block called whenever the requested operation has ended.
     */
    @Synchronized fun performLogout(completion: (ECGResult<ECGConstants.Outcome, Unit>) -> Unit) {

        // Logout posts an empty body, and the token header is added only when a token is held.
        val reqBody = ByteArray(0)

        val request = Request.Builder()
            .url(NetworkManager.getInstance().getDefaultUrlString() + ":"
                    + NetworkManager.getInstance().getDefaultPort() + "/"
                    + TypeOfRequest.LOGOUT.uri)
            .method("POST", RequestBody.create(MediaType.parse("application/json"), reqBody))
            .apply {
                authToken?.also {
                    this.addHeader(authTokenId, it)
                }
            }.build()

        NetworkManager.getInstance().performHttpRequest(request, request.method()) { result ->

            if (result.outcome.code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                // The token is dropped only after a successful logout, so a failed call leaves it
                // available for another attempt.
                authToken = null
            }

            completion(ECGResult(result.outcome, null))
        }
    }

    /**
     * Synchronized.
     * ```
     *
     * Every time this function is called a request towards the ExComGw is performed to
     * read the denied capabilities, each application mapped to its list of capabilities.
     *
     * \param completion: A completion block called whenever the requested operation has ended.
     */
    @Synchronized
    fun getDeniedCapabilities(completion: (ECGResult<ECGConstants.Outcome, HashMap<String, Array<String>>?>) -> Unit) {

        val builder = Request.Builder()
            .url(NetworkManager.getInstance().getDefaultUrlString() + ":"
                    + NetworkManager.getInstance().getDefaultPort() + "/"
                    + TypeOfRequest.GET_DENIED_CAPABILITIES.uri)
            .method("GET", null)
            .addHeader("Content-Type", "application/json")
            .apply {
                authToken?.also {
                    this.addHeader(authTokenId, it)
                }
            }
        val request = builder.build()

        NetworkManager.getInstance().performHttpRequest(request, request.method()) { result ->

            when (result.outcome.code) {
                ECGConstants.AssertMessages.ECG_SUCCESS.code -> {
                    // A missing body becomes an empty array, which JSONArray rejects, so an empty
                    // reply ends in the error outcome below.
                    val data = result.extra?.body ?: ByteArray(0)
                    val denyCapabilities = try {
                        /**< Start converting to JSON. */
                        val json = JSONArray(String(data))

                        val denyCapabilitiesMap = LinkedHashMap<String, Array<String>>()
                        for (i in 0 until json.length()) {
                            val entry = json.get(i) as JSONObject
                            // An entry without "application" is stored under an empty name, and a
                            // repeated name replaces the earlier entry. A missing "capabilities"
                            // gives an empty array.
                            val app = entry.optString("application", "")
                            val capabilities = entry.optJSONArray("capabilities") ?: JSONArray()
                            val capabilityList = ArrayList<String>()
                            for (j in 0 until capabilities.length()) {
                                capabilityList.add(capabilities.get(j) as String)
                            }
                            denyCapabilitiesMap[app] = capabilityList.toTypedArray()
                        }
                        // Copying into a HashMap drops the order of the response.
                        HashMap<String, Array<String>>(denyCapabilitiesMap)

                    } catch (e: JSONException) {
                        Log.getStackTraceString(e)
                        /**< An error occurred in case of a malformed JSON. */
                        val outcome = ECGConstants.Outcome()
                        // Malformed JSON is reported as the generic ECG_ERROR with no data, in
                        // place of the network outcome.
                        outcome.code = ECGConstants.ErrorMessages.ECG_ERROR.code
                        outcome.description = ECGConstants.ErrorMessages.ECG_ERROR.description
                        completion(ECGResult<ECGConstants.Outcome, HashMap<String, Array<String>>?>(outcome,
                            null))
                        return@performHttpRequest
                    }

                    /**< Return the found denied capabilities. */
                    completion(ECGResult(result.outcome, denyCapabilities))
                }
                // WRITE_OK never invokes completion, so the caller gets no callback for it.
                ECGConstants.AssertMessages.WRITE_OK.code -> {
                    /**< A write result is not reported. */
                }
                else -> completion(ECGResult(result.outcome, null))
            }
        }
    }
}
