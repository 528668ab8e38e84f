/*
 * Completes a guest sign-in response. Success with player info persists the serialized player,
 * makes it current and finishes sign-in. A blacklist error shows a dialog whose close is reported
 * through GuestBlacklistListener. An invalid session clears the in-progress flag, signs out and
 * then reports the error with no player. Any other failure clears the current player and finishes
 * with the error.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SignIn
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

internal class SignInGuestHandler(
    val fApiName: String,
    val listener: AuthV4.AuthV4SignInListener
) : Function3<ResultAPI, SignIn, AuthV4.PlayerInfo?, Unit> {
    override fun invoke(resultApi: ResultAPI, signIn: SignIn, info: AuthV4.PlayerInfo?) {
        // A success without player info is not treated as success here; it goes through the error
        // checks below.
        if (resultApi.isSuccess && info != null) {
            val value: String? = info.serialize()
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, value)
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = info
            // Sign-in finishes with a newly built ResultAPI rather than the server's result.
            AuthV4Impl.onSignInFinish(ResultAPI(), info, fApiName, listener)

        } else if (resultApi.errorCode == ResultAPI.BLACKLIST) {
            AuthV4Network.showBlacklistDialog(
                signIn.response,
                resultApi,
                GuestBlacklistListener(this, resultApi, info)
            )

        } else if (resultApi.errorCode == ResultAPI.INVALID_SESSION) {
            // The listener hears the original error only after sign-out completes, and the
            // sign-out result itself is ignored.
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener{
                override fun onAuthV4SignOut(result: ResultAPI) {
                    listener.onAuthV4SignIn(resultApi, null)
                }
            })

        } else {
            AuthV4Impl.playerInfo = null
            AuthV4Impl.onSignInFinish(resultApi, info, fApiName, listener)
        }
    }
}
