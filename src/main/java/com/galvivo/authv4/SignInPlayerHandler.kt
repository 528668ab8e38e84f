/*
 * Completes sign-in of a chosen player. On success, the response player is persisted when it
 * serializes and made current. An AuthV4ProviderAdapter instance is then requested for each of its
 * provider keys, and sign-in finishes. Invalid-session handling matches the guest flow. After the
 * blacklist dialog closes, sign-in finishes with the original error result and the constructor's
 * player.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class SignInPlayerHandler(
    val playerInfo: AuthV4.PlayerInfo,
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener
) : Function3<ResultAPI, SignInPlayer, AuthV4.PlayerInfo, Unit> {
    /**
     * Two players are in play: the current player is set from responsePlayerInfo, while
     * onSignInFinish is always given the playerInfo passed to the constructor.
     */
    override fun invoke(resultApi: ResultAPI, signInPlayer: SignInPlayer, responsePlayerInfo: AuthV4.PlayerInfo) {
        if (resultApi.isSuccess) {
            val value: String? = responsePlayerInfo.serialize()
            // A null serialization leaves the stored value unchanged, but the response player
            // still becomes current.
            if (value != null) {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, value)
                Property.INSTANCE.writeProperties()
            }
            AuthV4Impl.playerInfo = responsePlayerInfo
            // The adapters' return values are discarded; only the getInstance call for each
            // provider key matters here.
            AuthV4Impl.playerInfo?.providerInfoData?.keys?.forEach { idp ->
                AuthV4ProviderAdapter.getInstance(idp)
            }
            AuthV4Impl.onSignInFinish(
                resultApi,
                playerInfo,
                fApiName,
                listener
            )

        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(signInPlayer.response, resultApi,
                object : AuthV4.AuthV4MaintenanceListener {
                    // The dialog's own result and maintenance info are ignored; the listener gets
                    // the original blacklist result.
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                        AuthV4Impl.onSignInFinish(
                            resultApi,
                            playerInfo,
                            fApiName,
                            listener
                        )
                    }
                })
        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener{
                override fun onAuthV4SignOut(result: ResultAPI) {
                    listener.onAuthV4SignIn(resultApi, null)
                }
            })
        } else {
            // The current player is cleared, yet the constructor's player is still passed to
            // onSignInFinish.
            AuthV4Impl.playerInfo = null
            AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
        }
    }
}
