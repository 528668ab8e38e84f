package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import org.json.JSONObject

/**
 * The base of every request's answer: the network [result], the response headers and the body
 * as JSON. Callers use both the property and the call form of the state and of the body, so both
 * exist; subclasses that judge success by the body override isSuccess().
 */
open class ProtocolResponse(coreResponse: Response) {

    val result: Result = coreResponse.result

    val httpStatusCode: Int = coreResponse.httpStatusCode

    val header: MutableMap<String, String> = coreResponse.getHeader()

    /** The body parsed as a JSON object; empty when there is no body or it is not an object. */
    val contentJSONObject: JSONObject = try {
        coreResponse.content?.let { JSONObject(it.toString(Charsets.UTF_8)) } ?: JSONObject()
    } catch (e: Exception) {
        JSONObject()
    }
        @JvmName("contentJSONObjectValue") get

    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = isSuccess()

    val isFailure: Boolean
        @JvmName("isFailureValue") get() = !isSuccess()

    fun getContentJSONObject(): JSONObject = contentJSONObject

    open fun isSuccess(): Boolean = result.isSuccess()

    fun isFailure(): Boolean = !isSuccess()

    override fun toString(): String =
        "${javaClass.simpleName}(result=$result, httpStatusCode=$httpStatusCode, content=$contentJSONObject)"
}
