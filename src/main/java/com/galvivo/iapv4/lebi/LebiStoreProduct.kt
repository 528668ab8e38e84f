package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

/** A Lebi store item, as the Lebi server lists it (priced in Lebi, the store's own currency). */
class LebiStoreProduct @Throws(JSONException::class) constructor(json: String) : MarketProduct() {
    val originalJson: String = json
    override val marketPid: String
    override val marketPrice: Double
    override val marketCurrency: String
    override val marketTitle: String
    override val marketDescription: String

    init {
        val jo = JSONObject(json)
        marketPid = jo.getString("market_pid")
        marketPrice = jo.optDouble("price", 0.0)
        marketCurrency = jo.optString("currency", "LEBI")
        marketTitle = jo.optString("title")
        marketDescription = jo.optString("description")
    }
}
