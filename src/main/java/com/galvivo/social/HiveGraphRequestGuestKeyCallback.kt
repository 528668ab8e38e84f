/*
 * Hands the wrapped callback HiveGraph.toResultAPI of the GuestKey's response first, then the
 * GuestKey object.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey

internal class HiveGraphRequestGuestKeyCallback(
    private val callback: (Any?, Any?) -> Unit
) : (GuestKey) -> Unit {
    override fun invoke(it: GuestKey) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
