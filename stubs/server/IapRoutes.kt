/*
 * Stand-in for the platform's servers (not the real service): the purchase endpoints (IAP v4 and
 * v2, and the Lebi store's web server), answered from the request and a small state: the markets
 * and products each app sells, the receipts verified, and the Lebi balances and trades.
 */
package com.galvivo.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** One product of the catalog: the game's pid, the store's pid, and the game's price for it. */
class IapProduct(val pid: String, val marketPid: String, val price: Double, val currency: String, val subscription: Boolean = false)

/** What the purchase endpoints keep between calls. */
class IapState {
    /** The products sold per market id (2 Google, 3 Lebi, 4 ONE store, 5 Amazon, 6 Huawei). */
    val catalog = ConcurrentHashMap<Int, MutableList<IapProduct>>().apply {
        put(2, mutableListOf(
            IapProduct("gem_100", "com.example.gem100", 0.99, "USD"),
            IapProduct("gem_500", "com.example.gem500", 4.99, "USD"),
            IapProduct("vip", "com.example.vip.month", 2.99, "USD", subscription = true)
        ))
    }

    /** Receipts verified so far, by the store's order id: the buyer (vid) and the store pid. */
    val receipts = ConcurrentHashMap<String, JSONObject>()

    /** Order ids the game has finished (post-purchase). */
    val finished: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Lebi balance per uid; a uid never charged has none. */
    val lebiBalance = ConcurrentHashMap<String, Int>()

    /** The purchases /lebi/purchase made, by trade number: what a Lebi receipt must repeat. */
    val lebiTrades = ConcurrentHashMap<String, JSONObject>()

    /** Page shown for the market choice when an app sells in more than one market. */
    var marketSelectPath = "/iap/market_select"
}

private fun answer(result: Int, msg: String, extra: JSONObject.() -> Unit = {}) =
    Reply(JSONObject().put("result", result).put("result_msg", msg).apply(extra))

/** The store's signature of a Play Store purchase: Base64 of the SHA-256 of its JSON. */
private fun playSignature(purchaseData: String): String =
    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(purchaseData.toByteArray(Charsets.UTF_8)))

