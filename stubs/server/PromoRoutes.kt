/*
 * Stand-in for the platform's servers (not the real service): the promotion endpoints (views,
 * banners, review, exit, logs, invitation) and the push endpoints (tokens, consent, opens, sender
 * ids), answered from the request and a small state.
 */
package com.galvivo.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** What the promotion and push endpoints keep between calls. */
class PromoState {
    /** The banners getBannerInfo filters; tests may add or change them. */
    val banners: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf(
        banner(301, "event", "great"), banner(302, "event", "small"), banner(303, "notice", "rolling")))
    /** When each web view type's contents started (seconds); a later start makes a new badge. */
    val contentStart = ConcurrentHashMap<String, Long>()
    /** The review button each player (vid) pressed last. */
    val reviewClicks = ConcurrentHashMap<String, String>()
    /** Every log (open/click banner, exit click, video end/close, companion, cpi, push open), in order. */
    val logs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** The push registration of each device (did): token, market and consent. */
    val pushTokens = ConcurrentHashMap<String, JSONObject>()
    /** The offerwall's state sent to the game: 1 enabled, 0 disabled. */
    @Volatile var offerwallState: Int = 1

    companion object {
        fun banner(pid: Int, camp: String, type: String): JSONObject = JSONObject()
            .put("pid", pid).put("type_camp", camp).put("type_banner", type)
            .put("image", "/promotion/image/$pid.png").put("link", "/promotion/page/banner?pid=$pid")
            .put("type_link", "webview").put("start_date", "2026-01-01 00:00:00").put("end_date", "2027-01-01 00:00:00")
    }
}

private fun ok(json: JSONObject = JSONObject()) = Reply(json.put("result_code", 200).put("result_message", "success"))
private fun failWith(code: Int, msg: String) = Reply(JSONObject().put("result_code", code).put("result_message", msg))

private fun Call.base(): String = "http://" + (header("Host") ?: "127.0.0.1")
private fun Call.promotion(): JSONObject = json.optJSONObject("promotion") ?: JSONObject()
private fun Call.vid(): String = json.optJSONObject("user")?.optString("vid").orEmpty()

/** The player or device a push request names: playerId (v4), vid (v1), else did. */
private fun Call.pushIdentity(): String? {
    val id = json.optJSONObject("identifier") ?: return null
    return listOf("playerId", "vid", "did").map { id.optString(it) }.firstOrNull { it.isNotBlank() }
}

