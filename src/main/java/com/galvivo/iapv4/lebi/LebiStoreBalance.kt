/*
 * Parses a JSON balance string into total, real and bonus counts and keeps the raw text for
 * toString. A blank string throws JSONException, any missing key reads as 0, and the setters can
 * be used only within the module.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStoreBalance @Throws(JSONException::class) constructor(jsonLebiBalanceInfo: String) {
    var originalJson: String = ""
        internal set
    var total: Int = 0
        internal set
    var real: Int = 0
        internal set
    var bonus: Int = 0
        internal set

    init {
        if (jsonLebiBalanceInfo.isBlank()) {
            throw JSONException("jsonLebiBalanceInfo is null")
        }

        originalJson = jsonLebiBalanceInfo
        JSONObject(originalJson).let {
            total = it.optInt("total")
            real = it.optInt("real")
            bonus = it.optInt("bonus")
        }
    }

    override fun toString(): String {
        return "LebiBalance Info: $originalJson"
    }
}
