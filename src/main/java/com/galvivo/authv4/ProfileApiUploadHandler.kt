/*
 * Converts a finished Upload request's response into a ResultAPI and hands both the result and the
 * request to the callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.ResultAPI

internal class ProfileApiUploadHandler(private val callback: (result: ResultAPI, reqUpload: Upload) -> Unit): (Upload) -> Unit {
    override fun invoke(reqUpload: Upload) {
        val apiResult = AuthV4Network.toResultAPI(reqUpload.response)
        callback(apiResult, reqUpload)
    }
}
