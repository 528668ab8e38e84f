/*
 * Turns a finished GetIdpUid response into a map from provider user id to player id. It hands the
 * map, with the result and request, to the caller's callback. The map is filled only on success.
 * Entries that fail to parse are skipped one by one, while a failure outside the loop replaces the
 * result with an invalid-data failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4NetworkGetIdpUidCallback(private val callback: (ResultAPI, GetIdpUid, Map<String, Long>) -> Unit) : (GetIdpUid) -> Unit {

    override fun invoke(it: GetIdpUid) {
        var result = AuthV4Network.toResultAPI(it.response)
        // Passed to the callback in every case: empty on a failed result, possibly partial if
        // parsing stops midway.
        val mapIdpFromProviderUid = HashMap<String, Long>()
        if (result.isSuccess) {
            try {
                LoggerImpl.d(AuthV4.TAG, "ResponseProviderFriendsList  Enter isSuccess")

                it.response.data?.let { jsonArray ->
                    val count = jsonArray.length()
                    for (i in 0 until count) {
                        // The per-element try lets one malformed entry be logged and skipped
                        // without losing the others; e.g. three entries with the second lacking
                        // player_id give a map of two.
                        try {
                            val data = jsonArray.getJSONObject(i)
                            LoggerImpl.w(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : ${data}")
                            val providerUserId = data.getString("idp_user_id")
                            val playerId = data.getLong("player_id")
                            // A repeated idp_user_id overwrites the earlier player id.
                            mapIdpFromProviderUid.put(providerUserId, playerId)

                        } catch (e: Exception) {
                            LoggerImpl.w(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : ${jsonArray}")
                            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                        }
                    }
                }?: LoggerImpl.w(AuthV4.TAG, "ResponseProviderFriendsList  data NULL ......")
            } catch (e: Exception) {
                val msg = "ResponseProviderFriendsList Exception: ${e}\n${it.response}"
                LoggerImpl.w(AuthV4.TAG, msg)
                LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: ${e}")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild ProviderFriendsList data: $msg")
            }finally {
                LoggerImpl.d(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: ${mapIdpFromProviderUid}")
            }
        }

        callback(result, it, mapIdpFromProviderUid)
    }
}
