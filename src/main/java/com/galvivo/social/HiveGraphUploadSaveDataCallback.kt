/*
 * On invoke, gives the stored callback HiveGraph.toResultAPI of the SaveDataUpload's response,
 * then that SaveDataUpload instance.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataUpload

internal class HiveGraphUploadSaveDataCallback(
    private val callback: (Any?, Any?) -> Unit
) : (SaveDataUpload) -> Unit {
    override fun invoke(it: SaveDataUpload) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
