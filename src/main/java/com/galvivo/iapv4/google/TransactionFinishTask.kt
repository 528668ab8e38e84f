/*
 * Finishes a purchase identified by its market product id. It looks up the stored purchase in
 * PlayStore.playStoreInventory, finds its product info by SKU and builds a Google receipt. It then
 * acknowledges a subscription or consumes any other item through PlayStore, which reports to the
 * listener from there. If the purchase or its product info is missing, or anything throws, the
 * purchasing and restoring flags are cleared and a finish failure for that id goes to IAPV4Impl.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

internal class TransactionFinishTask internal constructor(private val marketPid: String, private val listener: IAPV4.IAPV4TransactionFinishListener?) :
    Runnable {
    override fun run() {
        try {
            // The cast is nullable, so a missing entry gives null. An entry of another type throws
            // ClassCastException, which the catch below reports.
            val purchaseInfo = PlayStore.playStoreInventory[marketPid] as PlayStorePurchase?

            var isExeced = false

            if (null != purchaseInfo) {
                // A null product info skips this block and leaves isExeced false, so the failure
                // path below runs.
                PlayStore.getProductInfo(purchaseInfo.sku)?.let { productInfo->
                    @Suppress("INACCESSIBLE_TYPE")
                    val iapv4Receipt = IAPV4.IAPV4ReceiptGoogle(productInfo, purchaseInfo.additionalInfo, purchaseInfo)

                    @Suppress("DEPRECATION")
                    if (purchaseInfo.itemType == BillingClient.SkuType.SUBS) {
                        //Subscriptions can't be consumed, so we've just acknowledge it
                        LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish - subscription item could not consume: $marketPid")
                        PlayStore.acknowledgePurchase(purchaseInfo, iapv4Receipt, listener)
                    } else {
                        PlayStore.consumePurchase(purchaseInfo, iapv4Receipt, listener)
                    }

                    //처리 성공!
                    isExeced = true
                }
            }

            //처리되지 않은 경우.
            if (isExeced == false) {
                LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish consume - not owned purchase item : $marketPid")

                //CHECKING - 처리되지 않은경우, 구매 진행 여부를 리셋 시킨다.
                PlayStore.isPurchasing = false
                PlayStore.isRestoring = false

                IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"),
                    marketPid, null, listener)
            }
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore transactionFinish consume exception : $e")

            //CHECKING - 에러 처리되지 않은경우, 구매 진행 여부를 리셋 시킨다.
            PlayStore.isPurchasing = false
            PlayStore.isRestoring  = false

            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4PlayStoreFinishFail, "[HiveIAP] PlayStore transactionFinish consume exception : $e"),
                marketPid, null, listener)
        }
    }
}
