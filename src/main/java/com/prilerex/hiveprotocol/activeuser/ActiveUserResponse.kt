package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * These endpoints answer with HTTP 200 and report their own outcome in the body's "errno" (0 is
 * success) and "error" fields. A subclass that can't read a body it was promised turns the answer
 * into a failure with setErrno/setError.
 */
open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

    /** -1 when the network failed or the body carried no errno. */
    var errno: Int = if (result.isSuccess()) contentJSONObject.optInt(HiveKeys.KEY_errno.value, -1) else -1
        @JvmName("errnoValue") get
        @JvmName("errnoAssign") set

    var error: String = if (result.isSuccess()) contentJSONObject.optString("error") else result.message ?: ""
        @JvmName("errorValue") get
        @JvmName("errorAssign") set

    fun setErrno(errno: Int) {
        this.errno = errno
    }

    fun setError(error: String) {
        this.error = error
    }

    override fun isSuccess(): Boolean = result.isSuccess() && errno == 0

    override fun toString(): String = "${super.toString()} errno=$errno error=$error"
}
