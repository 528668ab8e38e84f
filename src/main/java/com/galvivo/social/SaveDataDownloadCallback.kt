/*
 * Wraps a callback so that each SaveDataDownload it receives is passed on with
 * HiveGraph.toResultAPI of its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataDownload

internal class SaveDataDownloadCallback(private val callback: (Any?, SaveDataDownload) -> Unit) : (SaveDataDownload) -> Unit {
    override fun invoke(it: SaveDataDownload) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
