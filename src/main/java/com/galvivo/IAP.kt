package com.galvivo

import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

/**
 * The older purchase API a game calls (IAP v2). Every call is a thin call into IAPV2Impl; results
 * come back through the listener.
 */
object IAP {

    /** The v2 markets; the value is the server's market_id (IAPV2Market.marketIdToIAPType). */
    enum class IAPType(val value: Int) {
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3)
    }

    /** A product of a shop as the purchase server describes it: the game's pid and the market's. */
    class IAPProduct @Throws(JSONException::class) constructor(json: String) {
        val originalJson: String = json
        val gamePid: String?
        val marketPid: String
        val currency: String
        val price: Double
        val title: String
        val description: String

        init {
            val jo = JSONObject(json)
            gamePid = jo.optString("pid").ifEmpty { null }
            marketPid = jo.getString("market_pid")
            currency = jo.optString("currency")
            price = jo.optDouble("price", 0.0)
            title = jo.optString("title")
            description = jo.optString("description")
        }

        override fun toString(): String = "IAPProduct $originalJson"
    }

    /** The shop of one location code (the shop response's "shop" object). */
    class IAPShop @Throws(JSONException::class) constructor(json: String) {
        val originalJson: String = json
        val locationCode: String
        val productList: ArrayList<IAPProduct> = ArrayList()

        init {
            val jo = JSONObject(json)
            locationCode = jo.optString("location_code")
            jo.optJSONArray("product_list")?.let { array ->
                for (i in 0 until array.length()) {
                    productList.add(IAPProduct(array.getJSONObject(i).toString()))
                }
            }
        }

        override fun toString(): String = "IAPShop $originalJson"
    }

    /** What a v2 purchase or restore hands the game: the product and the server's transaction id. */
    class IAPReceipt(val product: IAPProduct?, val iapTransactionId: String?, val additionalInfo: String?) {
        override fun toString(): String =
            "IAPReceipt(product=${product?.marketPid}, iapTransactionId=$iapTransactionId, additionalInfo=$additionalInfo)"
    }

    fun interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAPType>?)
    }

    fun interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    fun interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }

    fun interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, iapReceipt: IAPReceipt?)
    }

    fun interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(result: ResultAPI, iapReceiptList: ArrayList<IAPReceipt>)
    }

    @JvmStatic
    fun initialize(listener: IAPMarketInfoListener) = IAPV2Impl.initialize(listener)

    @JvmStatic
    fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) = IAPV2Impl.getShopInfo(locationCode, listener)

    @JvmStatic
    fun purchase(pid: String, additionalInfo: String?, listener: IAPPurchaseReceiptListener) =
        IAPV2Impl.purchase(pid, additionalInfo, listener)

    @JvmStatic
    fun restoreReceipt(listener: IAPRestoreReceiptListener) = IAPV2Impl.restoreReceipt(listener)

    @JvmStatic
    fun showMarketSelection(listener: IAPMarketInfoListener) = IAPV2Impl.showMarketSelection(listener)

    @JvmStatic
    fun getBalanceInfo(listener: IAPBalanceInfoListener) = IAPV2Impl.getBalanceInfo(listener)

    @JvmStatic
    fun showCharge(listener: IAPBalanceInfoListener) = IAPV2Impl.showCharge(listener)
}
