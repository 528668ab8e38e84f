/*
 * Stand-in for the platform's servers (not the real service): the common layer's endpoints,
 * analytics logs, the concurrent-user beat and coupons, answered from the request and a small state.
 */
package com.galvivo.stubserver

import org.json.JSONArray
import org.json.JSONObject

/** What the analytics and coupon endpoints keep between calls. */
class CommonState {
    /** Every accepted log, in the order received. */
    val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** The last play time reported per player (vid). */
    val playTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /** The coupons each player has redeemed. */
    val coupons = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>()
}

private fun fail(code: Int, msg: String) = Reply(JSONObject().put("result_code", code).put("result_msg", msg))

fun StubServer.commonRoutes() {
    val st = { state("common") { CommonState() } }

    // A batch is kept whole or refused whole: it needs the app id and a non-empty logBody of
    // objects that each name their category.
    route("/analytics/log") { call ->
        val body = call.json
        val logs = body.optJSONArray("logBody") ?: JSONArray()
        when {
            body.optString("appId").isBlank() -> fail(400, "appId missing")
            logs.length() == 0 -> fail(400, "logBody empty")
            (0 until logs.length()).any { logs.optJSONObject(it)?.optString("category").isNullOrBlank() } ->
                fail(400, "log without category")
            else -> {
                for (i in 0 until logs.length()) st().logs += logs.getJSONObject(i)
                Reply(JSONObject().put("result_code", 0).put("count", logs.length()))
            }
        }
    }

    route("/analytics/concurrent") { call ->
        val body = call.json
        val vid = body.optString("vid")
        if (body.optString("appid").isBlank() || vid.isBlank()) {
            fail(400, "appid and vid required")
        } else {
            st().playTimes[vid] = body.optLong("play_time")
            Reply(JSONObject().put("result_code", 0))
        }
    }

    // Each coupon redeems once per player.
    route("/userengagement/coupon") { call ->
        val body = call.json
        val vid = body.optString("vid")
        val coupon = body.optString("coupon_id")
        if (vid.isBlank() || coupon.isBlank()) {
            fail(400, "vid and coupon_id required")
        } else if (!st().coupons.getOrPut(vid) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(coupon)) {
            fail(409, "coupon already used")
        } else {
            Reply(JSONObject().put("result_code", 0).put("coupon_id", coupon))
        }
    }
}
