/*
 * Wraps a caller's setup listener. It clears the in-progress flag. On success it marks setup done,
 * enables analytics transfer, tells the lifecycle which providers are configured and, outside the
 * age gate, starts trackers with the stored DID. It then posts the result to the main-looper
 * handler to be logged and forwarded.
 */
package com.galvivo.authv4

import com.prilerex.hivecore.Configuration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList

internal class SetupResultListener(
    private val fApiName: String,
    private val setupListener: AuthV4.AuthV4SetupListener?
): AuthV4.AuthV4SetupListener {
    override fun onAuthV4Setup(
        result: ResultAPI,
        isAutoSignIn: Boolean,
        did: String?,
        providerTypeList: ArrayList<AuthV4.ProviderType>?
    ) {
        // This is cleared on failure too, so a failed setup can be tried again.
        AuthV4Impl.isInProgressSetup = false
        if (result.isSuccess()) {
            AuthV4Impl.isSetup = true

            AnalyticsImpl.setTransferReadyState(true)

            HiveLifecycle.onSetupFinished(ConfigurationImpl.getProvidersFromHiveConfig())

            // Trackers are not started for users under the age gate
            if (!ConfigurationImpl.ageGateU13) {
                AnalyticsImpl.initializeTrackers(Property.INSTANCE.getValue(AuthV4Keys.DID), Configuration.analyticsId)
            }
        }

        // Posting means the caller's callback runs only after all the state above is updated.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }
}
