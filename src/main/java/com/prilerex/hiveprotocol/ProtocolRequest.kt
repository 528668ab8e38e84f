package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * One platform request: the JSON body its fields are collected in and the core request it is sent
 * as. Subclasses set the URL in toCoreRequest() before calling super, and read their answer in
 * toResponse().
 */
open class ProtocolRequest {
    val jsonBody: JSONObject = JSONObject()

    val coreRequest: Request = Request().apply { contentType = Request.ContentType.JSON }

    /** The body is taken from [jsonBody] as it stands now, so call this after the last setParam. */
    open fun toCoreRequest(): Request {
        coreRequest.body = jsonBody.toString().toByteArray()
        return coreRequest
    }

    open fun toResponse(coreResponse: Response) {
    }

    override fun toString(): String = "${javaClass.simpleName}$coreRequest"
}
