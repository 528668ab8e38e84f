/*
 * Receives the Play Billing product-detail reply for one-time products, stores each returned item
 * in the shared PlayStore.playStoreProducts map tagged as "inapp", then reports once to the
 * listener given at construction. Every path sets PlayStore.isInitialized before calling that
 * listener: false on a non-OK response, an empty configured id list or an exception, and true
 * otherwise. Details are stored from their original JSON, so later reads of playStoreProducts
 * depend on this reply having arrived first.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl

class ConsumableSkuDetailsResponseListener(
    private val listener: IAPV4MarketInfoListener,
    private val iapTypeList: ArrayList<IAPV4Type>
) : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(
        result: BillingResult,
        list: List<SkuDetails>?
    ) {
        val response = result.responseCode
        LoggerImpl.i(null, "[HiveIAP] PlayStore Query inventory for Itemlist finished.")

        // A failed query returns before anything is stored, so playStoreProducts keeps whatever an
        // earlier query put there.
        if (response != BillingClient.BillingResponseCode.OK) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: $response")
            PlayStore.isInitialized = false
            val msg = "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: $response"
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, msg), iapTypeList)
            return
        }

        LoggerImpl.i(null, "[HiveIAP] PlayStore Query inventory was successful.")
        if (list != null) {
            for (skuDetail in list) {
                // Keyed by sku, so a sku that the subscription query also returns is overwritten
                // by whichever reply is processed last.
                PlayStore.playStoreProducts[skuDetail.sku] = PlayStoreProduct(PlayStoreSkuDetails("inapp", skuDetail.originalJson))
                LoggerImpl.iL(null, "[HiveIAP] PlayStore playStoreProducts["+skuDetail.sku+"]: $skuDetail")
                LoggerImpl.iR(null, "[HiveIAP] PlayStore playStoreProducts["+skuDetail.sku+"]: ")
            }
        }

        // The check is on the configured id list rather than on the returned details, so an OK
        // reply with zero items still succeeds as long as ids were configured.
        if (PlayStore.market.marketPidList.isEmpty()) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Inventory Error, itemListData is nothing")
            PlayStore.isInitialized = false
            val msg = "[HiveIAP] PlayStore Inventory Error, itemListData is nothing"
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, msg), iapTypeList)
            return
        }

        try {
            // Only logs which configured ids came back; an id with no stored details is not
            // treated as a failure.
            for (s in PlayStore.market.marketPidList) {
                if (!PlayStore.playStoreProducts.containsKey(s)) {
                    LoggerImpl.i(null, "[HiveIAP] PlayStore playStoreProducts[$s]: does not exist")
                } else {
                    LoggerImpl.iL(null, "[HiveIAP] PlayStore playStoreProducts["+s+"]: " + PlayStore.playStoreProducts[s].toString())
                }
                LoggerImpl.iR(null, "[HiveIAP] PlayStore playStoreProducts[$s]: ")
            }
            LoggerImpl.d(null, "[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK")
            // Set just before the success callback, so the listener already sees the store as
            // initialized when it runs.
            PlayStore.isInitialized = true
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, Code.Success, "[HiveIAP] PlayStore success"), iapTypeList)
        }
        catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Inventory Error, itemListData Exception: $e")
            PlayStore.isInitialized = false
            val msg = "[HiveIAP] PlayStore Inventory Error, itemListData Exception: $e"
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreQueryInventoryFail, msg), iapTypeList)
        }
    }
}
