/*
 * Queries the one-time in-app purchases the user owns from the shared billing client. It passes
 * the response code, purchases and listener to PlayStore.dispatchRestore, and a non-OK code sends
 * an empty list.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

internal class RestoreTask internal constructor(private val listener: IAPV4.IAPV4RestoreListener?) :
    Runnable {
    override fun run() {
        try {
            val result = PlayStore.billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val list: MutableList<Purchase> = ArrayList()
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                list.addAll(result.purchasesList)
            }
            PlayStore.dispatchRestore(result.responseCode, list, listener)
        } catch (e: Exception) {
            LoggerImpl.w(null, "[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: $e")
            // dispatchRestore is never reached on this path, so the restoring flag is cleared here
            // before the failure is reported with no purchases.
            PlayStore.isRestoring = false
            IAPV4Impl.onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] PlayStore restore queryInventoryAsync exception. $e"), null, listener)
        }
    }
}
