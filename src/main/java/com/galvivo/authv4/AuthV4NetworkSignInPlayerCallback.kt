/*
 * Fills the provider links of an existing PlayerInfo from a SignInPlayer response and passes it,
 * with the converted ResultAPI, to the callback. The playerInfo given at construction is mutated
 * in place and handed on in every case, even when the result is a failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.HashMap

internal class AuthV4NetworkSignInPlayerCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit
) : (SignInPlayer) -> Unit {
    override fun invoke(it: SignInPlayer) {
        var result = AuthV4Network.toResultAPI(it.response)
        if (it.response.isSuccess) {
            try {
                it.response.data?.let { data ->
                    playerInfo.providerInfoData = HashMap()
                    val size = data.length()
                    for (i in 0 until size) {
                        try {
                            val providerInfo = data.getJSONObject(i)
                            val playerId = providerInfo.getLong("player_id")
                            val userId = providerInfo.getString("idp_user_id")
                            val type = providerInfo.getString("idp_id")
                            val pt = AuthV4.ProviderType.getProviderType(type)
                            // An entry is kept only if its player_id equals playerInfo.playerId,
                            // its type maps and is neither GUEST nor AUTO, and its user id is not
                            // blank or "-1"; for example player_id 7 against playerId 8 is
                            // skipped.
                            if (playerInfo.playerId != playerId || pt == null || pt == AuthV4.ProviderType.GUEST || pt == AuthV4.ProviderType.AUTO || userId.isBlank() || "-1" == userId) continue
                            playerInfo.providerInfoData?.put(pt, AuthV4.ProviderInfo(pt, userId))
                        } catch (e: Exception) {
                            // A bad entry is logged with the whole array and skipped; the
                            // remaining entries are still read.
                            LoggerImpl.w("invaild provider info. : ${data.toString(4)}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached only by errors outside the per-entry catch; the result becomes
                // AuthV4InvalidResponseData but playerInfo is still passed.
                val message = "ResponseAuthSignInPlayer Exception: $e\n$signInPlayer"
                LoggerImpl.w(message)
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data: $message"
                )
            }
        }
        callback(result, it, playerInfo)
    }
}
