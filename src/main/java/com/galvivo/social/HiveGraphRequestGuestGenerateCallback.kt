/*
 * Calls the stored two-argument callback with HiveGraph.toResultAPI of the GuestGenerate response,
 * followed by the GuestGenerate itself.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate

internal class HiveGraphRequestGuestGenerateCallback(
    private val callback: (Any?, Any?) -> Unit
) : (GuestGenerate) -> Unit {
    override fun invoke(it: GuestGenerate) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
