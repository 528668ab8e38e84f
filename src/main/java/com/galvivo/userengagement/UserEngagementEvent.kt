package com.galvivo.userengagement

import android.net.Uri
import org.json.JSONObject

/**
 * One deep link handed to Promotion.processURI, e.g. "interwork://hive/promotioncoupon?couponid=7":
 * scheme "interwork", host "hive" (an SDK action) or "game" (passed on to the game), path the
 * action, query its parameters.
 */
class UserEngagementEvent(uri: String) {

    enum class ValidationResult { OK, INVALID_URI, EMPTY_SCHEME, EMPTY_HOST }

    val scheme: String?
    val host: String?
    val path: String?
    val query: String?
    val hashMapQuery: HashMap<String, String> = HashMap()
    val validationResult: ValidationResult

    init {
        val parsed: Uri? = try {
            Uri.parse(uri)
        } catch (e: Exception) {
            null
        }
        scheme = parsed?.scheme
        host = parsed?.host
        path = parsed?.path
        query = parsed?.encodedQuery
        if (parsed != null && parsed.isHierarchical) {
            for (name in parsed.queryParameterNames) {
                parsed.getQueryParameter(name)?.let { hashMapQuery[name] = it }
            }
        }
        validationResult = when {
            parsed == null -> ValidationResult.INVALID_URI
            scheme.isNullOrEmpty() -> ValidationResult.EMPTY_SCHEME
            host.isNullOrEmpty() -> ValidationResult.EMPTY_HOST
            else -> ValidationResult.OK
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("scheme", scheme ?: JSONObject.NULL)
        .put("host", host ?: JSONObject.NULL)
        .put("path", path ?: JSONObject.NULL)
        .put("query", query ?: JSONObject.NULL)
        .put("validationResult", validationResult.name)

    /** The event as the engagement listener gets it: the action and its parameters. */
    fun toEventsString(): String = JSONObject()
        .put("api", path ?: "")
        .put("param", JSONObject(hashMapQuery))
        .toString()

    override fun toString(): String = toJson().toString()

    companion object {
        // The parameters of the deep link being handled, sent along with the requests it starts
        // (a sign-in, a coupon, a promotion page) until the next event clears them.
        private val queryParameters = HashMap<String, String>()

        @Synchronized
        fun setQueryParameters(parameters: HashMap<String, String>) {
            queryParameters.clear()
            queryParameters.putAll(parameters)
        }

        @Synchronized
        fun clearQueryParameters() {
            queryParameters.clear()
        }

        /** Adds the stored parameters to [json] (an existing key keeps its value); null stays null. */
        @Synchronized
        fun appendQueryParameters(json: JSONObject?): JSONObject? {
            json ?: return null
            for ((key, value) in queryParameters) {
                if (!json.has(key)) json.put(key, value)
            }
            return json
        }
    }
}
