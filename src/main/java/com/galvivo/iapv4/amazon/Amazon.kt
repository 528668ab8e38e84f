/*
 * Connects the Amazon Appstore purchase flow to the shared IAPV4 market interface. marketConnect
 * loads product data for the configured consumable and subscription pids into an in-memory map,
 * and the product listings and purchases read that map. Until a connect succeeds, the map is empty
 * and those paths find nothing. Purchases run one at a time behind a flag: each first checks
 * existing purchase updates for a receipt with the same sku, and only then starts a store
 * purchase. Restore and transactionFinish also query purchase updates, and all outcomes are
 * reported through IAPV4Impl.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptAmazon
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * As an object, the purchasing flag and product map below are shared by every caller in the
 * process.
 */
internal object Amazon : BaseMarketAPI() {

    /**
     * Set before the purchase-updates query starts and cleared on each callback outcome; while it
     * is true, any purchase or subscription-update call is rejected with IN_PROGRESS.
     */
    private var isPurchasing = false

    private val amazonStoreHelper = AmazonStoreHelper()
    /**
     * Keyed by sku, in the order the store returned the products; a repeated connect overwrites
     * entries with the same sku and keeps the rest.
     */
    private val amazonStoreProducts: LinkedHashMap<String, AmazonStoreProduct> = linkedMapOf()

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[Amazon] Amazon marketConnect")

