/*
 * After a provider profile fetch, uploads the provider's profile image and nickname for the given
 * player and reports the upload result through the callback. The upload runs only when the fetch
 * succeeded, the provider is still logged in and an image URL is present. Otherwise the fetch
 * result itself goes to the callback.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.Upload
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class UploadProfileListener(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (resultAPI: ResultAPI) -> Unit
) : AuthV4ProviderAdapter.ProviderGetProfileListener {
    override fun onProviderGetProfileListener(result: ResultAPI) {
        val profileImage = provider.userProfileImage
        // A null name is sent as an empty string, so a missing nickname alone does not skip the
        // upload.
        val nickname = provider.userName ?: ""
        if (result.isSuccess && provider.isLogIn && !profileImage.isNullOrBlank()) {
            AuthV4Network.ProfileApi.upload(
                playerInfo = playerInfo,
                providerType = provider.idpType,
                profileImageUrl = profileImage,
                profileName = nickname
            ) { resultAPI: ResultAPI, _: Upload ->
                LoggerImpl.d("[${provider.idpType}] uploadProfile: $resultAPI")
                callback(resultAPI)
            }
        } else {
            LoggerImpl.w("[${provider.idpType}] uploadProfile ignored: $result")
            callback(result)
        }
    }
}
