/*
 * Completes conflict resolution after the conflicting provider logs out. The logout result is only
 * logged. The stored conflict player and the sign-in-in-progress flag are cleared. The listener
 * then always gets a success result on the main thread, even if the logout failed.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android

internal class ResolveConflictLogoutListener(
    private val conflictProviderType: AuthV4.ProviderType,
    private val listener: AuthV4.AuthV4ResolveConflictListener
): AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "[resolveConflict] $conflictProviderType logout: $result")
        AuthV4Impl.recentConflictPlayerInfo = null
        // Clearing this flag lets a new sign-in start.
        AuthV4Impl.isInProgressSign = false

        val message = "[resolveConflict] $conflictProviderType Success"
        LoggerImpl.w(AuthV4.TAG, message)
        val successResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)
        Android.runOnMainThread(Runnable { listener.onAuthV4ResolveConflict(successResult) })
    }
}
