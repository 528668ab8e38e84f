/*
 * Classifies one purchase-flow answer for a single pid/marketPid pair and forwards it, with the
 * purchase and the caller's listener, to PlayStore.finishPurchaseTransaction. It keeps no state
 * beyond its constructor arguments, so each purchase flow needs its own instance.
 */
package com.galvivo.iapv2.google

import com.android.billingclient.api.BillingClient
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStorePurchase
import com.galvivo.iapv4.google.PlayStoreResult
import unnamed.IAPV2Impl.InternalPurchaseListener

/**
 * Turns the Play Store purchase screen's answer into a ResultAPI and hands it, with the purchase,
 * to PlayStore.finishPurchaseTransaction, which verifies it with the server and consumes it.
 */
internal class PlayStorePurchaseFlowListener(
    private val pid: String,
    private val marketPid: String,
    private val listener: InternalPurchaseListener
) : PlayStoreHelper.OnIabPurchaseFinishedListener {
    override fun onIabPurchaseFinished(result: PlayStoreResult, purchase: PlayStorePurchase?) {
        LoggerImpl.i("[HiveIAP] PlayStore onIabPurchaseFinished: $result")
        // The branches are checked in order, so a success code with a null purchase is not a
        // success: it misses the first branch, matches neither later code and ends as
        // IAPFailPayment.
        val resultApi = when {
            result.isSuccess && purchase != null ->
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
            // A cancel is reported as CANCELED rather than a failure, so callers can tell a user's
            // choice from an error.
            result.response == BillingClient.BillingResponseCode.USER_CANCELED ->
                ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] PlayStore user canceled")
            // An already owned item maps to NEED_RESTORE/IAPNeedRestore instead of a payment
            // failure; every other non-OK code, e.g. ITEM_UNAVAILABLE, falls to the generic
            // failure with the helper's message.
            result.response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] PlayStore need restore")
            else ->
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] PlayStore purchase failed: ${result.getMessage()}")
        }
        // Every outcome reaches finishPurchaseTransaction, failures included, with purchase left
        // null when the flow gave none.
        PlayStore.finishPurchaseTransaction(resultApi, pid, marketPid, purchase, listener)
    }
}
