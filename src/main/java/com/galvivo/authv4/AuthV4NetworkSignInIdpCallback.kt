/*
 * Converts a SignInIdp response into a ResultAPI and, on success, a PlayerInfo with player id,
 * Authorization token, stored DID and provider links. The primary provider from data is required,
 * while extra entries in response.list are optional and filtered one by one. A throw on any
 * required field leaves playerInfo null and turns the result into AuthV4InvalidResponseData.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class AuthV4NetworkSignInIdpCallback(private val callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit) :
    (SignInIdp) -> Unit {
    override fun invoke(it: SignInIdp) {
        var result = AuthV4Network.toResultAPI(it.response)
        var playerInfo: AuthV4.PlayerInfo? = null

        if (it.response.isSuccess) {
            val newPlayerInfo = AuthV4.PlayerInfo()
            try {
                playerInfo = newPlayerInfo.apply {
                    playerId = it.response.data?.getLong("player_id")
                        ?: throw Exception("player id is empty")
                    playerToken = it.response.header["Authorization"]
                        ?: throw Exception("player token is empty")
                    did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""

                    // Unlike list entries below, a missing or unmapped primary provider aborts the
                    // whole PlayerInfo.
                    val idpUserId = it.response.data?.getString("idp_user_id")
                        ?: throw Exception("invaild provider user id.")
                    val providerTypeText = it.response.data?.getString("idp_id")
                        ?: throw Exception("invaild provider type.")
                    val providerType = AuthV4.ProviderType.getProviderType(providerTypeText)
                        ?: throw Exception("invaild provider type.")
                    // The primary provider is stored before the list is read, so a list entry of
                    // the same type replaces it: primary GOOGLE "a" plus a list entry GOOGLE "b"
                    // leaves GOOGLE mapped to "b". The primary entry itself skips the GUEST, AUTO
                    // and "-1" filter.
                    providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)

                    it.response.list?.let { list ->
                        val size = list.length()
                        for (i in 0 until size) {
                            try {
                                val providerInfo = list.getJSONObject(i)
                                val userId = providerInfo.getString("idp_user_id")
                                val type = providerInfo.getString("idp_id")
                                val pt = AuthV4.ProviderType.getProviderType(type)
                                // Unmapped types, GUEST, AUTO, blank user ids and the "-1" user id
                                // never enter the map from the list.
                                if (pt == null || pt == AuthV4.ProviderType.GUEST || pt == AuthV4.ProviderType.AUTO || userId.isBlank() || "-1" == userId) continue
                                providerInfoData?.put(pt, AuthV4.ProviderInfo(pt, userId))
                            } catch (e: Exception) {
                                LoggerImpl.w("invaild provider info. : ${list.toString(4)}")
                            }
                        }
                    }

                }
            } catch (e: Exception) {
                val message = "ResponseAuthSignInIdp Exception: $e\n$it"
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
