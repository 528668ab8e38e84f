/*
 * Relays a provider's login outcome into sign-in. A failed login goes straight to
 * AuthV4Impl.onSignInFinish with no player. A successful one continues to
 * AuthV4Impl.internalSignInProvider, unless the provider's user id is missing, which ends sign-in
 * with a fixed failure. The adapter, api name and listener given at construction are passed
 * through unchanged, so the finish callback reaches the original caller.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class SignInProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        when (result.isSuccess) {
            true -> {
                //실제 SignIn 처리
                val userId = provider.userId
                // A blank id such as "  " counts as missing too, so it ends with
                // AuthV4ResponseFailProviderUserID rather than reaching internalSignInProvider.
                when (userId.isNullOrBlank()) {
                    true -> {
                        // userId 가 없으면 치명적 오류.
                        AuthV4Impl.onSignInFinish(
                            result = ResultAPI(
                                responseCode = ResultAPI.RESPONSE_FAIL,
                                code = ResultAPI.Code.AuthV4ResponseFailProviderUserID,
                                message = "idp user id is empty."
                            ),
                            playerInfo = null,
                            fApiName = apiName,
                            listener = listener
                        )
                    }
                    else -> {
                        AuthV4Impl.internalSignInProvider(
                            provider = provider,
                            fApiName = apiName,
                            listener = listener
                        )
                    }
                }
            }
            else -> {
                // The provider's own failure result is forwarded as it is, so the caller sees its
                // original code and message.
                AuthV4Impl.onSignInFinish(
                    result = result,
                    playerInfo = null,
                    fApiName = apiName,
                    listener = listener
                )
            }
        }
    }
}
