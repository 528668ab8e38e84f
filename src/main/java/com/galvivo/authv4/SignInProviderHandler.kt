/*
 * Completes sign-in through an identity provider. On success, the returned player becomes current
 * and is persisted when it serializes. Its profile is then uploaded with the provider before
 * sign-in finishes. A blacklist error shows a dialog, and once it closes sets the current player
 * and finishes with the original error. An invalid session signs out first and reports the error
 * without a player. Other failures set the current player to whatever came back, null included,
 * and finish with the error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class SignInProviderHandler(
    val provider: AuthV4ProviderAdapter,
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener
) : Function3<ResultAPI, SignInIdp, AuthV4.PlayerInfo?, Unit> {
    override fun invoke(resultApi: ResultAPI, signInIdp: SignInIdp, playerInfo: AuthV4.PlayerInfo?) {
        // Here the current player is set before serializing, so it changes even if serialization
        // returns null.
        if (resultApi.isSuccess && playerInfo != null) {
            AuthV4Impl.playerInfo = playerInfo
            val value = playerInfo.serialize()
            if (value != null) {
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, value)
                Property.INSTANCE.writeProperties()
            }
            // The upload's result is ignored: sign-in finishes with the original success result
            // whether or not the upload succeeded.
            AuthV4Impl.uploadProfile(playerInfo, provider) { result ->
                AuthV4Impl.onSignInFinish(
                    resultApi,
                    playerInfo,
                    fApiName,
                    listener
                )
            }
        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(signInIdp.response, resultApi,
                object : AuthV4.AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                        // The current player changes only after the dialog closes; while it is
                        // shown, this handler has not touched it.
                        AuthV4Impl.playerInfo = playerInfo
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
            // Unlike the guest and player handlers, a failure here keeps the returned player,
            // which may be null, instead of clearing it.
            AuthV4Impl.playerInfo = playerInfo
            AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
        }
    }
}