        // The same single-entry list is passed to the listener on success and on every failure, so
        // callers always learn which market answered.
        val marketInfoRet: ArrayList<IAPV4Type> = arrayListOf(IAPV4Type.AMAZON_APPSTORE)
        // With no pids at all, no store request is made and the failure is reported at once with
        // the NETWORK category.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] Amazon pids is nothing"
                ), marketInfoRet
            )
            return
        }

        // Consumable and subscription pids go in one request; the toSet below drops duplicates, so
        // a pid in both lists is requested once.
        val marketPidList = mutableListOf<String>().apply {
            addAll(market.marketPidList)
            addAll(market.marketSubscriptionPidList)
        }

        LoggerImpl.i(null, "[HiveIAP] Amazon pid : $marketPidList")
        // The result arrives in a callback, so isInitialized and the map change only after
        // marketConnect has returned.
        amazonStoreHelper.getProductData(marketPidList.toSet()) { response: ProductDataResponse ->
            when (response.requestStatus) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    try {
                        // An exception while wrapping a product stops the loop; products stored
                        // before it stay in the map although isInitialized becomes false.
                        for (product in response.productData.values) {
                            val amazonStoreProduct = AmazonStoreProduct(product)
                            LoggerImpl.v("[HiveIAP] Amazon AmazonStoreProduct: $amazonStoreProduct")
                            amazonStoreProducts[product.sku] = amazonStoreProduct
                        }
                        isInitialized = true
                        listener.onIAPV4MarketInfo(ResultAPI(), marketInfoRet)
                    } catch (e: Exception) {
                        isInitialized = false
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                "Amazon response exception. $e"
                            ), marketInfoRet
                        )
                    }
                }
                else -> {
                    isInitialized = false
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "Amazon response failed. ${response.requestStatus}"
                        ), marketInfoRet
                    )
                }
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getProductInfo")
        // Only CONSUMABLE entries are listed here and only SUBSCRIPTION entries below, so products
        // of any other type are loaded but never listed.
        val amazonProductList = amazonStoreProducts.values.filter {
            it.amazonProduct.productType == ProductType.CONSUMABLE
        }
        internalProductInfo("Amazon", ArrayList(amazonProductList), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getSubscriptionProductInfo")
        val amazonProductList = amazonStoreProducts.values.filter {
            it.amazonProduct.productType == ProductType.SUBSCRIPTION
        }
        internalSubscriptionProductInfo("Amazon", ArrayList(amazonProductList), listener)
    }

    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        // Takes the same path as purchase, with one in-flight guard and the same restore check.
        internalPurchase(marketPid, additionalInfo, listener)
    }

    private fun internalPurchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Amazon purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] Amazon purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        // Two lookups must both succeed: getProductInfo(String) and the map filled by
        // marketConnect. A pid the first knows but Amazon did not return fails with INVALID_PARAM.
        val productInfo = getProductInfo(marketPid)?.also {
            LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
        }
        val amazonStoreProduct = if (productInfo == null) {
            null
        } else {
            amazonStoreProducts[marketPid]
        }

        if (marketPid.isNotBlank() && productInfo != null && amazonStoreProduct != null) {
            LoggerImpl.i("[HiveIAP] Amazon Purchasing")
            // Setting the flag before the asynchronous query means a second call made while the
            // query is pending is already rejected.
            isPurchasing = true

            // Only the receipt list decides the branch; the response status is not read here.
            amazonStoreHelper.getPurchaseUpdates { _: PurchaseUpdatesResponse, receipts: List<Receipt> ->
                // An existing receipt for this pid has to be restored instead of bought again
                val marketPidPurchase = receipts.firstOrNull { it.sku == marketPid }

                if (marketPidPurchase != null) {
                    isPurchasing = false
                    IAPV4Impl.onPurchaseFinish(
                        ResultAPI(
                            ResultAPI.NEED_RESTORE,
                            ResultAPI.Code.IAPV4NeedRestore,
                            "[HiveIAP] Amazon need restore"
                        ), null, listener
                    )
                } else {
                    // Reached only when no existing receipt carries this sku.
                    amazonStoreHelper.purchase(marketPid) { response: PurchaseResponse ->
                        var receiptAmazon: IAPV4ReceiptAmazon? = null
                        val result = when (response.requestStatus) {
                            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                                // The product is resolved from the receipt's sku, not from
                                // marketPid, so the receipt describes what the store actually
                                // charged for.
                                val product = getProductInfo(response.receipt.sku)
                                if (product == null) {
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPV4ProductNotExistInIAPServer,
                                        "[HiveIAP] Purchase success but product not exist in iap server."
                                    )
                                } else {
                                    // Only this branch sets a receipt; ALREADY_PURCHASED, failures
                                    // and unknown products all report with a null receipt.
                                    receiptAmazon =
                                        IAPV4ReceiptAmazon(
                                            product,
                                            additionalInfo,
                                            response.userData,
                                            response.receipt
                                        )
                                    ResultAPI()
                                }
                            }
                            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                                ResultAPI(
                                    ResultAPI.NEED_RESTORE,
                                    ResultAPI.Code.IAPV4NeedRestore,
                                    "[HiveIAP] Amazon need restore"
                                )
                            }
                            else -> ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                "[HiveIAP] Amazon purchase failed. ${response.requestStatus}"
                            )
                        }

                        // Cleared before the listener runs, so the listener can start another
                        // purchase from inside its callback without being rejected.
                        isPurchasing = false
                        IAPV4Impl.onPurchaseFinish(result, receiptAmazon, listener)
                    }
                }
            }
        } else {
            LoggerImpl.wL("[HiveIAP] Amazon purchase error: need product info for market pid: $marketPid, $productInfo, $amazonStoreProduct")
            LoggerImpl.wR("[HiveIAP] Amazon purchase error: need product info for market pid: ")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] Amazon purchase error: need product info for market pid"
                ), null, listener
            )
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restore")
        internalRestore(ProductType.CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restoreSubscription")
        internalRestore(ProductType.SUBSCRIPTION, listener)
    }

    /**
     * Both restore entry points share this body and differ only in the product type kept from the
     * store's receipts.
     */
    private fun internalRestore(productType: ProductType, listener: IAPV4RestoreListener) {
        amazonStoreHelper.getPurchaseUpdates { response: PurchaseUpdatesResponse, receipts: List<Receipt> ->
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    val receipt: ArrayList<IAPV4Receipt> = arrayListOf()
                    // An empty receipt list gives NOTHING_TO_RESTORE with an empty, non-null list.
                    if (receipts.isEmpty()) {
                        val result = ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                        IAPV4Impl.onRestoreFinish(result, receipt, listener)
                    } else {
                        for (purchasedIt in receipts) {
                            // Receipts of another type are skipped, and so are receipts whose sku
                            // getProductInfo does not resolve. Restored receipts carry an empty
                            // additionalInfo, since no purchase call supplied one.
                            if (purchasedIt.productType == productType) {
                                getProductInfo(purchasedIt.sku)?.also {
                                    receipt.add(
                                        IAPV4ReceiptAmazon(
                                            it,
                                            "",
                                            response.userData,
                                            purchasedIt
                                        )
                                    )
                                }
                            }
                        }

                        // Filtering can leave nothing even when the store returned receipts; for
                        // example, a consumable restore with only subscription receipts ends here
                        // with NOTHING_TO_RESTORE.
                        if (receipt.isEmpty()) {
                            val result = ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore
                            )
                            IAPV4Impl.onRestoreFinish(result, receipt, listener)
                        } else {
                            IAPV4Impl.onRestoreFinish(ResultAPI(), receipt, listener)
                        }
                    }
                }
                else -> {
                    val result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        "[HiveIAP] Amazon restore failed. ${response.requestStatus}"
                    )
                    // A failed query passes null instead of a list, unlike the empty list on
                    // nothing-to-restore.
                    IAPV4Impl.onRestoreFinish(result, null, listener)
                }
            }
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Amazon transactionFinish : $marketPid")
        // The finish is located by sku among current purchase updates; the response status is not
        // checked, only the receipts.
        amazonStoreHelper.getPurchaseUpdates { response: PurchaseUpdatesResponse, receipts: List<Receipt> ->
            val purchasedItems = receipts.filter { it.sku == marketPid }
            val result: ResultAPI?
            var receipt: IAPV4Receipt? = null
            if (purchasedItems.isNotEmpty()) {
                // Fulfillment is sent for the first receipt before the product lookup. Success is
                // reported even when getProductInfo returns null, and in that case the receipt
                // passed on is null.
                amazonStoreHelper.notifyFulfillment(purchasedItems[0].receiptId)
                result = ResultAPI()
                receipt = getProductInfo(marketPid)?.let { IAPV4ReceiptAmazon(it, null, response.userData, purchasedItems[0]) }
            } else {
                // No receipt for the sku means nothing to fulfill, so no fulfillment is sent and
                // the listener gets a failure with a null receipt.
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"
                )
            }
            // The listener receives marketPid as passed in, on success and on failure; like the
            // other markets, the finish goes through IAPV4Impl for its post-purchase log.
            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }

    /**
     * The base class handles its resume work first, then the helper is told the app is in the
     * foreground again.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] Amazon resume")
        amazonStoreHelper.onResume()
    }
}
