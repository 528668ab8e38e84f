/*
 * Passes HiveGraph.toResultAPI of the GuestLogin response, then the GuestLogin itself, to the
 * stored callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin

internal class HiveGraphRequestGuestLoginCallback(
    private val callback: (Any?, Any?) -> Unit
) : (GuestLogin) -> Unit {
    override fun invoke(it: GuestLogin) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
