/*
 * Passes a finished WallWrite request to the caller along with its response converted by
 * HiveGraph.toResultAPI.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite

internal class WallWriteCallback(
    private val callback: (Any?, WallWrite) -> Unit,
) : (WallWrite) -> Unit {
    override fun invoke(it: WallWrite) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
