/*
 * Wraps a PlayStoreResult as an exception whose message comes from that result. The other
 * constructors build the result from a response code and message.
 */
package com.galvivo.iapv4.google

class PlayStoreException @JvmOverloads constructor(
    r: PlayStoreResult,
    cause: Exception? = null
) : Exception(r.getMessage(), cause) {
    var result: PlayStoreResult = r
        internal set

    constructor(response: Int, message: String) : this(PlayStoreResult(response, message))

    constructor(response: Int, message: String, cause: Exception) : this(PlayStoreResult(response, message), cause)
}