fun StubServer.iapRoutes() {
    val st = { state("iap") { IapState() } }

    // The markets an app sells in, with the store pids of the asked type (consumable or
    // subscription). With more than one market, the game is sent a selection page.
    fun marketList(call: Call, subscription: Boolean, v2: Boolean): Reply {
        val body = call.json
        if (body.optString("appid").isBlank()) return answer(1000001, "appid missing")
        val list = JSONArray()
        st().catalog.toSortedMap().forEach { (marketId, products) ->
            if (v2 && marketId > 3) return@forEach
            val pids = JSONArray()
            products.filter { v2 || it.subscription == subscription }.forEach { pids.put(it.marketPid) }
            list.put(JSONObject().put("market_id", marketId).put("market_app_id", body.optString("appid")).put("market_pid_list", pids))
        }
        return answer(0, "success") {
            put("market_list", list)
            put("market_select_url", if (list.length() > 1) baseUrl + st().marketSelectPath else "")
            if (st().catalog.containsKey(4)) put("onestore_license_key", "license-" + body.optString("appid"))
        }
    }

    // The products a store reported that the app also sells there, at the game's price.
    fun products(marketId: Int, sent: JSONArray?, subscription: Boolean?): JSONArray {
        val catalog = st().catalog[marketId].orEmpty()
        val out = JSONArray()
        for (i in 0 until (sent?.length() ?: 0)) {
            val entry = sent!!.optJSONObject(i) ?: continue
            val p = catalog.firstOrNull { it.marketPid == entry.optString("market_pid") } ?: continue
            if (subscription != null && p.subscription != subscription) continue
            out.put(JSONObject()
                .put("pid", p.pid)
                .put("market_pid", p.marketPid)
                .put("price", p.price)
                .put("currency", p.currency)
                .put("display_price", "${p.currency} ${p.price}")
                .put("title", entry.optString("market_title", p.pid))
                .put("description", entry.optString("market_description")))
        }
        return out
    }

    /** Takes a verified order once: a repeat answers 1000503, "already verified". */
    fun takeOnce(order: String, body: JSONObject, marketPid: String): Pair<Int, String> {
        val record = JSONObject().put("vid", body.optString("vid")).put("market_pid", marketPid)
        return if (st().receipts.putIfAbsent(order, record) != null) 1000503 to "already verified" else 0 to "verified"
    }

    /**
     * Verifies a store receipt ({purchase_data, signature} for the Play Store) of the market the
     * body names: the signature must match the data, the product must be sold, and an order is
     * taken once (a repeat answers 1000503, "already verified"). A Lebi receipt must repeat a
     * trade that /lebi/purchase made (its number, buyer and item); the trade is its order.
     */
    fun verify(body: JSONObject, receipt: JSONObject?): Pair<Int, String> {
        if (receipt == null) return 1000500 to "no receipt"
        val marketId = body.optInt("market_id", 0)
        if (marketId == 3) {
            val trade = st().lebiTrades[receipt.optString("tradeno")]
            if (trade == null || trade.keys().asSequence().any { trade.optString(it) != receipt.optString(it) }) return 1000502 to "no such Lebi trade"
            return takeOnce(trade.optString("tradeno"), body, trade.optString("billitemid"))
        }
        if (marketId != 2) return 1000501 to "receipts of market $marketId are not verified here"
        val data = receipt.optString("purchase_data")
        val purchase = runCatching { JSONObject(data) }.getOrNull() ?: return 1000501 to "unreadable purchase data"
        if (receipt.optString("signature") != playSignature(data)) return 1000502 to "signature does not match"
        val sku = purchase.optString("productId")
        if (st().catalog[marketId].orEmpty().none { it.marketPid == sku }) return 1000504 to "product $sku is not sold"
        return takeOnce(purchase.optString("orderId"), body, sku)
    }

    // The market choice page: one link per market, answering as the SDK's pages do.
    route(st().marketSelectPath) { _ ->
        val names = mapOf(1 to "apple", 2 to "google", 3 to "lebi", 4 to "onestore", 5 to "amazon", 6 to "huawei")
        val links = st().catalog.keys.sorted().joinToString("") { id ->
            "<p><a href=\"c2s://marketSelectResult?result=${names[id]}\">${names[id]}</a></p>"
        }
        Reply(200, "<html><body>$links</body></html>", mapOf("Content-Type" to "text/html"))
    }

    route("/iapv4/market") { call ->
        marketList(call, call.json.optString("market_pid_type") == "subscription", v2 = false)
    }

    route("/iapv4/product") { call ->
        val body = call.json
        val sent = body.optJSONArray("market_product_list") ?: return@route answer(1000001, "market_product_list missing")
        val subscription = body.optString("market_pid_type") == "subscription"
        answer(0, "success") { put("product_list", products(body.optInt("market_id", 0), sent, subscription)) }
    }

    route("/iapv4/purchase") { call ->
        val body = call.json
        when (body.optString("api")) {
            "pre-purchase" ->
                if (body.optString("market_pid").isBlank()) answer(1000001, "market_pid missing") else answer(0, "noted")
            "purchase" -> {
                val receipt = runCatching { JSONObject(body.optString("hiveiap_receipt")) }.getOrNull()
                val (result, msg) = verify(body, receipt)
                answer(result, msg)
            }
            "post-purchase" -> {
                val receipt = runCatching { JSONObject(body.optString("hiveiap_receipt")) }.getOrNull()
                val orderId = runCatching { JSONObject(receipt!!.optString("purchase_data")).optString("orderId") }.getOrNull()
                if (orderId == null || !st().receipts.containsKey(orderId)) answer(1000505, "unknown purchase")
                else { st().finished += orderId; answer(0, "finished") }
            }
            else -> answer(1000001, "unknown api")
        }
    }

    route("/iapv2/market") { call -> marketList(call, subscription = false, v2 = true) }

    route("/iapv2/shop") { call ->
        val body = call.json
        val location = body.optString("location_code")
        if (location.isBlank()) return@route answer(1000001, "location_code missing")
        val list = products(body.optInt("market_id", 0), body.optJSONArray("market_product_list"), null)
        answer(0, "success") { put("shop", JSONObject().put("location_code", location).put("product_list", list)) }
    }

    route("/iapv2/purchase_check") { call ->
        val body = call.json
        val known = st().catalog[body.optInt("market_id", 0)].orEmpty().any { it.pid == body.optString("pid") }
        if (known) answer(0, "success") else answer(1000504, "pid ${body.optString("pid")} is not sold")
    }

    route("/iapv2/purchase") { call ->
        val body = call.json
        val product = st().catalog[body.optInt("market_id", 0)].orEmpty().firstOrNull { it.marketPid == body.optString("market_pid") }
        if (body.optInt("market_purchase_status", 0) != 1) return@route answer(0, "failure logged") { put("is_restore", "N") }
        val (result, msg) = verify(body, body.optJSONObject("receipt"))
        answer(result, msg) {
            if (product != null) put("product", JSONObject().put("pid", product.pid).put("market_pid", product.marketPid)
                .put("price", product.price).put("currency", product.currency))
            put("hiveiap_transaction_id", if (result == 0) "tx-" + body.optString("market_pid") + "-" + st().receipts.size else "")
            put("is_restore", if (body.optInt("request_type") == 2) "Y" else "N")
        }
    }

    // The Lebi store's web server: its items (market 3 of the catalog), balances and purchases
    // paid from them.
    route("/lebi/items") { _ ->
        val items = JSONArray()
        st().catalog[3].orEmpty().forEach {
            items.put(JSONObject().put("market_pid", it.marketPid).put("price", it.price).put("currency", it.currency).put("title", it.pid))
        }
        answer(0, "success") { put("item_list", items) }
    }

    route("/lebi/balance") { call ->
        val uid = call.json.optString("uid")
        if (uid.isBlank()) return@route answer(1000006, "sign in first")
        val total = st().lebiBalance[uid] ?: 0
        answer(0, "success") { put("balance", JSONObject().put("total", total).put("real", total).put("bonus", 0)) }
    }

    route("/lebi/purchase") { call ->
        val body = call.json
        val uid = body.optString("uid")
        val item = st().catalog[3].orEmpty().firstOrNull { it.marketPid == body.optString("market_pid") }
        when {
            uid.isBlank() -> answer(1000006, "sign in first")
            item == null -> answer(1000504, "item is not sold")
            (st().lebiBalance[uid] ?: 0) < item.price -> answer(1000507, "balance too low")
            else -> {
                st().lebiBalance.compute(uid) { _, v -> (v ?: 0) - item.price.toInt() }
                val tradeNo = "lebi-" + System.nanoTime()
                val trade = JSONObject().put("uid", uid).put("vid", body.optString("vid")).put("tradeno", tradeNo).put("billitemid", item.marketPid)
                st().lebiTrades[tradeNo] = trade
                answer(0, "paid") { put("purchase", trade) }
            }
        }
    }
}
