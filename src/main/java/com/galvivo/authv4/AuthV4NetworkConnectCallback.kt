/*
 * Converts a finished Connect request into a result and hands it, with the request, to the
 * caller's callback. When the server reports a conflicting player, a PlayerInfo is built from the
 * response data and passed along too. A parse failure is logged and turns the result into a
 * conflict-handling failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4NetworkConnectCallback(private val callback: (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit) : (Connect) -> Unit {

    override fun invoke(it: Connect) {
        var result = AuthV4Network.toResultAPI(it.response)

        var playerInfo: AuthV4.PlayerInfo? = null
        // Only the conflict code carries player data; any other code, success included, leaves
        // playerInfo null.
        if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
            try {
                it.response.data?.let {
                    val info = AuthV4.PlayerInfo()

                    info.playerId = it.getLong("player_id")
                    val providerUserId = it.getString("idp_user_id")

                    val idpId = it.getString("idp_id")

                    val providerType = AuthV4.ProviderType.getProviderType(idpId)

                    providerType?.let {
                        // An unrecognised idp_id yields a null type, so the player is still
                        // returned but with no provider entry.
                        info.providerInfoData.put(providerType, AuthV4.ProviderInfo(providerType, providerUserId))
                    }
                    // Assigned only after every field is read, so an exception above leaves
                    // playerInfo null.
                    playerInfo = info
                }
            } catch (e: Exception) {
                val msg = "ResponseAuthConnect Exception: ${e}\n${it}"
                LoggerImpl.w(AuthV4.TAG, msg)
                LoggerImpl.wR(AuthV4.TAG, "ResponseAuthConnect Exception: ${e}")
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invaild CONFLICT_PLAYER data: $msg")
            }
        }

        callback(result, it, playerInfo)
    }
}
