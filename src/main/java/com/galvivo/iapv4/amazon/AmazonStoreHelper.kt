package com.galvivo.iapv4.amazon

import android.os.Handler
import android.os.Looper

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl

class AmazonStoreHelper : PurchasingListener {
    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null
    var getProductDataListener: ((ProductDataResponse) -> Unit)? = null
    var purchaseListener: ((PurchaseResponse) -> Unit)? = null
    var purchaseUpdateListener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)? = null
    private val inventory = mutableMapOf<String, Receipt>()//receiptId, Receipt

    init {
        PurchasingService.registerListener(HiveCoreInitProvider.initContext, this)
        LoggerImpl.i("[Amazon] is sandbox mode: ${PurchasingService.IS_SANDBOX_MODE}")
    }

    /**
     * Requests product info.
     * The [ProductDataResponse] is passed to [listener] once it arrives.
     *
     * @param set The SKUs to get the product data of.
     * @param listener Called with the product data response.
     */
    fun getProductData(set: Set<String>, listener: ((ProductDataResponse) -> Unit)) {
        getProductDataListener = listener
        PurchasingService.getProductData(set)
    }

    /**
     * Pay for products. And invoke callback.
     * The [PurchaseResponse] is passed to [listener] once it arrives.
     *
     * @param sku The SKU to purchase.
     * @param listener Called with the purchase response.
     */
    fun purchase(sku: String, listener: ((PurchaseResponse) -> Unit)) {
        // There is only one pending slot. A second call before the response replaces the first
        // listener, which is then never called.
        purchaseListener = listener
        PurchasingService.purchase(sku)
    }

    /**
     * Requests the purchase updates, following further pages until none are left.
     * The last [PurchaseUpdatesResponse] and the receipts kept in the inventory are passed to [listener].
     *
     * @param listener Called with the last purchase updates response and the current receipts.
     */
    fun getPurchaseUpdates(listener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)) {
        purchaseUpdateListener = listener
        PurchasingService.getPurchaseUpdates(true)
    }

    /**
     * Notify amazon appstore that this item is fulfilled and drop it from the inventory.
     *
     * @param receiptId receipt id to notify FULFILLMENT
     */
    fun notifyFulfillment(receiptId: String) {
        // The receipt is removed locally before the store is notified, so the next update list
        // leaves it out unless the store reports it again.
        inventory.remove(receiptId)
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    /**
     * Requests the current user data and, if a purchase is still pending after 5 seconds,
     * reports it as failed.
     */
    fun onResume() {
        PurchasingService.getUserData()
        if (purchaseListener != null) {
            // If no purchase response has arrived within 5000 ms, a FAILED response is built and
            // passed to the pending listener. A real response that arrives later finds the
            // listener null and is not reported.
            Handler(Looper.getMainLooper()).postDelayed({
                if (purchaseListener != null) {
                    purchaseListener?.apply {
                        val responseBuilder = PurchaseResponseBuilder()
                        responseBuilder.setRequestId(RequestId())

                        val userDataBuilder = UserDataBuilder()
                        // These stay null until a successful user data response has arrived.
                        userDataBuilder.setUserId(currentAmazonUserId)
                        userDataBuilder.setMarketplace(currentMarketPlace)
                        responseBuilder.setUserData(userDataBuilder.build())

                        responseBuilder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
                        val response: PurchaseResponse = responseBuilder.build()
                        this.invoke(response)
                    }
                    // Clearing the listener makes sure it is called only once, whether by this
                    // timeout or by onPurchaseResponse.
                    purchaseListener = null
                }
            }, 5000)
        }
    }

    /**
     * Method for [PurchasingListener] override
     */
    override fun onUserDataResponse(response: UserDataResponse) {
        when (response.requestStatus) {
            UserDataResponse.RequestStatus.SUCCESSFUL -> {
                currentAmazonUserId = response.userData.userId
                currentMarketPlace = response.userData.marketplace
                LoggerImpl.i("[HiveIAP] Amazon onUserDataResponse - \nuser id: $currentAmazonUserId\nmarket place: $currentMarketPlace")
            }

            UserDataResponse.RequestStatus.FAILED,
            UserDataResponse.RequestStatus.NOT_SUPPORTED,
            null -> LoggerImpl.w("[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.requestStatus}")
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onProductDataResponse: $response")
        getProductDataListener?.invoke(response)
        getProductDataListener = null
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseResponse: $response")

        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // Only successful purchases are kept. A repeated receipt id replaces the earlier
            // receipt.
            inventory[response.receipt.receiptId] = response.receipt
        }
        purchaseListener?.invoke(response)
        purchaseListener = null
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")

        // A failed or empty page changes nothing, but paging still goes on if more pages are
        // reported.
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && response.receipts.isNullOrEmpty().not()) {
            for (receipt: Receipt in response.receipts) {
                // Process receipts
                if (receipt.isCanceled) {
                    //remove canceled
                    inventory.remove(receipt.receiptId)
                } else {
                    inventory[receipt.receiptId] = receipt
                }
            }
        }

        if (response.hasMore()) {
            // Passing false continues from the previous page instead of starting over. The
            // listener is held until the last page arrives.
            PurchasingService.getPurchaseUpdates(false)
        } else {
            // The listener gets every receipt still kept, including ones from earlier purchases
            // and earlier pages, not just this response's receipts.
            purchaseUpdateListener?.invoke(response, inventory.values.toMutableList())
            purchaseUpdateListener = null
        }
    }
}
