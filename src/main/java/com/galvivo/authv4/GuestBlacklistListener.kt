/*
 * Receives the close of the blacklist dialog shown for a guest sign-in and posts a
 * GuestMaintenanceRunnable to the main looper to report the outcome.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class GuestBlacklistListener(
    val outer: SignInGuestHandler,
    val resultApi: ResultAPI,
    val playerInfo: AuthV4.PlayerInfo?
) : AuthV4.AuthV4MaintenanceListener {
    /**
     * The maintenance info list is ignored; only the dialog's result is forwarded.
     */
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.mainLooperHandler.post(GuestMaintenanceRunnable(this, result))
    }
}
