/*
 * Handles the selectidp result after the user picks a conflicting player to bind to. On success
 * the conflict provider is added to the new player's provider map. The player is then saved, made
 * current, and the stored conflict is cleared. The profile is uploaded before reporting only when
 * an adapter exists for that provider type.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

import java.util.ArrayList

/**
 * selectidp API 결과 처리 핸들러. 충돌 유저 선택하여 바인딩 처리.
 */
internal class SelectConflictBindHandler(private val conflictProviderInfo: AuthV4.ProviderInfo, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener): (ResultAPI, SelectIdp, AuthV4.PlayerInfo) -> Unit {

    override fun invoke(resultApi: ResultAPI, selectIdp: SelectIdp, newPlayerInfo: AuthV4.PlayerInfo) {
        if (resultApi.isSuccess) {
            newPlayerInfo.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, newPlayerInfo.serialize())
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = newPlayerInfo
            AuthV4Impl.recentConflictPlayerInfo = null
            // A null adapter skips the upload, and sign-in is reported at once.
            val provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
            if (provider != null) {
                AuthV4Impl.uploadProfile(newPlayerInfo, provider) {
                    AuthV4Impl.onSignInFinish(resultApi, newPlayerInfo, fApiName, listener)
                }
            } else {
                AuthV4Impl.onSignInFinish(resultApi, newPlayerInfo, fApiName, listener)
            }
        } else {
            // Blacklist is matched on errorCode here, while the connect handler checks code. The
            // dialog's result is reported with a null player.
            if (resultApi.errorCode == ResultAPI.BLACKLIST) {
                AuthV4Network.showBlacklistDialog(selectIdp.response, resultApi, object : AuthV4.AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                        AuthV4Impl.isInProgressSign = false
                        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                    }
                })
            } else {
                // Other failures report newPlayerInfo and do not touch isInProgressSign here. The
                // success path does not touch it either.
                AuthV4Impl.onSignInFinish(resultApi, newPlayerInfo, fApiName, listener)
            }
        }
    }
}
