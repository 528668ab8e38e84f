/*
 * Adapts the Huawei in-app purchase SDK to the shared market interface inherited from
 * BaseMarketAPI. Connecting fetches product details into a product-id map, and the listing,
 * purchase, restore and finish calls all read from that map. So marketConnect must succeed before
 * the other calls can find any products. Every SDK call goes through one helper and answers
 * through a callback, and each path reports its result to IAPV4Impl or the given listener. The
 * purchase flag lets only one purchase run at a time.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OrderStatusCode

/**
 * Declared as an object, so the product map, the helper and the purchase flag are one shared set
 * of state for the whole process.
 */
object Huawei : BaseMarketAPI() {

    /**
     * Reports the market list, which holds only the AppGallery type, on every path, even on
     * failure, and sets isInitialized to match the outcome.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.v("[Huawei] Huawei marketConnect")
        val marketList = ArrayList<IAPV4.IAPV4Type>()
        marketList.add(IAPV4.IAPV4Type.HUAWAI_APPGALLERY)

        // Fails before calling the SDK when both the consumable and subscription pid lists are
        // empty, since there would be nothing to fetch.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Huawei pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei pids is nothing."), marketList)
            return
        }

        // Product info is requested only after the helper reports that the environment is ready;
        // otherwise the connect fails with no SDK query.
        huaweiStoreHelper.isHuaweiEnvReady {
            if (it) {
                huaweiStoreHelper.obtainProductInfo(market.marketPidList, market.marketSubscriptionPidList) { success, products, subscriptions ->
                    if (success) {
                        try {
                            for (p in products) {
                                // Entries are keyed by product id, so a later entry with the same
                                // id replaces an earlier one.
                                huaweiStoreProducts[p.productId] = HuaweiStoreProduct(p).also {
                                    LoggerImpl.v("[HiveIAP] Huawei consumable StoreProduct:\n ${it}")
                                }
                            }

                            // Subscriptions are stored after consumables, so if one id appears in
                            // both lists, the subscription entry is the one kept.
                            for (s in subscriptions) {
                                huaweiStoreProducts[s.productId] = HuaweiStoreProduct(s).also {
                                    LoggerImpl.v("[HiveIAP] Huawei subscription StoreProduct:\n ${it}")
                                }
                            }
                            // Set only after both loops finish without an exception, so a failure
                            // partway through leaves the connection marked as not initialized.
                            isInitialized = true
                            listener.onIAPV4MarketInfo(ResultAPI(), marketList)
                        } catch (ex: Exception) {
                            val errorMsg = "[HiveIAP] Huawei obtain ProductInfo exception(${ex})."
                            LoggerImpl.e(errorMsg)
                            isInitialized = false
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, errorMsg
                                ), marketList
                            )
                        }
                    } else {
                        LoggerImpl.e("[HiveIAP] Huawei obtain ProductInfo failed.")
                        isInitialized = false
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei obtain ProductInfo failed."
                            ), marketList
                        )
                    }
                }
            } else {
                LoggerImpl.e("[HiveIAP] Huawei env not ready.")
                isInitialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] Huawei env not ready."
                    ), marketList
                )
            }
        }
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getProductInfo")
        // Keeps only consumable entries from the shared map, in insertion order, because it is a
        // linked map. For example, with consumable "a" and subscription "b" stored, only "a" is
        // passed on.
        internalProductInfo("Huawei", huaweiStoreProducts.values.filter {
            it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_CONSUMABLE
        } as ArrayList<HuaweiStoreProduct>, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getSubscriptionProductInfo")
        // Same as getProductInfo, but keeps only the entries whose price type is subscription.
        internalSubscriptionProductInfo("Huawei", huaweiStoreProducts.values.filter {
            it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION
        } as ArrayList<HuaweiStoreProduct>, listener)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * Takes the same path as a normal purchase, and oldMarketPid is only logged. The L and R log
     * variants differ only in whether additionalInfo is included.
     */
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: ${additionalInfo}")
        LoggerImpl.vR("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: ")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // Rejects a second purchase while one is pending, and does not touch the flag, which still
        // belongs to the first purchase.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Huawei purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] Huawei purchase error: now Purchasing!"),
                null,
                listener
            )
            return
        }

        // Needs both the base class's product info and this object's map entry for the pid. The
        // first is used for the receipt and the second supplies the SDK product for the purchase
        // intent.
        val product = getProductInfo(marketPid)
        var huaweiStoreProduct: HuaweiStoreProduct? = null

        if (product != null) {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            huaweiStoreProduct = huaweiStoreProducts[marketPid]
        }

        if (marketPid.isBlank() || product == null || huaweiStoreProduct == null) {
            val errorMsg = "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $product, $huaweiStoreProduct"
            LoggerImpl.wL(errorMsg)
            LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")
            val invalidParameterError =
                ResultAPI(
                    ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, errorMsg
                )
            IAPV4Impl.onPurchaseFinish(invalidParameterError, null, listener)
            return
        }

        LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: ")

        // Set just before the intent is launched and cleared only inside its callback, so the flag
        // covers the whole time the purchase UI is open.
        isPurchasing = true
        huaweiStoreHelper.createPurchaseIntent(huaweiStoreProduct.huaweiProduct, additionalInfo) { success, error, result ->
            val receipt: IAPV4.IAPV4ReceiptHuawei?
            val r: ResultAPI = if (success && result != null) {
                // Maps the SDK order status to a result. Only ORDER_STATE_SUCCESS builds a
                // receipt, from the purchase data and signature the SDK returns.
                when (result.returnCode) {
                    OrderStatusCode.ORDER_STATE_FAILED -> {
                        receipt = null
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] Huawei purchase failed. ${result.errMsg}"
                        )
                    }
                    OrderStatusCode.ORDER_STATE_SUCCESS -> {
                        receipt = IAPV4.IAPV4ReceiptHuawei(product, result.inAppPurchaseData, result.inAppDataSignature)
                        ResultAPI()
                    }
                    OrderStatusCode.ORDER_STATE_CANCEL -> {
                        receipt = null
                        ResultAPI(
                            ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] Huawei purchase canceled. ${result.errMsg}"
                        )
                    }
                    // An item that is already owned is reported as needing a restore rather than
                    // as a failure, so the caller can restore it.
                    OrderStatusCode.ORDER_PRODUCT_OWNED -> {
                        receipt = null
                        ResultAPI(
                            ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] Huawei need restore. ${result.errMsg}"
                        )
                    }
                    else -> {
                        // Any other status code is treated as a payment failure, with the numeric
                        // code kept in the message.
                        receipt = null
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] Huawei purchase failed.(${result.returnCode}): ${result.errMsg}"
                        )
                    }
                }
            } else {
                // Reached when the helper reports failure or returns no result object; the
                // helper's error text becomes the message.
                receipt = null
                val errorMsg = "[HiveIAP] Huawei purchase failed: $error"
                LoggerImpl.w(errorMsg)
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, errorMsg
                )
            }

            // Cleared before the finish callback runs, so a listener that starts a new purchase
            // from inside that callback is not rejected as in progress.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(r, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restore")
        internalRestore(IapClient.PriceType.IN_APP_CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restoreSubscription")
        internalRestore(IapClient.PriceType.IN_APP_SUBSCRIPTION, listener)
    }

    /**
     * Shared by both restore calls; priceType selects whether the SDK lists owned consumables or
     * owned subscriptions.
     */
    private fun internalRestore(priceType: Int, listener: IAPV4.IAPV4RestoreListener) {
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { success, errorMsg, result ->
            val resultData: ArrayList<IAPV4.IAPV4Receipt>?
            val r: ResultAPI = if (success) {
                resultData = ArrayList<IAPV4.IAPV4Receipt>()
                if (result.isNotEmpty()) {
                    for (r in result) {
                        // Owned purchases whose product id has no product info are dropped. So if
                        // the SDK returns two owned items and only one is known, one receipt is
                        // returned.
                        getProductInfo(r.first)?.let {
                            resultData.add(IAPV4.IAPV4ReceiptHuawei(it, r.second, r.third))
                        }
                    }

                    // If every owned item was dropped, the result is the same not-owned result as
                    // an empty list, rather than success with an empty list.
                    if (resultData.isEmpty()) {
                        ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        ResultAPI()
                    }
                } else {
                    ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                }
            } else {
                // A null receipt list marks a query failure, unlike the empty list built for a
                // successful query that finds nothing.
                resultData = null
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] Huawei restore failed. $errorMsg"
                )
            }

            IAPV4Impl.onRestoreFinish(r, resultData, listener)
        }
    }

    /**
     * For consumables, consumes the owned purchase for this pid through the SDK before reporting
     * success. A subscription is reported as finished right away, with no SDK call and no receipt.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Huawei transactionFinish : $marketPid")
        val product = huaweiStoreProducts[marketPid]
        if (product != null) {
            if (product.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION) {
                LoggerImpl.d("[HiveIAP] Huawei transactionFinish subscription : $marketPid")
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
                return
            }

            // Queries owned purchases again instead of keeping data from the purchase callback, so
            // a purchase completed earlier can still be finished.
            huaweiStoreHelper.obtainOwnedPurchases(product.huaweiProduct.priceType) { obtained, error, result ->
                val list = mutableListOf<Triple<String, String, String>>()
                for (data in result) {
                    if (data.first == marketPid) {
                        list.add(data)
                    }
                }

                // Needs both a successful query and at least one owned entry for this pid. If
                // several match, only the first is used.
                if (obtained && list.isNotEmpty()) {
                    try {
                        // The second element of the triple is the purchase data string; it is
                        // parsed here only to get its purchase token for consumption.
                        val inAppPurchaseData = InAppPurchaseData(list[0].second)
                        huaweiStoreHelper.consumeOwnedPurchase(inAppPurchaseData.purchaseToken) { success, errorMsg ->
                            if (success) {
                                // Through IAPV4Impl, as the other markets, for the post-purchase log.
                                val receipt = getProductInfo(marketPid)?.let { IAPV4.IAPV4ReceiptHuawei(it, list[0].second, list[0].third) }
                                // The receipt is null if the base class has no product info for
                                // this pid, yet the result still reports success.
                                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, receipt, listener)
                            } else {
                                "[HiveIAP] Huawei transactionFinish failed : $errorMsg".run {
                                    LoggerImpl.w(this)
                                    IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, this), marketPid, null, listener)
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        "[HiveIAP] Huawei transactionFinish (exception)- $ex : $marketPid".run {
                            LoggerImpl.w(this)
                            IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, this), marketPid, null, listener)
                        }
                    }
                } else {
                    "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid, (${error})".run {
                        // Covers both a failed query and a successful query with no entry for this
                        // pid, and reports both with the same error code.
                        LoggerImpl.w(this)
                        IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, this), marketPid, null, listener)
                    }
                }
            }
        } else {
            "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid".run {
                LoggerImpl.w(this)
                // Reached when marketConnect did not store this pid, for example if the connect
                // never succeeded.
                IAPV4Impl.onTransactionFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, this), marketPid, null, listener)
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded to the helper, which handles the result of the purchase intent and fires the
        // purchase callback set in internalPurchase.
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }

    // Private
    private var isPurchasing = false
    /**
     * One helper instance carries every SDK call and receives activity results, so both go through
     * the same object.
     */
    private val huaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Filled only by marketConnect and read by every other operation here.
     */
    private val huaweiStoreProducts = linkedMapOf<String, HuaweiStoreProduct>()
}
