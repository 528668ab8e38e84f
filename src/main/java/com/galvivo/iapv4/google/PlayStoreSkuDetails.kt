/*
 * Wraps a Play Billing SKU JSON string as a SkuDetails, also keeping the item type and raw JSON
 * and reading the micros price and currency code from it once at construction; blank JSON throws
 * JSONException.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.SkuDetails
import org.json.JSONException
import org.json.JSONObject

class PlayStoreSkuDetails @Throws(JSONException::class)
internal constructor(internal var mItemType: String, internal var mJson: String) : SkuDetails(mJson) {
    var price_amount_micros: Long = 0
        internal set
    var price_currency_code: String
        internal set

    init {
        if (mJson.isNullOrBlank()) {
            throw JSONException("jsonSkuDetails is null")
        }

        val jsonDetails = JSONObject(mJson)
        // optLong and optString give 0 and an empty string when a key is absent, so a missing
        // price field does not throw.
        price_amount_micros = jsonDetails.optLong("price_amount_micros")
        price_currency_code = jsonDetails.optString("price_currency_code")
    }
    
    @Throws(JSONException::class)
    constructor(jsonSkuDetails: String) : this("inapp", jsonSkuDetails)
    
    override fun toString(): String {
        return "SkuDetails:" + mJson
    }
}
