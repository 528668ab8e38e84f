/*
 * Exposes in-app purchasing to a game as one object whose @JvmStatic entry points pass their
 * arguments straight to IAPV4Impl, and defines the data types those calls hand back. Server
 * product JSON is parsed into IAPV4Product. Each market's purchase data is wrapped in its own
 * IAPV4Receipt subclass, which builds its hiveiapReceipt JSON once, at construction.
 * getSelectedMarketType turns IAPV4Impl's integer selection back into an IAPV4Type, giving null
 * for 0 or for any number no constant holds.
 */
package com.galvivo

import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.google.PlayStorePurchase
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.standalone.HiveLifecycle
import com.onestore.iap.api.PurchaseData
import org.json.JSONException
import org.json.JSONObject
import com.amazon.device.iap.model.Receipt as AmazonReceipt
import com.amazon.device.iap.model.UserData as AmazonUserData

/**
 * The purchase API a game calls (IAP v4). Every call is a thin call into IAPV4Impl; results come
 * back through the listener, on the main thread.
 */
object IAPV4 {

    /**
     * The markets. The value is the server's market_id and the key of IAPV4Impl.markets, so none is
     * 0 (0 means "no market selected"); Apple, Google and Lebi share their ids with the v2 IAPType.
     */
    enum class IAPV4Type(val value: Int) {
        /**
         * The values run 1 to 6 without repeats, so findValue can match at most one constant for
         * any number.
         */
        APPLE_APPSTORE(1),
        GOOGLE_PLAYSTORE(2),
        HIVE_LEBI(3),
        ONESTORE(4),
        AMAZON_APPSTORE(5),
        /**
         * IAPV4ReceiptHuawei and callers reference this constant as it is spelled, so changing its
         * spelling changes the public identifier.
         */
        HUAWAI_APPGALLERY(6);

        companion object {
            @JvmStatic
            fun findValue(value: Int): IAPV4Type? = values().firstOrNull { it.value == value }
        }
    }

    /** A product as the purchase server describes it (one entry of the product response's product_list). */
    class IAPV4Product @Throws(JSONException::class) constructor(json: String) {
        /**
         * Kept verbatim so toString can print the product exactly as the server sent it.
         */
        val originalJson: String = json
        val marketPid: String
        val currency: String
        val price: Double
        val displayPrice: String
        val title: String
        val description: String
        val originalPrice: Double
        val displayOriginalPrice: String

        init {
            // Malformed text makes this constructor throw JSONException, which is declared with
            // @Throws so Java callers must handle it.
            val jo = JSONObject(json)
            // market_pid is the only required key: getString throws when it is absent, while every
            // other field falls back to an empty string or 0.0.
            marketPid = jo.getString("market_pid")
            currency = jo.optString("currency")
            // A missing price reads as 0.0. When the purchase also carries 0.0, IAPV4ReceiptGoogle
            // then has no product price to fall back on and reports 0.0 as gamePrice.
            price = jo.optDouble("price", 0.0)
            displayPrice = jo.optString("display_price")
            title = jo.optString("title")
            description = jo.optString("description")
            originalPrice = jo.optDouble("original_price", 0.0)
            displayOriginalPrice = jo.optString("display_original_price")
        }

        override fun toString(): String = "IAPV4Product $originalJson"
    }

    /**
     * What a purchase or restore hands the game. hiveiapReceipt is the store's proof of the purchase
     * as JSON, which the server verifies; bypassInfo (Base64 JSON, set by IAPV4Impl) is what the game
     * passes on to its own server.
     */
    abstract class IAPV4Receipt(
        val type: IAPV4Type,
        val product: IAPV4Product,
        val additionalInfo: String?
    ) {
        /**
         * Starts empty and is assigned after construction, so it is a var while the other receipt
         * fields are fixed.
         */
        var bypassInfo: String = ""

        abstract val hiveiapReceipt: String

        /**
         * Lists only the receipt class, market, product id and additionalInfo, and leaves
         * hiveiapReceipt and bypassInfo out of the text.
         */
        override fun toString(): String =
            "${javaClass.simpleName}(type=$type, marketPid=${product.marketPid}, additionalInfo=$additionalInfo)"
    }

    class IAPV4ReceiptGoogle(
        product: IAPV4Product,
        additionalInfo: String?,
        purchase: PlayStorePurchase
    ) : IAPV4Receipt(IAPV4Type.GOOGLE_PLAYSTORE, product, additionalInfo) {
        val orderId: String? = purchase.orderId
        val token: String? = purchase.token
        // The developer payload that would carry the game's price, currency and vid is never
        // attached to the purchase (Play Billing takes none at launch), so these fall back to the
        // product and the signed-in account.
        val gamePrice: Double = if (purchase.gamePrice != 0.0) purchase.gamePrice else product.price
        val gameCurrency: String = purchase.gameCurrency.ifBlank { product.currency }
        /**
         * Falls back to an empty string when the account has no vid, so this field is never null.
         */
        val vid: String = purchase.vid.ifBlank { HiveLifecycle.account.vid ?: "" }
        /**
         * Uses the same purchase_data and signature keys as the OneStore and Huawei receipts,
         * filled with the store's raw purchase JSON and its signature.
         */
        override val hiveiapReceipt: String = JSONObject().apply {
            put("purchase_data", purchase.originalJson)
            put("signature", purchase.signature)
        }.toString()
    }

