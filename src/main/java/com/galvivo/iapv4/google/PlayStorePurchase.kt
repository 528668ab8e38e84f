/*
 * Extends the billing library's Purchase with extra data: the item type, a parsed copy of the
 * original JSON, the purchase token, and sale fields read from the developer payload as JSON. The
 * superclass keeps the raw JSON and signature, and the constructor then parses both strings. An
 * empty payload, or one that fails to parse, leaves every payload field empty or zero, so
 * construction still succeeds.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.HiveKeys
import org.json.JSONException
import org.json.JSONObject

class PlayStorePurchase : Purchase {
    var itemType: String
        internal set

    var originalJsonObject: JSONObject
        internal set

    var token: String
        internal set

    var pid: String
        internal set

    var vid: String
        internal set

    var uid: String
        internal set

    var marketCurrency: String
        internal set

    var marketPrice: Long = 0
        internal set

    var gameCurrency: String
        internal set

    var gamePrice = 0.0
        internal set

    var serverId: String
        internal set

    var additionalInfo: String
        internal set

    @Throws(JSONException::class)
    constructor(itemType: String, jsonPurchaseInfo: String, signature: String) : super(
        jsonPurchaseInfo,
        signature
    ) {
        // A blank purchase string is rejected with the JSONException that the constructor
        // declares.
        if (jsonPurchaseInfo.isBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        this.itemType = itemType
        originalJsonObject = JSONObject(originalJson)

        // Prefers the "token" key and falls back to "purchaseToken". If neither is present the
        // token is an empty string, because optString returns an empty string for a missing key.
        val jTmpTokenVal: String = originalJsonObject.optString("token" , originalJsonObject.optString("purchaseToken"))
        this.token = jTmpTokenVal

        try {
            if (!developerPayload.isNullOrBlank()) {
                // The payload must be a JSON object. An array or plain text throws here, and the
                // catch below then resets all fields.
                val jSubTmp = JSONObject(this.developerPayload)
                pid = jSubTmp.optString(HiveKeys.KEY_pid.value)
                vid = jSubTmp.optString(PlayStore.JSONTOKEN_VID.value)
                uid = jSubTmp.optString(PlayStore.JSONTOKEN_UID.value)
                marketCurrency = jSubTmp.optString(PlayStore.JSONTOKEN_MARKET_CURRENCY.value)
                // A missing or non-numeric price falls back to 0 or 0.0 instead of throwing.
                marketPrice = jSubTmp.optLong(PlayStore.JSONTOKEN_MARKET_PRICE.value, 0)
                gameCurrency = jSubTmp.optString(PlayStore.JSONTOKEN_GAME_CURRENCY.value)
                gamePrice = jSubTmp.optDouble(PlayStore.JSONTOKEN_GAME_PRICE.value, 0.0)
                serverId = jSubTmp.optString(PlayStore.JSONTOKEN_SERVER_ID.value)
                additionalInfo = jSubTmp.optString(PlayStore.JSONTOKEN_ADDITIONAL_INFO.value)

                // When the first additional-info key is absent or blank, a second key name is
                // tried, so either spelling in the payload fills the field.
                if (additionalInfo.isBlank()) {
                    additionalInfo = jSubTmp.optString(HiveKeys.KEY_additionalinfo.value)
                }
            } else {
                pid = ""
                vid = ""
                uid = ""
                marketCurrency = ""
                marketPrice = 0
                gameCurrency = ""
                gamePrice = 0.0
                serverId = ""
                additionalInfo = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pid = ""
            vid = ""
            uid = ""
            marketCurrency = ""
            marketPrice = 0
            gameCurrency = ""
            gamePrice = 0.0
            serverId = ""
            additionalInfo = ""
        }
    }

    override fun toString(): String {
        return "PurchaseInfo(type:" + this.itemType + "):" + this.originalJson
    }
}
