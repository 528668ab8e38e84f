/*
 * Handles the result of a session fetch before opening a player's profile. A failure is posted to
 * listener on the main looper and ends the call. A success with a non-blank hiveSession saves both
 * session strings through Property and writes them out. Every non-failure result then calls
 * AuthV4Impl.internalShowProfile with the stored localPlayerInfo and playerId.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class ProfileResultHandler(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener,
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val playerId: Long
) : (ResultAPI, GetSession, String, String) -> Unit {
    override operator fun invoke(
        resultApi: ResultAPI,
        getSession: GetSession,
        hiveSession: String,
        memberSession: String
    ) {
        when {
            resultApi.isFailure -> {
                // GetSession fail
                AuthV4Impl.mainLooperHandler.post(object : Runnable {
                    override fun run() {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                        listener.onAuthV4ShowProfile(resultApi)
                    }
                })
                return
            }
            resultApi.isSuccess && hiveSession.isNotBlank() -> {
                // GetSession success
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }
        }

        // internal showProfile 호출
        AuthV4Impl.internalShowProfile(fApiName, HiveActivity.recentActivity, localPlayerInfo, playerId, listener)
    }
}
