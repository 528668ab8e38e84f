/*
 * Handles the result of a connect request that links a provider to the local player. On success it
 * stores the provider in the player's provider map, saves the serialized player through Property,
 * makes it the current player and uploads the profile before reporting. Every failure path clears
 * isInProgressSign before calling onConnectFinish. Blacklist results wait for a dialog first, and
 * conflict results store the conflicting player first.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Connect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

import java.util.ArrayList

/**
 * connect API 결과 처리 핸들러
 */
internal class ConnectResultHandler(private val provider: AuthV4ProviderAdapter, private val localPlayerInfo: AuthV4.PlayerInfo, private val fApiName: String, private val listener: AuthV4.AuthV4ConnectListener): (ResultAPI, Connect, AuthV4.PlayerInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, connect: Connect, conflictPlayerInfo: AuthV4.PlayerInfo?) {
        if (resultApi.code == ResultAPI.Code.Success) {
            localPlayerInfo.providerInfoData[provider.idpType] = provider.myProviderInfo
            // The player is saved before it becomes AuthV4Impl.playerInfo, so the stored copy
            // already holds the new provider.
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, localPlayerInfo.serialize())
            Property.INSTANCE.writeProperties()
            AuthV4Impl.playerInfo = localPlayerInfo
            // isInProgressSign is cleared only inside the upload callback, so the sign-in stays in
            // progress until the upload finishes.
            AuthV4Impl.uploadProfile(localPlayerInfo, provider) {
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
            }
        } else {
            if (resultApi.code == ResultAPI.Code.AuthV4UserInBlacklist) {
                // The result passed on comes from the dialog callback and may differ from
                // resultApi.
                AuthV4Network.showBlacklistDialog(connect.response, resultApi, object : AuthV4.AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                        AuthV4Impl.isInProgressSign = false
                        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
                    }
                })
            } else if (resultApi.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                // Only the conflict branch sets recentConflictPlayerInfo; other failures leave it
                // as it was.
                AuthV4Impl.recentConflictPlayerInfo = conflictPlayerInfo
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
            } else {
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onConnectFinish(resultApi, conflictPlayerInfo, fApiName, listener)
            }
        }
    }
}
