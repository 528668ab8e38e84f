/*
 * Wraps a callback so that each SaveDataDelete is passed on with HiveGraph.toResultAPI of its
 * response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDelete

internal class SaveDataDeleteCallback(private val callback: (Any?, SaveDataDelete) -> Unit) : (SaveDataDelete) -> Unit {
    override fun invoke(it: SaveDataDelete) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
