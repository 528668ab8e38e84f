/*
 * Base class for in-app purchase market backends. It holds the consumable and subscription product
 * maps, the initialized flag and the market handle, and gives default replies for optional
 * operations. Each subclass must implement connect, product info, purchase, restore and
 * transaction finish. Each overridable default here logs a warning and answers its listener
 * straight away with NOT_SUPPORTED. The two internal product-info helpers turn store products into
 * JSON and send them through IAPV4Network. On success they fill the matching map, fetch the
 * balance and reply on the main thread. The by-pid lookup works only after one of those maps has
 * been filled.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

abstract class BaseMarketAPI {
    /**
     * Keyed by marketPid. It stays null until a successful consumable product request replaces it
     * with a whole new map.
     */
    protected var consumableProductList: HashMap<String?, IAPV4.IAPV4Product>? = null
    /**
     * Keyed by marketPid. It stays null until a successful subscription product request replaces
     * it with a whole new map.
     */
    protected var subscriptionProductList: HashMap<String?, IAPV4.IAPV4Product>? = null
    // Subclasses also write setInitialized(x) and isMarketValueInitialized(), so the JVM
    // accessors are renamed to leave room for those functions.
    @set:JvmName("setInitializedValue")
    var isInitialized: Boolean = false

    /**
     * Writes the same backing field as the renamed property setter.
     */
    fun setInitialized(value: Boolean) {
        isInitialized = value
    }

    internal fun isMarketValueInitialized(): Boolean = isMarketValueInitialized
    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException; check
     * isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV4Impl.IAPV4Market

    internal val isMarketValueInitialized: Boolean
        /**
         * Checks the lateinit state through the property reference, so it never throws.
         */
        @JvmName("isMarketValueInitializedValue") get() = ::market.isInitialized

    /**
     * An empty map counts as not loaded, the same as null, so a response with zero products leaves
     * lookups failing.
     */
    val isGetConsumableProductList: Boolean
        get() = this.consumableProductList != null && !this.consumableProductList!!.isEmpty()

    val isGetSubscriptionProductList: Boolean
        get() = this.subscriptionProductList != null && !this.subscriptionProductList!!.isEmpty()

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    open fun onDestroy(activity: Activity) {
        // Only the flag is cleared; the product maps and market keep their values. Overrides
        // should call super to keep this reset.
        this.isInitialized = false
    }

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * Answers synchronously on the caller's thread with a null product list and a balance of 0.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    /**
     * Returns null when neither map is loaded or when the pid is in neither. If both maps are
     * loaded and the pid exists only as a subscription, the consumable lookup yields null and the
     * subscription map supplies the result.
     */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? {
        LoggerImpl.v("[HiveIAP] getProductInfo (marketPid) :" + marketPid)

        if (!this.isGetConsumableProductList && !this.isGetSubscriptionProductList) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }

        // Consumable products are looked up first, then subscriptions.
        val consumableProductMap = this.consumableProductList
        // The flag already implies non-null; the local copy lets the compiler smart-cast the
        // mutable property.
        var product = if (this.isGetConsumableProductList && consumableProductMap != null) consumableProductMap[marketPid] else null

        if (product != null) {
            return product
        }

        if (this.isGetSubscriptionProductList) {
            val subscriptionProductMap = this.subscriptionProductList
            product = if (subscriptionProductMap != null) subscriptionProductMap[marketPid] else null
        }

        if (product != null) {
            return product
        }

        // Reached when the pid is absent from every loaded map, yet it logs the same text as the
        // not-loaded case.
        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    abstract fun transactionFinish(
        marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener
    )

    open fun purchaseSubscriptionUpdate(
        marketPid: String, oldMarketPid: String?, additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // Default for markets that cannot change one subscription into another; the listener gets
        // a null purchase.
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscriptionUpdate")

        listener.onIAPV4Purchase(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    abstract fun purchase(
        marketPid: String, additionalInfo: String?,
        listener: IAPV4.IAPV4PurchaseListener
    )

    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        // The listener receives a null restore list alongside the NOT_SUPPORTED result.
        listener.onIAPV4Restore(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    open fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")

        val resultApiList = ArrayList<ResultAPI>()

        // One result per requested pid, or a single result when the list is empty.
        if (!marketPidList.isEmpty()) {
            // For example, three pids give three identical results, so result i lines up with pid
            // i in the callback.
            for (i in marketPidList.indices) {
                resultApiList.add(
                    ResultAPI(
                        ResultAPI.NOT_SUPPORTED,
                        ResultAPI.Code.IAPV4NotSupportedMarket,
                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                    )
                )
            }
        } else {
            // An empty pid list still yields one result, so the listener never receives an empty
            // result list.
            resultApiList.add(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.IAPV4NotSupportedMarket,
                    "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                )
            )
        }

        listener.onIAPV4TransactionMultiFinish(resultApiList, marketPidList)
    }

    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        // Balance is reported as 0 with the NOT_SUPPORTED result.
        listener.onIAPV4Balance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        // The log tag says showPayment, but the reply goes to the market-info listener with null
        // market info.
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        // Uses the balance listener, reporting 0.
        listener.onIAPV4Balance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    /**
     * Only the success path stores consumableProductList, so later by-pid lookups depend on this
     * call having succeeded.
     */
    protected fun <T : MarketProduct> internalProductInfo(
        subLogTag: String, baseStoreProducts: ArrayList<T>?,
        listener: IAPV4.IAPV4ProductInfoListener
    ) {
        LoggerImpl.v("[HiveIAP] internal " + subLogTag + " productInfo")
        // All listener callbacks are posted through this handler, so they run on the main thread
        // whatever thread the network callback uses.
        val mainThreadHandler = Handler(Looper.getMainLooper())

        val param = JSONObject()
        val productJsonArray = JSONArray()

        try {
            // A null store list sends an empty JSON array instead of failing.
            if (baseStoreProducts != null) {
                for (product in baseStoreProducts) {
                    productJsonArray.put(product.toJSONObject())
                }
            }
            put(param, HiveKeys.KEY_market_product_list, productJsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] " + subLogTag + " productInfo Error : " + e)
            mainThreadHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4InvalidParamException,
                        "[HiveIAP] " + subLogTag + " productInfo Error : " + e
                    ), null, 0
                )
            }
            return
        }

        // On success the product map is stored and reported with the current balance on the main thread.
        IAPV4Network.product("consumable", param) { api, response, hiveProductList ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")

            // On failure, meaning an unsuccessful response or a null list, the existing map is
            // left unchanged.
            if (response.response.isSuccess && hiveProductList != null) {
                LoggerImpl.d("[HiveIAP] " + subLogTag + " ProductInfo REQUEST_PRODUCT was successful.")

                // The new map is built in full and then assigned. If two products share a
                // marketPid, the later one wins; a null element makes the !! throw.
                this.consumableProductList = HashMap<String?, IAPV4.IAPV4Product>().apply {
                    for (hiveProduct in hiveProductList) {
                        put(hiveProduct!!.marketPid, hiveProduct)
                    }
                }

                // The balance result code is ignored; the listener gets the product request's api
                // result together with whatever balance is returned.
                IAPV4Impl.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainThreadHandler.post {
                            listener.onIAPV4ProductInfo(
                                api,
                                hiveProductList,
                                balance
                            )
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] " + subLogTag + " REQUEST_PRODUCT error: " + api)
                // Failure reports the network result with a null list and a balance of 0.
                mainThreadHandler.post { listener.onIAPV4ProductInfo(api, null, 0) }
            }
        }
    }

    /**
     * Same flow as internalProductInfo, but it sends the "subscription" request type and fills
     * only subscriptionProductList, leaving the consumable map alone.
     */
    protected fun <T : MarketProduct> internalSubscriptionProductInfo(
        subLogTag: String, baseStoreProducts: ArrayList<T>?,
        listener: IAPV4.IAPV4ProductInfoListener
    ) {
        LoggerImpl.v("[HiveIAP] internal " + subLogTag + " productInfo")

        val mainThreadHandler = Handler(Looper.getMainLooper())

        val param = JSONObject()
        val productJsonArray = JSONArray()

        try {
            if (baseStoreProducts != null) {
                var product: MarketProduct?
                val productIterator = baseStoreProducts.iterator()
                // An explicit iterator walk that builds the same array as the for loop in the
                // consumable helper.
                while (productIterator.hasNext()) {
                    product = productIterator.next()
                    productJsonArray.put(product.toJSONObject())
                }
            }
            put(param, HiveKeys.KEY_market_product_list, productJsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] " + subLogTag + " productInfo Error : " + e)
            mainThreadHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4InvalidParamException,
                        "[HiveIAP] " + subLogTag + " productInfo Error : " + e
                    ), null, 0
                )
            }
            return
        }

        IAPV4Network.product("subscription", param) { api, response, hiveProductList ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")

            if (response.response.isSuccess && hiveProductList != null) {
                LoggerImpl.d("[HiveIAP] " + subLogTag + " ProductInfo REQUEST_PRODUCT was successful.")

                // Replaces the whole subscription map; a duplicate marketPid keeps the last
                // product.
                this.subscriptionProductList = HashMap<String?, IAPV4.IAPV4Product>().apply {
                    for (hiveProduct in hiveProductList) {
                        put(hiveProduct!!.marketPid, hiveProduct)
                    }
                }

                // As with consumables, only the balance value is forwarded, paired with the
                // product request's api result.
                IAPV4Impl.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainThreadHandler.post {
                            listener.onIAPV4ProductInfo(
                                api,
                                hiveProductList,
                                balance
                            )
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] " + subLogTag + " REQUEST_PRODUCT error: " + api)
                mainThreadHandler.post { listener.onIAPV4ProductInfo(api, null, 0) }
            }
        }
    }
}
