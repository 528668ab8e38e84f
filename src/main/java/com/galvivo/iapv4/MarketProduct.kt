package com.galvivo.iapv4

import org.json.JSONException
import org.json.JSONObject

/**
 * A product as one store lists it. Its toJSONObject() is the entry of market_product_list that the
 * product request sends, so the server can match its products to the store's.
 */
abstract class MarketProduct {
    abstract val marketPid: String
    abstract val marketPrice: Double
    abstract val marketCurrency: String
    abstract val marketTitle: String
    abstract val marketDescription: String

    /**
     * The store's receipt (JSON) once the product was bought. Callers both assign it and call
     * setReceipt(), so the JVM accessors are renamed to leave room for the explicit setter.
     */
    @get:JvmName("receiptValue")
    @set:JvmName("receiptValue")
    var receipt: String? = null

    fun setReceipt(receipt: String?) {
        this.receipt = receipt
    }

    @Throws(JSONException::class)
    open fun toJSONObject(): JSONObject = JSONObject().apply {
        put("market_pid", marketPid)
        put("market_price", marketPrice)
        put("market_currency", marketCurrency)
        put("market_title", marketTitle)
        put("market_description", marketDescription)
    }

    override fun toString(): String = "${javaClass.simpleName} ${toJSONObject()}"
}
