/*
 * Handles the profile fetched after an account connect. On success, when the first returned
 * profile belongs to the local player, its name and image URL are copied into the local player.
 * The player is then serialized, persisted and made the current player. Whatever the outcome, the
 * original connect result and any conflicting player are logged and reported to the connect
 * listener on the main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class ConnectFinishProfileListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?,
    private val conflictPlayer: AuthV4.PlayerInfo?
) : AuthV4.AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (result.isSuccess && profileInfoList != null) {
            val serverProfile = profileInfoList[0]

            // The profile is applied only when its player id matches the local player, so a
            // profile for another player leaves stored and current state untouched.
            if (localPlayerInfo.playerId == serverProfile.playerId) {
                localPlayerInfo.playerName = serverProfile.playerName
                localPlayerInfo.playerImageUrl = serverProfile.playerImageUrl
                val serialize = localPlayerInfo.serialize()
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialize)
                Property.INSTANCE.writeProperties()
                AuthV4Impl.playerInfo = localPlayerInfo
            }
        }

        // Posted even when the profile fetch failed, so the connect listener always hears the
        // result, and always on the main looper.
        AuthV4Impl.mainLooperHandler.post(object : Runnable {
            override fun run() {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener?.onAuthV4Connect(result, conflictPlayer)
            }
        })
    }
}
