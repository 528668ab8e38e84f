/*
 * Handles the server reply to a provider disconnect as a callable that takes the result and the
 * Disconnect response. On success it drops the provider from the local player info, persists and
 * publishes that info, then logs out of the provider before finishing. On a blacklist error it
 * shows the blacklist dialog first, and any other failure finishes at once. Each path clears
 * AuthV4Impl.isInProgressSign before calling AuthV4Impl.onDisconnectFinish with the API name and
 * listener.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Disconnect
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

internal class DisconnectCallback(private val localPlayerInfo: AuthV4.PlayerInfo,
                                  private val providerType: AuthV4.ProviderType,
                                  private val fApiName: String,
                                  private val listener: AuthV4.AuthV4DisconnectListener) : (ResultAPI, Disconnect) -> Unit {


    override fun invoke(resultApi: ResultAPI, disconnect: Disconnect) {

        if (resultApi.isSuccess) {

            // remove the provider info and store the player info again
            localPlayerInfo.providerInfoData.remove(providerType)
            // The player info is saved before the provider logout, so what is stored no longer
            // lists the provider regardless of how the logout turns out.
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, localPlayerInfo.serialize())
            Property.INSTANCE.writeProperties()

            AuthV4Impl.playerInfo = localPlayerInfo

            // Provider logout
            val iProvider: AuthV4ProviderAdapter? = AuthV4ProviderAdapter.getInstance(providerType)
            // An unknown provider type ends with an INVALID_PARAM result, even though the server
            // call succeeded and the local data was already updated.
            if (iProvider == null) {
                LoggerImpl.w(AuthV4.TAG, "[disconnect] this provider type is invalid. : " + providerType)
                AuthV4Impl.isInProgressSign = false
                val apiResult = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType,
                        "[disconnect] this provider type is invalid. : " + providerType)
                AuthV4Impl.onDisconnectFinish(apiResult, fApiName, listener)
                return
            }

            iProvider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    AuthV4Impl.isInProgressSign = false
                    // The listener gets the server's disconnect result; the logout result passed
                    // into this method is not consulted.
                    AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
                }
            })

        } else {
            if (resultApi.errorCode == ResultAPI.BLACKLIST) AuthV4Network.showBlacklistDialog(disconnect.response, resultApi, listener = object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceMsgList: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                    AuthV4Impl.isInProgressSign = false
                    AuthV4Impl.onDisconnectFinish(result, fApiName, listener)
                }
            }) else {
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
            }
        }
    }

}
