package com.galvivo.iapv4.lebi

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * Talks to the Lebi web server for both the v4 and the v2 Lebi store: its item list, a purchase
 * paid from the signed-in user's Lebi balance, and the balance. Each call runs on its own thread
 * and answers once, on that thread (the stores post to main themselves). A reply whose "result"
 * is not 0 is a failure; errors use the IAPLebi codes, which the stores convert.
 */
class LebiStoreHelper {

    /** The items the Lebi server sells for this app. */
    class LebiStoreItemList(val lebiStoreProductList: ArrayList<LebiStoreProduct>) {
        override fun toString(): String = "LebiStoreItemList $lebiStoreProductList"
    }

    /** The page a user tops up his Lebi balance on. */
    val chargeUrl: String get() = UrlManager.LebiWeb.charge

    fun initialize(listener: (ResultAPI, LebiStoreItemList?) -> Unit) {
        post(UrlManager.LebiWeb.items, baseBody(), ResultAPI.Code.IAPLebiInitializeNetworkError) { result, reply ->
            if (reply == null) return@post listener(result, null)
            try {
                val list = ArrayList<LebiStoreProduct>()
                val items = reply.getJSONArray("item_list")
                for (i in 0 until items.length()) list.add(LebiStoreProduct(items.getJSONObject(i).toString()))
                listener(result, LebiStoreItemList(list))
            } catch (e: Exception) {
                listener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPLebiInitializeJsonException, "[HiveIAP] Lebi item list: $e"), null)
            }
        }
    }

    fun purchase(
        pid: String,
        marketPid: String,
        additionalInfo: String?,
        listener: (ResultAPI, String, String, String?, LebiStorePurchaseInfo?) -> Unit
    ) {
        val body = baseBody().apply {
            put("pid", pid)
            put("market_pid", marketPid)
            put("additionalinfo", additionalInfo)
        }
        post(UrlManager.LebiWeb.purchase, body, ResultAPI.Code.IAPLebiPurchaseNetworkError) { result, reply ->
            if (reply == null) return@post listener(result, pid, marketPid, additionalInfo, null)
            try {
                val info = LebiStorePurchaseInfo(reply.getJSONObject("purchase").toString())
                listener(result, pid, marketPid, additionalInfo, info)
            } catch (e: Exception) {
                listener(
                    ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPLebiPurchaseJsonException, "[HiveIAP] Lebi purchase: $e"),
                    pid, marketPid, additionalInfo, null
                )
            }
        }
    }

    fun balance(listener: (ResultAPI, LebiStoreBalance?) -> Unit) {
        post(UrlManager.LebiWeb.balance, baseBody(), ResultAPI.Code.IAPLebiBalanceNetworkError) { result, reply ->
            if (reply == null) return@post listener(result, null)
            try {
                listener(result, LebiStoreBalance(reply.getJSONObject("balance").toString()))
            } catch (e: Exception) {
                listener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPLebiBalanceParamJsonException, "[HiveIAP] Lebi balance: $e"), null)
            }
        }
    }

    private fun baseBody(): JSONObject {
        val account = HiveLifecycle.account
        return JSONObject().apply {
            put("appid", Configuration.appId)
            put("did", account.did)
            put("uid", account.uid)
            put("vid", account.vid)
            put("sessionkey", account.uidSession)
        }
    }

    /** The reply is given only with a success result; otherwise null with the failure. */
    private fun post(url: String, body: JSONObject, networkError: ResultAPI.Code, answer: (ResultAPI, JSONObject?) -> Unit) {
        Thread {
            val reply: JSONObject? = try {
                val request = Request(url).apply {
                    contentType = Request.ContentType.JSON
                    this.body = body.toString().toByteArray()
                }
                Network.sync(request).content?.let { JSONObject(String(it)) }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] Lebi request $url failed: $e")
                null
            }
            when {
                reply == null -> answer(ResultAPI(ResultAPI.NETWORK, networkError, "[HiveIAP] Lebi server did not answer: $url"), null)
                reply.optInt("result", -1) != 0 -> answer(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiInternalRequestException, "[HiveIAP] Lebi server: ${reply.optString("result_msg")}"),
                    null
                )
                else -> answer(ResultAPI(), reply)
            }
        }.start()
    }
}