fun StubServer.promoRoutes() {
    val st = { state("promo") { PromoState() } }

    /** One web view entry of [type] (a page on this server), with its badge and look. */
    fun webview(call: Call, type: String, pid: Int, contentKey: String = ""): JSONObject {
        val start = st().contentStart.getOrPut(type) { System.currentTimeMillis() / 1000 - 60 }
        val entry = JSONObject().put("url", "${call.base()}/promotion/page/$type?pid=$pid")
            .put("type_webview", type).put("content_key", contentKey).put("pid", pid)
            .put("badge", JSONObject().put("type_badge", "new").put("startdate", start).put("expire_second", 7 * 86400))
        when (type) {
            "offerwall" -> entry.put("style", "fullscreen").put("state", st().offerwallState)
            "custom_view" -> entry.put("style", "fullscreen").put("appearance", JSONObject().put("type", "fullscreen"))
            "custom_board" -> entry.put("style", "fullscreen").put("appearance", JSONObject().put("type", "frame"))
            "banner", "banner_detail" -> {
                entry.put("style", "banner")
                if (type == "banner_detail") entry.put("banner_detail", JSONObject().put("bucket_number", 1)
                    .put("image", "${call.base()}/promotion/image/$pid.png").put("link", "${call.base()}/promotion/page/banner?pid=$pid")
                    .put("type_link", "webview").put("event_period", JSONObject().put("visiable", "n")))
            }
            else -> entry.put("style", "fullscreen")
        }
        return entry
    }

    // The views of one type: news, notice, banners, the offerwall, a custom content by its key, or
    // "all" (every type, for badges). "companion" records the player's acquisition instead.
    route("/promotion/v2/init") { call ->
        val p = call.promotion()
        val type = p.optString("type_webview")
        val key = p.optString("content_key")
        val list = JSONArray()
        when (type) {
            "news" -> list.put(webview(call, "news", 101))
            "notice" -> list.put(webview(call, "notice", 111))
            "banner", "banner_detail" -> { list.put(webview(call, type, 121)); list.put(webview(call, type, 122)) }
            "offerwall" -> list.put(webview(call, "offerwall", 131))
            "spot", "custom_view", "custom_board" ->
                if (key.isBlank()) return@route failWith(400, "content_key required")
                else list.put(webview(call, type, 140 + key.length, key))
            "all" -> for (t in listOf("news", "notice")) list.put(webview(call, t, if (t == "news") 101 else 111))
            "companion" -> st().logs += JSONObject().put("log", "companion").put("vid", call.vid()).put("deeplink", p.opt("deeplink") ?: JSONObject.NULL)
            else -> return@route failWith(400, "unknown type_webview '$type'")
        }
        ok(JSONObject().put("count", list.length()).put("webview", list).put("banner_image_list", JSONArray()))
    }

    // Banners of one campaign type and banner type; "all" matches any.
    route("/promotion/v2/banner") { call ->
        val p = call.promotion()
        val camp = p.optString("type_camp")
        val type = p.optString("type_banner")
        if (camp.isBlank() || type.isBlank()) return@route failWith(400, "type_camp and type_banner required")
        val list = JSONArray()
        synchronized(st().banners) {
            st().banners.filter { (camp == "all" || it.optString("type_camp") == camp) && (type == "all" || it.optString("type_banner") == type) }
                .forEach { list.put(JSONObject(it.toString()).put("image", call.base() + it.optString("image")).put("link", call.base() + it.optString("link"))) }
        }
        ok(JSONObject().put("count", list.length()).put("banner", list))
    }

    // The review popup shows (state 1) until the player went to review ("ok").
    route("/promotion/v2/review") { call ->
        val reviewed = st().reviewClicks[call.vid()] == "ok"
        ok(JSONObject().put("state", if (reviewed) 0 else 1).put("url", "${call.base()}/store/review")
            .put("label", JSONObject().put("title", "Enjoying the game?").put("msg", "Please rate us.")
                .put("ok", "Rate").put("no", "No thanks").put("next", "Later")))
    }

    route("/promotion/v2/review_click") { call ->
        val button = call.promotion().optString("type_button")
        if (button !in setOf("ok", "no", "next")) return@route failWith(400, "type_button must be ok, no or next")
        st().reviewClicks[call.vid()] = button
        ok()
    }

    route("/promotion/v2/more_games") { call ->
        ok(JSONObject().put("url", "${call.base()}/promotion/page/more_games")
            .put("label", JSONObject().put("msg", "Quit the game?").put("more", "More games").put("close", "Quit").put("cancel", "Cancel")))
    }

    // Plain logs: each needs its fields and is kept in order.
    fun log(path: String, vararg required: String) = route(path) { call ->
        val p = call.promotion()
        val missing = required.filter { !p.has(it) }
        if (missing.isNotEmpty()) failWith(400, "missing ${missing.joinToString()}")
        else { st().logs += JSONObject(p.toString()).put("log", path.substringAfterLast('/')).put("vid", call.vid()); ok() }
    }
    log("/promotion/v2/more_games_click", "type_button")
    log("/promotion/v2/news_log_open_banner", "pid", "bucket_number")
    log("/promotion/v2/video_end", "pid")
    log("/promotion/v2/video_close", "pid", "type_video_close", "runtime")

    // The click log answers the id and tail the banner link carries on.
    route("/promotion/v2/news_log_click_banner") { call ->
        val p = call.promotion()
        if (!p.has("pid")) return@route failWith(400, "pid required")
        st().logs += JSONObject(p.toString()).put("log", "news_log_click_banner").put("vid", call.vid())
        ok(JSONObject().put("click_id", "c${p.optInt("pid")}-${st().logs.size}").put("click_tail", call.vid().ifBlank { "guest" }))
    }

    // Download info: answered with result_code 0 (its own success code).
    route("/promotion/v2/cpi") { call ->
        val b = call.json
        if (b.optString("appid").isBlank()) Reply(JSONObject().put("result_code", 400).put("result_message", "appid required"))
        else { st().logs += JSONObject().put("log", "cpi").put("appid", b.optString("appid")).put("did", b.opt("did") ?: ""); Reply(JSONObject().put("result_code", 0)) }
    }

    // The player's invitation: a message and a link that name the player.
    route("/promotion/v2/ua_user") { call ->
        val vid = call.vid()
        if (vid.isBlank() || vid == "-703") return@route failWith(401, "login required")
        val appid = call.json.optJSONObject("game")?.optString("appid").orEmpty()
        val link = "${call.base()}/ua/invite?appid=$appid&inviter=$vid"
        ok(JSONObject().put("invite_message", "Play $appid with me!").put("invite_link", link).put("qrcode", "$link&qr=1"))
    }

    // The banner images the entries name (<pid>.png): a small solid PNG, its colour made from the pid.
    route("/promotion/image/") { call ->
        val pid = call.path.substringAfterLast('/').removeSuffix(".png").toIntOrNull()
            ?: return@route Reply(404, "no image ${call.path}")
        val image = java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 32, IntArray(64 * 32) { (pid * 0x2f1b3) and 0xffffff }, 0, 64)
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        Reply(200, headers = mapOf("Content-Type" to "image/png"), bytes = png)
    }

    // The pages the web views load: each closes itself through the "hive://close" link.
    for (page in listOf("news", "notice", "banner", "banner_detail", "offerwall", "spot", "custom_view", "custom_board", "more_games")) {
        route("/promotion/page/$page") { _ ->
            Reply(200, "<html><body><h1>$page</h1><a href=\"hive://close\">close</a></body></html>", mapOf("Content-Type" to "text/html"))
        }
    }
    route("/promotion/v2/direct") { call ->
        val key = call.promotion().optString("content_key").ifBlank { call.json.optString("content_key") }
        Reply(200, "<html><body><h1>direct $key</h1><a href=\"hive://close\">close</a></body></html>", mapOf("Content-Type" to "text/html"))
    }

    // Push: a device's token with the player's consent; a token and market are required.
    route("/push/v4/tokens") { call ->
        val b = call.json
        val token = b.optString("token")
        val market = b.optString("market")
        val who = call.pushIdentity()
        when {
            token.isBlank() || market.isBlank() -> failWith(400, "token and market required")
            who == null -> failWith(400, "identifier required")
            else -> {
                val agreement = b.optJSONObject("agreement") ?: JSONObject()
                st().pushTokens[who] = JSONObject().put("token", token).put("market", market)
                    .put("notice", agreement.optInt("notice")).put("night", agreement.optInt("night"))
                    .put("msg", b.optJSONObject("log")?.optString("msg").orEmpty())
                ok()
            }
        }
    }

    // The consent stored for the player; unknown players have none.
    route("/push/v4/agreement_info") { call ->
        val stored = call.pushIdentity()?.let { st().pushTokens[it] }
            ?: return@route failWith(404, "no agreement stored")
        ok(JSONObject().put("agreement", JSONObject().put("notice", stored.optInt("notice")).put("night", stored.optInt("night"))))
    }

    route("/push/v4/opens") { call ->
        st().logs += JSONObject(call.json.toString()).put("log", "push_open")
        ok()
    }

    // One sender id per app, made from the app id.
    route("/push/v4/sender_id") { call ->
        val appid = call.json.optString("appid")
        if (appid.isBlank()) failWith(400, "appid required")
        else ok(JSONObject().put("sender_ids", JSONArray().put("sender-" + (appid.hashCode().toLong() and 0xffffffffL))))
    }
}
