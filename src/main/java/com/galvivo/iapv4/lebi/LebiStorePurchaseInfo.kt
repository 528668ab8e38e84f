package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

/**
 * The Lebi server's record of one purchase (its "purchase" object): who bought, and the trade and
 * bill item numbers the purchase server verifies it by. The JSON is kept as the receipt.
 */
class LebiStorePurchaseInfo @Throws(JSONException::class) constructor(json: String?) {
    val originalJson: String
    val uid: String?
    val vid: String?
    val tradeNo: String?
    val billItemId: String?

    init {
        if (json.isNullOrBlank()) throw JSONException("LebiStorePurchaseInfo json is empty")
        originalJson = json
        val jo = JSONObject(json)
        uid = jo.optString("uid").ifEmpty { null }
        vid = jo.optString("vid").ifEmpty { null }
        tradeNo = jo.getString("tradeno")
        billItemId = jo.optString("billitemid").ifEmpty { null }
    }

    override fun toString(): String = "LebiStorePurchaseInfo $originalJson"
}