    /**
     * Unlike the Google receipt, this one does not read the player's vid from the account; the
     * caller supplies it as purchaseVid.
     */
    class IAPV4ReceiptOneStoreV5(
        product: IAPV4Product,
        additionalInfo: String?,
        val purchaseVid: String,
        purchaseData: PurchaseData
    ) : IAPV4Receipt(IAPV4Type.ONESTORE, product, additionalInfo) {
        val orderId: String? = purchaseData.orderId
        override val hiveiapReceipt: String = JSONObject().apply {
            put("purchase_data", purchaseData.purchaseData)
            put("signature", purchaseData.signature)
        }.toString()
    }

    class IAPV4ReceiptLebi(
        product: IAPV4Product,
        additionalInfo: String?,
        purchaseInfo: LebiStorePurchaseInfo
    ) : IAPV4Receipt(IAPV4Type.HIVE_LEBI, product, additionalInfo) {
        val tradeno: String? = purchaseInfo.tradeNo
        val vid: String? = purchaseInfo.vid
        /**
         * Passed through unchanged, not wrapped with a signature as the Google, OneStore and
         * Huawei receipts are.
         */
        override val hiveiapReceipt: String = purchaseInfo.originalJson
    }

    class IAPV4ReceiptAmazon(
        product: IAPV4Product,
        additionalInfo: String?,
        userData: AmazonUserData,
        receipt: AmazonReceipt
    ) : IAPV4Receipt(IAPV4Type.AMAZON_APPSTORE, product, additionalInfo) {
        val userId: String? = userData.userId
        val marketPlace: String? = userData.marketplace
        val receiptId: String = receipt.receiptId
        val sku: String = receipt.sku
        val productType: String = receipt.productType.toString()
        /**
         * Date.time gives milliseconds since the epoch; a null date is stored as 0L, and
         * cancelDate below does the same.
         */
        val purchaseDate: Long = receipt.purchaseDate?.time ?: 0L
        val cancelDate: Long = receipt.cancelDate?.time ?: 0L
        /**
         * org.json drops a key whose put value is null, so a null userId leaves userId out of the
         * receipt JSON.
         */
        override val hiveiapReceipt: String = JSONObject().apply {
            put("userId", userId)
            put("receiptId", receiptId)
            put("sku", sku)
        }.toString()
    }

    /**
     * Always passes a null additionalInfo to the base class, so this receipt never carries one.
     */
    class IAPV4ReceiptHuawei(
        product: IAPV4Product,
        val purchaseData: String,
        val signature: String
    ) : IAPV4Receipt(IAPV4Type.HUAWAI_APPGALLERY, product, null) {
        /**
         * Parsed at construction, so purchaseData that is not a JSON object makes the receipt
         * constructor throw JSONException.
         */
        private val data = JSONObject(purchaseData)
        /**
         * Absent keys give an empty string for orderId and productId, and 0 for priceType, which
         * is read from the kind key.
         */
        val orderId: String = data.optString("orderId")
        val productId: String = data.optString("productId")
        val priceType: Int = data.optInt("kind")
        override val hiveiapReceipt: String = JSONObject().apply {
            put("purchase_data", purchaseData)
            put("signature", signature)
        }.toString()
    }

    /**
     * Each listener is a fun interface, so a Kotlin caller can pass a lambda and Java can pass a
     * lambda or an implementation.
     */
    fun interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    fun interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    fun interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    fun interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapV4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    fun interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    fun interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    fun interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    fun interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    @JvmStatic
    fun marketConnect(listener: IAPV4MarketInfoListener) = IAPV4Impl.marketConnect(listener)

    @JvmStatic
    fun getProductInfo(listener: IAPV4ProductInfoListener) = IAPV4Impl.getProductInfo(listener)

    @JvmStatic
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) = IAPV4Impl.getSubscriptionProductInfo(listener)

    @JvmStatic
    fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) =
        IAPV4Impl.purchase(marketPid, additionalInfo, listener)

    @JvmStatic
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) =
        IAPV4Impl.purchaseSubscriptionUpdate(marketPid, oldMarketPid, additionalInfo, listener)

    @JvmStatic
    fun restore(listener: IAPV4RestoreListener) = IAPV4Impl.restore(listener)

    @JvmStatic
    fun restoreSubscription(listener: IAPV4RestoreListener) = IAPV4Impl.restoreSubscription(listener)

    @JvmStatic
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) =
        IAPV4Impl.transactionFinish(marketPid, listener)

    @JvmStatic
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) =
        IAPV4Impl.transactionMultiFinish(marketPidList, listener)

    @JvmStatic
    fun showMarketSelection(listener: IAPV4MarketInfoListener) = IAPV4Impl.showMarketSelection(listener)

    @JvmStatic
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) = IAPV4Impl.getBalanceInfo(listener)

    @JvmStatic
    fun showCharge(listener: IAPV4BalanceInfoListener) = IAPV4Impl.showCharge(listener)

    @JvmStatic
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) = IAPV4Impl.checkPromotePurchase(listener)

    @JvmStatic
    fun setPromotePurchaseMarketPid(marketPid: String) = IAPV4Impl.setPromotePurchaseMarketPid(marketPid)

    /** The market the purchases go to, or null while none is selected. */
    @JvmStatic
    fun getSelectedMarketType(): IAPV4Type? = IAPV4Type.findValue(IAPV4Impl.selectedMarket)

    @JvmStatic
    fun setUseGoogleAccountId(isOn: Boolean) = IAPV4Impl.setUseGoogleAccountId(isOn)
}
