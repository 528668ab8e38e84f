/*
 * Handles the Play Billing reply to consuming a purchase. It maps the response code to a ResultAPI
 * and sends that result, the purchase's sku and, only on success, the receipt to
 * IAPV4Impl.onTransactionFinish.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

class ConsumePurchaseListener(
    private val gameProduct: IAPV4Product,
    private val playStorePurchase: PlayStorePurchase,
    private val iapv4ReceiptGoogle: IAPV4ReceiptGoogle,
    private val listener: IAPV4TransactionFinishListener?
) : ConsumeResponseListener {

    override fun onConsumeResponse(
        result: BillingResult?,
        purchaseToken: String?
    ) {
        var iapv4ReceiptGoogle: IAPV4ReceiptGoogle?= null

        // A null result is treated as BILLING_UNAVAILABLE, so it takes the error branch and its
        // message is built from that code.
        val response = result?.responseCode ?: BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        val resultAPI = if (response == BillingClient.BillingResponseCode.OK) {
            iapv4ReceiptGoogle = this.iapv4ReceiptGoogle
            LoggerImpl.i(null, "[HiveIAP] PlayStore transactionFinish successful")
            val msg = "[HiveIAP] PlayStore transactionFinish successful"
            // Only a successful consume drops the sku from the shared inventory map; on failure
            // the entry stays.
            PlayStore.playStoreInventory.remove(playStorePurchase.sku)
            ResultAPI(ResultAPI.SUCCESS, Code.Success, msg)
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish consume error")
            val msg = "[HiveIAP] PlayStore finish purchase transaction consume error : \n" +
                        PlayStore.displayErrorResponse(response)
            ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreFinishFail, msg)
        }
        // Cleared on both paths before the finish callback runs, so neither flag stays set after a
        // failed consume.
        PlayStore.isPurchasing = false
        PlayStore.isRestoring = false
        IAPV4Impl.onTransactionFinish(resultAPI, this.playStorePurchase.sku, iapv4ReceiptGoogle, this.listener)
    }
}
