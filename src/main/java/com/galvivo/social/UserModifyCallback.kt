/*
 * Passes a finished UserModify request to the caller along with its response converted by
 * HiveGraph.toResultAPI.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify

internal class UserModifyCallback(
    private val callback: (Any?, UserModify) -> Unit,
) : (UserModify) -> Unit {
    override fun invoke(it: UserModify) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
