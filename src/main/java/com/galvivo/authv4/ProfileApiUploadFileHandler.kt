/*
 * Converts an UploadFile reply into a ResultAPI and passes it to the callback along with the
 * request, which still carries its full response.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.galvivo.ResultAPI

internal class ProfileApiUploadFileHandler(private val callback: (result: ResultAPI, reqUploadFile: UploadFile) -> Unit): (UploadFile) -> Unit {
    override fun invoke(reqUploadFile: UploadFile) {
        val apiResult = AuthV4Network.toResultAPI(reqUploadFile.response)
        callback(apiResult, reqUploadFile)
    }
}
