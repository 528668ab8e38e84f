/*
 * Handles the Play Billing reply to acknowledging a purchase. It turns the response code into a
 * ResultAPI and passes that result, the purchase's sku and, on success only, the receipt to
 * IAPV4Impl.onTransactionFinish. The constructor holds the purchase data captured when the
 * acknowledge request was made, so the reply can be matched back to it.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ReceiptGoogle
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

class AcknowledgePurchaseListener(
    private val gameProduct: IAPV4Product,
    private val playStorePurchase: PlayStorePurchase,
    private val iapv4ReceiptGoogle: IAPV4ReceiptGoogle,
    private val listener: IAPV4TransactionFinishListener?
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        // Stays null unless the acknowledge succeeded, so a failed finish never hands a receipt to
        // the transaction-finish listener.
        var iapv4ReceiptGoogle: IAPV4ReceiptGoogle?= null
        val response = result.responseCode
        // Only BillingResponseCode.OK counts as success; every other code, including user-cancel
        // or service errors, takes the RESPONSE_FAIL branch with IAPV4PlayStoreFinishFail.
        val resultAPI = if (response == BillingClient.BillingResponseCode.OK) {
            iapv4ReceiptGoogle = this.iapv4ReceiptGoogle
            LoggerImpl.i(null, "[HiveIAP] PlayStore transactionFinish acknowledge successful")
            val msg = "[HiveIAP] PlayStore transactionFinish acknowledge successful"
            ResultAPI(ResultAPI.SUCCESS, Code.Success, msg)
        } else {
            LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish acknowledge error")
            val msg = "[HiveIAP] PlayStore finish purchase transaction acknowledge error : \n" +
                        PlayStore.displayErrorResponse(result.responseCode)
            ResultAPI(ResultAPI.RESPONSE_FAIL, Code.IAPV4PlayStoreFinishFail, msg)
        }
        // Both flags are cleared whatever the outcome, so a failed acknowledge does not leave a
        // purchase or restore marked as in progress.
        PlayStore.isPurchasing = false
        PlayStore.isRestoring = false
        IAPV4Impl.onTransactionFinish(resultAPI, this.playStorePurchase.sku, iapv4ReceiptGoogle, this.listener)
    }
}
