/*
 * Runs on the main looper after a guest blacklist dialog closes. It logs the original sign-in
 * result under the handler's API name, then passes the dialog's result and the held player info to
 * the sign-in listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class GuestMaintenanceRunnable(
    private val owner: GuestBlacklistListener,
    private val result: ResultAPI
) : Runnable {

    override fun run() {
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            owner.outer.fApiName,
            owner.resultApi.toString()
        )
        owner.outer.listener.onAuthV4SignIn(result, owner.playerInfo)
    }
}
