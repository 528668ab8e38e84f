/*
 * Lets a ResultAPI be thrown as an exception: the message comes from the result, an optional cause
 * is kept, and iapResult holds the full result.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

class IAPException @JvmOverloads constructor(result: ResultAPI, e: Exception? = null) :
    Exception(result.message, e) {
    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String) : this(
        ResultAPI(
            resultCode,
            code,
            resultMsg
        )
    )

    var iapResult: ResultAPI
        internal set

    /**
     * The cause's toString() becomes the result message.
     */
    constructor(resultCode: Int, code: ResultAPI.Code, e: Exception) : this(
        ResultAPI(
            resultCode,
            code,
            e.toString()
        ), e
    )

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, e: Exception) : this(
        ResultAPI(
            resultCode,
            code,
            resultMsg
        ), e
    )

    init {
        iapResult = result
    }
}
