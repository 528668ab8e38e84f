package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

// The purchase flow of the v4 PlayStore: launching the store's screen, and its answer.

/**
 * The billing client's answer to a purchase flow: each purchase goes to handlePurchase, or a
 * null one when there is none, so the flow always ends in finishPurchaseTransaction.
 */
internal class PurchaseUpdateListener : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        LoggerImpl.i(null, "[HiveIAP] PlayStore onPurchasesUpdated: ${billingResult.responseCode}, ${purchases?.size}")
        if (purchases.isNullOrEmpty()) {
            PlayStore.handlePurchase(billingResult.responseCode, null)
        } else {
            for (purchase in purchases) PlayStore.handlePurchase(billingResult.responseCode, purchase)
        }
    }
}

/** Opens the store's purchase screen; a launch the client refuses ends the flow with its code. */
internal class PurchaseRunnable(private val params: BillingFlowParams) : Runnable {
    override fun run() {
        val result = PlayStore.billingClient.launchBillingFlow(HiveActivity.recentActivity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            PlayStore.handlePurchase(result.responseCode, null)
        }
    }
}

/** As PurchaseRunnable, for a subscription that replaces the one owned (params carry the old sku). */
internal class UpgradeDowngradeRunnable(private val params: BillingFlowParams) : Runnable {
    override fun run() {
        val result = PlayStore.billingClient.launchBillingFlow(HiveActivity.recentActivity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            PlayStore.handlePurchase(result.responseCode, null)
        }
    }
}
