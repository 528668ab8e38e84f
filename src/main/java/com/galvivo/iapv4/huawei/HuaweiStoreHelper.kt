/*
 * Drives Huawei IAP calls against HiveActivity.recentActivity and reports each outcome through a
 * caller-supplied callback. Most calls answer straight from the task listeners, but when the
 * service returns a status with a resolution, the helper launches that resolution activity under
 * one of two lazily generated request codes and keeps the listener in a field. The host must then
 * forward onActivityResult here, which routes on the request code and completes the stored
 * listener. Product info is fetched as two chained requests, consumables first and then
 * subscriptions. Each obtainOwnedPurchases call clears ownedPurchases, and a successful query
 * refills it.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender.SendIntentException
import android.view.View
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl as Logger
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper

class HuaweiStoreHelper {

    // unique request code within the process
    private val envReadyRequestCodeDelegate = lazy { View.generateViewId() }
    /**
     * Read through the lazy delegate, so the id is generated once on first use and the value given
     * to startResolutionForResult is the one onActivityResult matches later.
     */
    private val envReadyRequestCode: Int
        get() = envReadyRequestCodeDelegate.value
    /**
     * Set only on the failure path of isHuaweiEnvReady and read again when the resolution activity
     * returns; it is never cleared, so it keeps the last listener stored.
     */
    private var envReadyListener: ((Boolean) -> Unit)? = null

    // unique request code within the process
    private val purchaseRequestCodeDelegate = lazy { View.generateViewId() }
    /**
     * Used both by the purchase flow and by the sign-in resolution in
     * internalObtainOwnedPurchases, so both outcomes come back through the purchaseRequestCode
     * branch of onActivityResult and reach purchaseListener.
     */
    private val purchaseRequestCode: Int
        get() = purchaseRequestCodeDelegate.value
    /**
     * Assigned in createPurchaseIntent's success path before any check, so every branch there and
     * the later onActivityResult call report to the same callback.
     */
    private var purchaseListener: ((Boolean, String, PurchaseResultInfo?) -> Unit)? = null

    //(productId, inAppPurchaseData JSON, inAppSignature), the order Huawei.kt reads them in
    private val ownedPurchases = mutableListOf<Triple<String, String, String>>()

    /**
     * Success answers true at once. Failure stores the listener; an IapApiException whose status
     * has a resolution launches it and leaves the answer to onActivityResult, and any other
     * failure answers false immediately.
     */
    fun isHuaweiEnvReady(listener: (Boolean) -> Unit) {
        Logger.v("[Huawei] isHuaweiEnvReady")

        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).isEnvReady()

        isEnvReadyTask.addOnSuccessListener { result ->
            listener(true)
        }.addOnFailureListener { e ->
            envReadyListener = listener
            Logger.e("[Huawei] isHuaweiEnvReady failed: " + e.message)
            if (e is IapApiException) {
                Logger.e("[Huawei] isHuaweiEnvReady - status code: " + e.statusCode)
                if (e.status.hasResolution()) {
                    Logger.e("[Huawei] isHuaweiEnvReady - resolution required, try to start activityResult")
                    e.status.startResolutionForResult(HiveActivity.recentActivity, envReadyRequestCode)
                    return@addOnFailureListener
                }

                envReadyListener?.invoke(false)
            } else {
                envReadyListener?.invoke(false)
            }
        }
    }

    /**
     * The subscription query starts only after the consumable one completes, and the combined flag
     * is true if either succeeded. For example, a failed consumable query and two subscription
     * products give listener(true, empty list, two items).
     */
    fun obtainProductInfo(consumableProductIdList: List<String>, subscriptionProductIdList: List<String>, listener: (Boolean, List<ProductInfo>, List<ProductInfo>) -> Unit) {
        val consumableReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE
            setProductIds(consumableProductIdList)
        }

        val subscriptionReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
            setProductIds(subscriptionProductIdList)
        }

        internalObtainProductInfo(consumableReq) { success, consumableProductList ->
            internalObtainProductInfo(subscriptionReq) { subscriptionSuccess, subscriptionProductList ->
                listener(success || subscriptionSuccess, consumableProductList, subscriptionProductList)
            }
        }
    }

    /**
     * Any failure reports false with an empty list, whatever the cause, so the caller cannot tell
     * an invalid id from another error.
     */
    private fun internalObtainProductInfo(req: ProductInfoReq, listener: (Boolean, List<ProductInfo>) -> Unit) {
        Logger.v("[Huawei] ObtainProductInfo")
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(req)
        task.addOnSuccessListener { productInfo ->
            val productInfoList = productInfo.productInfoList
            listener(true, productInfoList)
        }.addOnFailureListener {
            Logger.e("[Huawei] ObtainProductInfo failed. (Invalid productId)")
            listener(false, emptyList())
        }
    }

    /**
     * developerPayload is set only when additionalInfo is non-null. The purchase outcome is not
     * known here; it arrives in onActivityResult once the resolution activity started below
     * returns. Every other branch reports false with the same text it logs.
     */
    fun createPurchaseIntent(product: ProductInfo, additionalInfo: String?, listener: (Boolean, String, PurchaseResultInfo?) -> Unit) {
        Logger.v("[Huawei] createPurchaseIntent")
        val req = PurchaseIntentReq().apply {
            productId = product.productId
            priceType = product.priceType
            if (additionalInfo != null) {
                developerPayload = additionalInfo
            }
        }
        val task = Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(req)
        task.addOnSuccessListener { result ->
            purchaseListener = listener
            if (result == null) {
                Logger.e("[Huawei] createPurchaseIntent failed. (PurchaseIntentResult on Task is null)")
                purchaseListener?.invoke(false, "[Huawei] createPurchaseIntent failed. (PurchaseIntentResult on Task is null)", null)
            } else {
                val status = result.status
                if (status == null) {
                    Logger.e("[Huawei] createPurchaseIntent failed. (status of PurchaseIntentResult is null)")
                    purchaseListener?.invoke(false, "[Huawei] createPurchaseIntent failed. (status of PurchaseIntentResult is null)", null)
                } else {
                    if (status.hasResolution()) {
                        try {
                            status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)
                        } catch (exp: SendIntentException) {
                            Logger.e("[Huawei] createPurchaseIntent failed. (Fail to startResolutionForResult)")
                            purchaseListener?.invoke(false, "[Huawei] createPurchaseIntent failed. (Fail to startResolutionForResult)", null)
                        }
                    } else {
                        Logger.e("[Huawei] createPurchaseIntent failed. (Status doesn't have resolution)")
                        purchaseListener?.invoke(false, "[Huawei] createPurchaseIntent failed. (Status doesn't have resolution)", null)
                    }
                }
            }
        }.addOnFailureListener { e ->
            Logger.e("[Huawei] createPurchaseIntent failed. (Invalid productId)")
            // Uses the passed listener directly without storing it, so purchaseListener keeps
            // whatever callback an earlier call left there.
            listener(false, "[Huawei] createPurchaseIntent failed. (Invalid productId)", null)
        }
    }

    /**
     * Clearing before the request means a failed query leaves ownedPurchases empty rather than
     * holding the previous results.
     */
    fun obtainOwnedPurchases(priceType: Int, listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        ownedPurchases.clear()

        val req = OwnedPurchasesReq().apply {
            this.priceType = priceType
        }

        internalObtainOwnedPurchases(req, listener)
    }

    private fun internalObtainOwnedPurchases(req: OwnedPurchasesReq, listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit) {
        Logger.v("[Huawei] obtainOwnedPurchases")
        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainOwnedPurchases(req)

        task.addOnSuccessListener {
            val list: MutableList<Triple<String, String, String>> = mutableListOf()
            // Indexes by position because inAppSignature is read as parallel to
            // inAppPurchaseDataList: the signature at index i goes with the purchase data at index
            // i, and getOrNull keeps a shorter signature list from throwing.
            for (i: Int in 0 until it.inAppPurchaseDataList.size) {

                val purchaseData = InAppPurchaseData(it.inAppPurchaseDataList[i])
                // A null productId or signature becomes "", so every Triple holds non-null
                // strings. Huawei.kt matches the pid on the first and builds receipts and the
                // consume token from the purchase data JSON and its signature.
                list.add(Triple(purchaseData.productId.orEmpty(), it.inAppPurchaseDataList[i], it.inAppSignature?.getOrNull(i).orEmpty()))
            }

            // The same entries are cached in ownedPurchases and passed to the listener, with an
            // empty message marking success.
            ownedPurchases.addAll(list)
            listener(true, "", list)
        }.addOnFailureListener {
            if (it is IapApiException) {
                val status = it.status
                val returnCode = it.statusCode
                // Only the not-logged-in code gets a resolution attempt; when it launches, the
                // listener is never called here, because the result returns through
                // purchaseRequestCode to purchaseListener.
                if (returnCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {

                    if (status.hasResolution()) {
                        try {
                            status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)
                            return@addOnFailureListener
                        } catch (exp: SendIntentException) {
                            listener(false, it.message.orEmpty(), emptyList())
                        }

                    } else {
                        // Nothing can sign the user in here, so the caller is told.
                        listener(false, it.message + "(" + returnCode + ")", emptyList())
                    }

                } else if (returnCode == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                    // Area-not-supported and every other status code report the same way: the
                    // exception message with the code in parentheses, e.g. "msg(60050)".
                    listener(false, it.message + "(" + returnCode + ")", emptyList())
                } else {
                    listener(false, it.message + "(" + returnCode + ")", emptyList())
                }
            } else {
                listener(false, it.message.orEmpty(), emptyList())
            }
        }
    }

    /**
     * Success reports true with the result's errMsg, or an empty string when it is null.
     */
    fun consumeOwnedPurchase(purchaseToken: String, listener: (Boolean, String) -> Unit) {
        Logger.v("[Huawei] consumeOwnedPurchase")
        val req = ConsumeOwnedPurchaseReq().apply {
            this.purchaseToken = purchaseToken
        }
        val task = Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(req)
        task.addOnSuccessListener {
            listener(true, it.errMsg.orEmpty())
        }.addOnFailureListener {
            if (it is IapApiException) {
                val returnCode = it.statusCode
                var msg = it.message
                // Listed status codes swap the exception message for fixed text, while unlisted
                // ones keep it; the code is appended in every case, so 60003 yields "Consume Owned
                // Purchase fail(-1)(60003)".
                when(returnCode) {
                    6001 -> {
                        msg = "User Canceled(-1)"
                    }
                    60001 -> {
                        msg = "Payment Failed(-1)"
                    }
                    60002 -> {
                        msg = "No Cached PurchaseRecord(-1)"
                    }
                    60003 -> {
                        msg = "Consume Owned Purchase fail(-1)"
                    }
                    60005 -> {
                        msg = "Service is Unavailable."
                    }
                    60008 -> {
                        msg = "This account area is not supported (-1)"
                    }
                    60011 -> {
                        msg = "Not sandbox account(-1)"
                    }
                    60014 -> {
                        msg = "Region Is Unsupported(-1)"
                    }
                    60050 -> {
                        msg = "Account Is Logged Off."
                    }
                }

                listener(false, msg + "(" + returnCode + ")")
            } else {

                listener(false, it.message.orEmpty())
            }
        }
    }

    /**
     * The host activity must forward its results here for any resolution started above to
     * complete. Request codes other than the two generated ones are ignored.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            //env ready
            envReadyRequestCode -> {
                val returnCode = IapClientHelper.parseRespCodeFromIntent(data)
                val errMsg = IapClientHelper.parseRespMessageFromIntent(data)
                Logger.i("isHuaweiEnvReady - resolution result: ${returnCode}(${returnCode == OrderStatusCode.ORDER_STATE_SUCCESS}): $errMsg")
                // Success is decided by the response code parsed from the intent; resultCode is
                // not consulted in this branch.
                envReadyListener?.invoke(returnCode == OrderStatusCode.ORDER_STATE_SUCCESS)
            }
            purchaseRequestCode -> {
                if (data == null) {
                    purchaseListener?.invoke(false, "purchase result data invalid.($resultCode)", null)
                } else {
                    val purchaseResultInfo = Iap.getIapClient(HiveActivity.recentActivity).parsePurchaseResultInfoFromIntent(data)
                    // true here only means result data was present; whether the payment went
                    // through is left to the caller, who reads it from purchaseResultInfo.
                    purchaseListener?.invoke(true, purchaseResultInfo.errMsg, purchaseResultInfo)
                }
            }
        }
    }
}
