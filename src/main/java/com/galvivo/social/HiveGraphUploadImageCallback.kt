/*
 * Calls the wrapped callback with HiveGraph.toResultAPI of the UploadImage response, then the
 * UploadImage object itself.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UploadImage

internal class HiveGraphUploadImageCallback(
    private val callback: (Any?, Any?) -> Unit
) : (UploadImage) -> Unit {
    override fun invoke(it: UploadImage) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
