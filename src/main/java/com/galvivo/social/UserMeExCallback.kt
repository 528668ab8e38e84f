/*
 * Turns a finished UserMeEx request into the caller's callback arguments: the converted result,
 * the request itself, and a profile that is built only when the response succeeded and is null
 * otherwise.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeExCallback(
    private val callback: (Any?, UserMeEx, SocialHive.ProfileHive?) -> Unit,
) : (UserMeEx) -> Unit {
    override fun invoke(it: UserMeEx) {
        val hive = if (it.response.isSuccess) {
            HiveGraph.toProfileHive(it.response.contentJSONObject).apply {
                // The vid comes from stored account properties, not from the response JSON.
                vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            }
        } else {
            null
        }
        val responseAPI = HiveGraph.toResultAPI(it.response)
        callback(responseAPI, it, hive)
    }
}
