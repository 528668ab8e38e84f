/*
 * Ends a conflict-selection sign-in once the conflicting provider has logged out after a web view
 * selection error. The logout result is only logged, and the stored conflict player is cleared.
 * onSignInFinish gets a canceled result with no player and the parent's API name and listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class WebViewSelectErrorLogoutListener(
    private val parent: ConflictSelectionWebViewCallback
): AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "${parent.outer.conflictProviderType} logout: $result")
        AuthV4Impl.recentConflictPlayerInfo = null
        val message = "[selectLogin] webView select error (canceled)"
        LoggerImpl.w(AuthV4.TAG, message)
        val canceledResult = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, message)
        AuthV4Impl.onSignInFinish(canceledResult, null, parent.outer.fApiName, parent.outer.listener)
    }
}
