/*
 * Relays an UndefinedRequest to the stored callback as HiveGraph.toResultAPI of its response,
 * followed by the request object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UndefinedRequest

internal class HiveGraphRequestUndefinedRequestCallback(
    private val callback: (Any?, Any?) -> Unit
) : (UndefinedRequest) -> Unit {
    override fun invoke(it: UndefinedRequest) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
