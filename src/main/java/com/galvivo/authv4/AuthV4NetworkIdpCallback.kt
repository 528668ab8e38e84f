/*
 * Turns an Idp response into the list of provider types it names and passes that list, the
 * converted ResultAPI and the raw response to the callback. Entries are read only when the
 * response succeeded and carries data.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Idp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class AuthV4NetworkIdpCallback(private val callback: (ResultAPI, Idp, ArrayList<AuthV4.ProviderType>) -> Unit) :
    (Idp) -> Unit {
    override fun invoke(it: Idp) {
        // Stays empty on failure or missing data, but the callback is still called with it.
        val providerTypes = ArrayList<AuthV4.ProviderType>()
        if (it.response.isSuccess) {
            val data = it.response.data
            if (data != null) {
                val size = data.length()
                for (i in 0 until size) {
                    // A malformed entry is logged and skipped, and the remaining entries are still
                    // read.
                    try {
                        val providerInfo = data.getJSONObject(i)
                        val providerId = providerInfo.getString("idp_id")
                        val providerType = AuthV4.ProviderType.getProviderType(providerId)
                        // Ids that getProviderType cannot map return null and are dropped without
                        // any log.
                        if (providerType != null) {
                            providerTypes.add(providerType)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invaild provider info. : $data")
                    }
                }
            }
        }
        callback(AuthV4Network.toResultAPI(it.response), it, providerTypes)
    }
}
