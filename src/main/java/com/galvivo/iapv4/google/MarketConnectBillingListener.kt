/*
 * Reacts to the Play Billing connection setup. On success it records which subscription features
 * the device supports. If the store is not yet initialized, it then queries one-time and
 * subscription product details and answers the caller once both queries have reported. A failed
 * setup or a lost connection clears PlayStore.isInitialized and reports RESPONSE_FAIL with
 * IAPV4PlayStoreSetupFail. When the store is already initialized it reports success at once and
 * runs no queries.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl

class MarketConnectBillingListener(private val listener: IAPV4MarketInfoListener, private val iapTypeList: ArrayList<IAPV4Type>): BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        LoggerImpl.i(null, "[HiveIAP] PlayStore setup finished")
        var response = billingResult.responseCode
        if (response != BillingClient.BillingResponseCode.OK) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: $response")
            PlayStore.isInitialized = false
            val msg = "[HiveIAP] PlayStore Start Setup Error"
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreSetupFail, msg), iapTypeList)
            return
        }

        // Feature flags are refreshed on every successful setup, even when the product queries
        // below are skipped.
        if (PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK) {
            PlayStore.bSupportSubs = true
        } else {
            PlayStore.bSupportSubs = false
        }

        if (PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).responseCode == BillingClient.BillingResponseCode.OK) {
            PlayStore.bSupportSubsUpdate = true
        } else {
            PlayStore.bSupportSubsUpdate = false
        }

        PlayStore.billingClient.isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION)

        if (!PlayStore.isInitialized) {
            // Shared by both product queries; answers the caller once the second one has reported.
            val mergedListener = object:IAPV4MarketInfoListener {
                // Null until the first query reports; that first result is only stored and never
                // forwarded on its own.
                internal var mergedresult: ResultAPI? = null
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                    // On the second report, a successful second result wins; otherwise the stored
                    // first result is sent. So the caller gets success if either query succeeded.
                    // If the first is OK and the second fails, the first OK result is sent. If the
                    // first fails and the second is OK, the second is sent.
                    if (mergedresult != null) {
                        var response = mergedresult!!
                        if (result.isSuccess) {
                            response = result
                        }
                        listener.onIAPV4MarketInfo(response, iapTypeList)
                    } else {
                        mergedresult = result
                    }
                }
            }
            // The configured ids are copied into new lists before being handed to the queries.
            val skuStringList = ArrayList<String>()
            for (s in PlayStore.market.marketPidList) {
                skuStringList.add(s)
            }
            PlayStore.getConsumableProuducts(skuStringList, mergedListener)

            val skuSubStringList = ArrayList<String>()
            if (PlayStore.market.marketSubscriptionPidList.isNotEmpty()) {
                for (s in PlayStore.market.marketSubscriptionPidList) {
                    skuSubStringList.add(s)
                }
                // Both branches make the same call, so the subscription query runs even with an
                // empty id list; without it the merged listener would never get its second report.
                PlayStore.getSubscriptionProuducts(skuSubStringList, mergedListener)
            } else {
                PlayStore.getSubscriptionProuducts(skuSubStringList, mergedListener)
            }

            LoggerImpl.i(null, "[HiveIAP] PlayStore Setup successful. Querying inventory.")
        } else {
            LoggerImpl.i(null, "[HiveIAP] PlayStore was isInitialized, skip.")
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] PlayStore success (skip)"), iapTypeList)
        }
    }

    /**
     * Reports failure through the same listener, so a disconnect after setup can reach the caller
     * as a further callback.
     */
    override fun onBillingServiceDisconnected() {
        LoggerImpl.i(null, "[HiveIAP] PlayStore helper been disposed.")
        PlayStore.isInitialized = false
        val msg = "[HiveIAP] PlayStore helper been disposed"
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreSetupFail, msg), iapTypeList)
    }

}
