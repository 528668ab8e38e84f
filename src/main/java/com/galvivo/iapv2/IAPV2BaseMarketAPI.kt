package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * Base of IAPV2Impl and of each v2 market. Operations a market does not override answer
 * NOT_SUPPORTED at once, on the caller's thread.
 */
abstract class IAPV2BaseMarketAPI {

    /**
     * Callers write the flag as `initialized = x`, `isInitialized = x` and `isInitialized()`, so
     * it is one field under those three forms.
     */
    var initialized: Boolean = false

    @get:JvmName("isInitializedValue")
    @set:JvmName("setInitializedValue")
    var isInitialized: Boolean
        get() = initialized
        set(value) {
            initialized = value
        }

    fun isInitialized(): Boolean = initialized

    /** Only read it after isMarketValueInitialized() is true: an unset lateinit throws. */
    internal lateinit var market: IAPV2Impl.IAPV2Market

    fun isMarketValueInitialized(): Boolean = ::market.isInitialized

    /** The products of the shop last asked for; the lookups below search it. */
    protected var shopProducts: ArrayList<IAP.IAPProduct> = ArrayList()

    abstract fun initialize(listener: IAP.IAPMarketInfoListener)

    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)

    abstract fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener)

    abstract fun restore(listener: IAPV2Impl.InternalRestoreListener)

    open fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showMarketSelection")
        listener.onIAPMarketInfo(notSupported(), null)
    }

    open fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket getBalanceInfo")
        listener.onIAPBalance(notSupported(), 0)
    }

    open fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPBalance(notSupported(), 0)
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    open fun onDestroy(activity: Activity) {
    }

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /** The shop's product with this game pid, or null before the shop was loaded. */
    fun getProductInfo(pid: String): IAP.IAPProduct? = shopProducts.firstOrNull { it.gamePid == pid }

    fun getProductInfoByMarketPid(marketPid: String): IAP.IAPProduct? = shopProducts.firstOrNull { it.marketPid == marketPid }

    protected fun notSupported() =
        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")

    /**
     * Asks the server for the shop of locationCode with the store's products, keeps its products for
     * the lookups, then answers with the balance, on the main thread. On failure the shop is null.
     */
    protected fun <T : MarketProduct> internalShopInfo(
        subLogTag: String,
        baseStoreProducts: ArrayList<T>?,
        locationCode: String,
        listener: IAP.IAPShopInfoListener
    ) {
        LoggerImpl.v("[HiveIAP] internal $subLogTag shopInfo")
        val mainThreadHandler = Handler(Looper.getMainLooper())
        val param = JSONObject()
        try {
            val products = JSONArray()
            baseStoreProducts?.forEach { products.put(it.toJSONObject()) }
            param.put("location_code", locationCode)
            param.put("market_product_list", products)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag shopInfo Error : $e")
            mainThreadHandler.post {
                listener.onIAPShopInfo(
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] $subLogTag shopInfo Error : $e"),
                    null, 0
                )
            }
            return
        }

        IAPV2Network.shop(param) { api, _, iapShop ->
            if (api.isSuccess && iapShop != null) {
                shopProducts = ArrayList(iapShop.productList)
                IAPV2Impl.getBalanceInfo(IAP.IAPBalanceInfoListener { _, balance ->
                    mainThreadHandler.post { listener.onIAPShopInfo(api, iapShop, balance) }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag shopInfo error: $api")
                mainThreadHandler.post { listener.onIAPShopInfo(api, null, 0) }
            }
        }
    }
}
