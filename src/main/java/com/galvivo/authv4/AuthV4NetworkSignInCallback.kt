/*
 * Converts a SignIn response into a ResultAPI and, on success, a new PlayerInfo built from the
 * player_id field, the Authorization header and the stored DID. The callback is called once in
 * every case.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class AuthV4NetworkSignInCallback(private val callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit) :
    (SignIn) -> Unit {
    override fun invoke(it: SignIn) {
        var result = AuthV4Network.toResultAPI(it.response)
        var playerInfo: AuthV4.PlayerInfo? = null

        // On a failed response playerInfo stays null and the converted result is passed as is.
        if (it.response.isSuccess) {
            val newPlayerInfo = AuthV4.PlayerInfo()
            try {
                // playerInfo is assigned only after apply completes, so a throw on any field
                // leaves it null and the result becomes an AuthV4InvalidResponseData failure.
                playerInfo = newPlayerInfo.apply {
                    playerId = it.response.data?.getLong("player_id")
                        ?: throw Exception("player id is empty")
                    playerToken = it.response.header["Authorization"]
                        ?: throw Exception("player token is empty")
                    // A missing DID becomes an empty string instead of failing sign-in.
                    did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                }
            } catch (e: Exception) {
                val message = "ResponseAuthSignIn Exception: $e\n$it"
                LoggerImpl.w(message)
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data. $message"
                )
            }
        }
        callback(result, it, playerInfo)
    }
}
